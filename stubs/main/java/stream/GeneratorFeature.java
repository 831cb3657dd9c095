/* Stand-in for jackson-core's JsonGenerator.Feature under the name BigDecimalSerializer uses: the real
 * feature (served), under the same constant name. */
package stream;

public final class GeneratorFeature {
    public static final com.fasterxml.jackson.core.JsonGenerator.Feature WRITE_BIGDECIMAL_AS_PLAIN =
            com.fasterxml.jackson.core.JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN;

    private GeneratorFeature() {
    }
}
