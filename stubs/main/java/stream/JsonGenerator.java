/* Stand-in for jackson-core's JsonGenerator under the name and the write methods the number serializers in
 * app/serializer use (writeDouble, writeInt, writeLong, writeFloat, writeBigDecimal, writeBigInteger,
 * writeNumberText): a JsonGeneratorDelegate (jackson-core, served) that writes through to the generator
 * Jackson hands the serializer. Their serialize methods declare no IOException, so an IOException of a write
 * passes through to Jackson undeclared. */
package stream;

import com.fasterxml.jackson.core.util.JsonGeneratorDelegate;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

public class JsonGenerator extends JsonGeneratorDelegate {

    public JsonGenerator(com.fasterxml.jackson.core.JsonGenerator generator) {
        super(generator, false);
    }

    /** The generator itself when it already is one, otherwise a new one writing through to it. */
    public static JsonGenerator wrap(com.fasterxml.jackson.core.JsonGenerator generator) {
        return generator instanceof JsonGenerator ? (JsonGenerator) generator : new JsonGenerator(generator);
    }

    public void writeDouble(double value) {
        try {
            writeNumber(value);
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    public void writeFloat(float value) {
        try {
            writeNumber(value);
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    public void writeInt(int value) {
        try {
            writeNumber(value);
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    public void writeLong(long value) {
        try {
            writeNumber(value);
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    public void writeBigDecimal(BigDecimal value) {
        try {
            writeNumber(value);
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    public void writeBigInteger(BigInteger value) {
        try {
            writeNumber(value);
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    /** Writes the text as a number as it stands, for Number types without a write method of their own. */
    public void writeNumberText(String text) {
        try {
            writeNumber(text);
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
