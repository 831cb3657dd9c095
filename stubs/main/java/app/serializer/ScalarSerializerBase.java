/* Stand-in for jackson-databind's StdScalarSerializer under the name the number serializers extend: the
 * real StdScalarSerializer (served), with the handled type as the field they read, the (variant, type)
 * constructor BigDecimalSerializer calls, and serialize/serializeWithType taking the stream.JsonGenerator
 * they write through; the generator Jackson passes in is handed on as one. */
package app.serializer;

import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;

import java.io.IOException;

import stream.JsonGenerator;

public abstract class ScalarSerializerBase extends StdScalarSerializer<Object> {
    public final Class handledType;

    protected ScalarSerializerBase(Class cls) {
        super(cls, false);
        this.handledType = cls;
    }

    /** The variant is not read by any serializer built on this base. */
    protected ScalarSerializerBase(int variant, Class cls) {
        this(cls);
    }

    @Override
    public final void serialize(Object value, com.fasterxml.jackson.core.JsonGenerator gen, SerializerProvider provider) {
        serialize(value, JsonGenerator.wrap(gen), provider);
    }

    public abstract void serialize(Object value, JsonGenerator gen, SerializerProvider provider);

    @Override
    public final void serializeWithType(Object value, com.fasterxml.jackson.core.JsonGenerator gen, SerializerProvider provider,
                                        TypeSerializer typeSer) throws IOException {
        serializeWithType(value, JsonGenerator.wrap(gen), provider, typeSer);
    }

    /** Jackson's scalar handling: the value between a type prefix and suffix. */
    public void serializeWithType(Object value, JsonGenerator gen, SerializerProvider provider, TypeSerializer typeSer)
            throws IOException {
        super.serializeWithType(value, gen, provider, typeSer);
    }
}
