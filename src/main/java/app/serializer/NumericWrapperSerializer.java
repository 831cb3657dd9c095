/*
 * Writes boxed numbers whose kind is fixed at construction: numberType 0 treats values as Double,
 * 1 as Integer, any other value as Long. With type information requested, only non-finite doubles
 * get a type-id wrapper; finite doubles and integers are written bare, and longs use the inherited
 * handling.
 */
package app.serializer;

import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;

import java.io.IOException;

public final class NumericWrapperSerializer
    extends NumberBaseSerializer
{
    public final int numberType;

    public NumericWrapperSerializer(final int numberType, final Class cls)
    {
        super(cls);
        this.numberType = numberType;
    }

    @Override
    public final void serialize(final Object value, final JsonGenerator g, final SerializerProvider provider)
        throws IOException
    {
        // A value whose class does not match numberType fails with ClassCastException.
        switch (numberType)
        {
            case 0:
                g.writeNumber((Double) value);
                break;
            case 1:
                g.writeNumber((Integer) value);
                break;
            default:
                g.writeNumber((Long) value);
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
                // non-finite values are wrapped with an explicit type id
                if(!Double.isFinite(d)) {
                    final WritableTypeId typeIdDef = typeSer.typeId(value, JsonToken.VALUE_NUMBER_FLOAT);
                    // The WritableTypeId returned by the prefix call must be passed to
                    // writeTypeSuffix after the number so the wrapper is closed; e.g. NaN is
                    // written inside it, while 2.5 takes the bare branch.
                    final WritableTypeId typeId = typeSer.writeTypePrefix(gen, typeIdDef);
                    gen.writeNumber(d);
                    typeSer.writeTypeSuffix(gen, typeId);
                } else {
                    gen.writeNumber(d);
                }
                break;
            case 1:
                serialize(value, gen, provider);
                break;
            default:
                super.serializeWithType(value, gen, provider, typeSer);
                break;
        }
    }
}
