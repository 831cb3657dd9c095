package app.serializer;

import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import stream.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;

import java.io.IOException;

public final class NumericWrapperSerializer
    extends NumberBaseSerializer
{
    /**
     * Selects the boxed type: 0 is Double, 1 is Integer, and any other value is Long.
     */
    public final int numberType;

    public NumericWrapperSerializer(final int p_numberType, final Class cls)
    {
        super(cls);
        numberType = p_numberType;
    }

    @Override
    public final void serialize(final Object value, final JsonGenerator g, final SerializerProvider provider)
    {
        switch (numberType)
        {
            case 0:
                g.writeDouble((Double) value);
                break;
            case 1:
                g.writeInt((Integer) value);
                break;
            // The value must then be a Long, or the cast throws.
            default:
                g.writeLong((Long) value);
                break;
        }
    }

    @Override
    public void serializeWithType(final Object value, final JsonGenerator gen, final SerializerProvider provider,
                                  final TypeSerializer typeSer) throws IOException
    {
        switch (numberType)
        {
            case 0:
                final Double d = (Double)value;
                final double doubleValue = d;
                // non-finite values are wrapped with an explicit type id
                if(!Double.isFinite(doubleValue)) {
                    final WritableTypeId typeIdDef = typeSer.typeId(value, JsonToken.VALUE_NUMBER_FLOAT);
                    final WritableTypeId typeId = typeSer.writeTypePrefix(gen, typeIdDef);
                    gen.writeDouble(d);
                    typeSer.writeTypeSuffix(gen, typeId);
                } else {
                    // Finite doubles are written bare, with no type id around them.
                    gen.writeDouble(d);
                }
                break;
            case 1:
                // Integer values never get a type id.
                serialize(value, gen, provider);
                break;
            default:
                // Long values use the parent's type-id handling.
                super.serializeWithType(value, gen, provider, typeSer);
                break;
        }
    }
}
