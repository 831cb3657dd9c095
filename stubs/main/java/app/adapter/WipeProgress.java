/* Stand-in for androidx.lifecycle's CreationExtras.Empty under the name Extras takes its default values
 * from: extras holding no values. */
package app.adapter;

final class WipeProgress {
    static final BaseExtras defaults = new BaseExtras();

    private WipeProgress() {
    }
}
