package app.serializer;

import databind.MappingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import stream.GeneratorFeature;
import stream.JsonGenerator;

import java.math.BigDecimal;

/**
 * Serializer that writes {@link BigDecimal}s as text.
 */
public final class BigDecimalSerializer extends ScalarSerializerBase {
    public static final BigDecimalSerializer INSTANCE = new BigDecimalSerializer(0, BigDecimal.class);

    @Override
    public final boolean isEmpty(SerializerProvider ser, Object value) {
        // A BigDecimal is never reported as empty, so an emptiness check never leaves one out.
        return false;
    }
    
    @Override
    public final void serialize(Object value, JsonGenerator g, SerializerProvider provider) {
        try {
            final String text;
            if (g.isEnabled(GeneratorFeature.WRITE_BIGDECIMAL_AS_PLAIN)) {
                BigDecimal decimal = (BigDecimal) value;
                int scale = decimal.scale();
                // Plain notation writes out every digit the scale implies. For example, 1E+9999
                // would become a 1 followed by 9999 zeros. So the scale must stay within [-9999,
                // 9999].
                if (scale < -9999 || scale > 9999) {
                    final String errorMsg = String.format("Attempt to write plain `java.math.BigDecimal` (see JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN) with illegal scale (%d): needs to be between [-%d, %d]",
                            decimal.scale(), 9999, 9999);
                    // This assumes the provider is a DefaultProvider; the error is tied to its
                    // generator.
                    final com.fasterxml.jackson.core.JsonGenerator genRef = ((DefaultSerializerProvider)provider).getGenerator();
                    throw new MappingException(genRef, errorMsg, null);
                }
                text = decimal.toPlainString();
            } else {
                // Without the feature, toString() may use exponent notation, for example "1E+3".
                text = value.toString();
            }
            g.writeString(text);
        } catch (Throwable thrown) {
            // Checked exceptions pass through as they are, without being wrapped or declared.
            throw rethrowUnchecked(thrown);
        }
    }

    public final String getSchema(final Object value) {
        throw new IllegalStateException();
    }

    public BigDecimalSerializer(int variant, Class cls) {
        super(variant, cls);
    }

    // passes checked exceptions on without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
