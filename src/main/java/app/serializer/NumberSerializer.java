package app.serializer;

import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Number serializer is more complicated than most scalar
 * serializers, because it needs to do some limited amount
 * of auto-detection wrt number type.
 */
public final class NumberSerializer extends StdScalarSerializer<Object>
	implements ContextualSerializer
{
	/**
	 * Singleton instance to use (no need to create multiple instances)
     */
	public static final NumberSerializer INSTANCE = new NumberSerializer(Number.class);

	/**
	 * The shared INSTANCE handles Number.class, so it reaches the ToStringSerializer branch when
	 * the shape override is present.
	 */
	public NumberSerializer(Class rawType) {
		super(rawType);
	}

	@Override
	public final JsonSerializer<?> createContextual(SerializerProvider serializers,
			BeanProperty property)
	{
	    Class handled = handledType();
		JsonFormat.Value format = findFormatOverrides(serializers, property, handled);
		// a shape override switches to textual output
		if (format != null && format.getShape() == JsonFormat.Shape.STRING) {
			// BigDecimal keeps a dedicated serializer so that the plain-notation feature and the
			// scale check still apply. Every other type is written with toString().
			if (handled == BigDecimal.class) {
				return BigDecimalSerializer.INSTANCE;
			}
			return ToStringSerializer.instance;
		}
		// With no textual override, this same instance is reused.
		return this;
	}
	
	@Override
	public final void serialize(Object o, JsonGenerator g, SerializerProvider provider)
		throws IOException
	{
		// A value that is not a Number fails here with ClassCastException.
		Number value = (Number) o;
		// We can fast-path some shapes
		if (value instanceof BigDecimal) {
			g.writeNumber((BigDecimal) value);
		} else if (value instanceof BigInteger) {
			g.writeNumber((BigInteger) value);
		} else if (value instanceof Long) {
			g.writeNumber(value.longValue());
		} else if (value instanceof Double) {
			g.writeNumber(value.doubleValue());
		} else if (value instanceof Float) {
			g.writeNumber(value.floatValue());
		} else if ((value instanceof Integer) || (value instanceof Byte) || (value instanceof Short)) {
			// Byte and Short widen to int without loss.
			g.writeNumber(value.intValue());
		} else {
			// other Number types are written from their text form
			g.writeNumber(value.toString());
		}
	}
}
