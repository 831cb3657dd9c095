/*
 * Writes a BigDecimal as a JSON string rather than a number. When the generator's plain-notation
 * feature is on, the scale is first limited to -9999..9999 and the text comes from toPlainString,
 * otherwise from toString. Any throwable, checked or not, leaves serialize unwrapped through
 * rethrowUnchecked.
 */
package app.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;

import java.math.BigDecimal;

/**
 * Serializer that writes {@link BigDecimal}s as text.
 */
public final class BigDecimalSerializer extends StdScalarSerializer<Object> {
    public static final BigDecimalSerializer INSTANCE = new BigDecimalSerializer(0, BigDecimal.class);

    @Override
    public final boolean isEmpty(SerializerProvider ser, Object value) {
        // Never reports a value as empty, so content-based inclusion rules never drop it.
        return false;
    }
    
    @Override
    public final void serialize(Object value, JsonGenerator g, SerializerProvider provider) {
        try {
            final String text;
            // For example 1E+3 is written as "1000" with the feature and as "1E+3" without it.
            if (g.isEnabled(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)) {
                BigDecimal decimal = (BigDecimal) value;
                int scale = decimal.scale();
                // A scale outside the range would make the plain text carry ten thousand or more
                // zero digits, e.g. 1E+10000 has scale -10000 and is rejected.
                if (scale < -9999 || scale > 9999) {
                    final String errorMsg = String.format("Attempt to write plain `java.math.BigDecimal` (see JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN) with illegal scale (%d): needs to be between [-%d, %d]",
                            decimal.scale(), 9999, 9999);
                    // This assumes the provider is a DefaultSerializerProvider; the error is tied to
                    // its generator.
                    final JsonGenerator genRef = ((DefaultSerializerProvider)provider).getGenerator();
                    throw new JsonMappingException(genRef, errorMsg, (Throwable) null);
                }
                text = decimal.toPlainString();
            } else {
                text = value.toString();
            }
            g.writeString(text);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public final String getSchema(final Object value) {
        throw new IllegalStateException();
    }

    public BigDecimalSerializer(int variant, Class cls) {
        super(cls);
    }

    // passes checked exceptions on without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast lets checked
        // exceptions such as IOException pass undeclared; the caller's throw keyword only
        // satisfies the compiler.
        throw (T) thrown;
    }
}
