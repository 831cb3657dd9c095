/* Stand-in for kotlin-stdlib's kotlin.ranges.IntProgression under the name IntRange extends: the real
 * progression (served), with its first and last elements as the fields IntRange reads. */
package app.range;

public class IntProgression extends kotlin.ranges.IntProgression {
    public final int first;
    public final int last;

    public IntProgression(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
        this.first = getFirst();
        this.last = getLast();
    }
}
