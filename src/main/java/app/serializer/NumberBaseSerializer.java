/*
 * Base for the number serializers, picking per property between itself and a textual serializer
 * according to the property's format annotation.
 */
package app.serializer;

import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.math.BigDecimal;

public abstract class NumberBaseSerializer extends StdScalarSerializer<Object>
	implements ContextualSerializer
{
	public NumberBaseSerializer(Class cls) {
		super(cls);
	}
	
	@Override
	public final JsonSerializer<?> createContextual(SerializerProvider serializers,
			BeanProperty property)
	{
	    Class handled = handledType();
		JsonFormat.Value format = findFormatOverrides(serializers, property, handled);
		// a shape override switches to textual output
		if (format != null && format.getShape() == JsonFormat.Shape.STRING) {
			// BigDecimal gets BigDecimalSerializer so plain notation and its scale limit apply;
			// any other type, e.g. Float, goes to ToStringSerializer, which writes 1.5 as "1.5".
			if (handled == BigDecimal.class) {
				return BigDecimalSerializer.INSTANCE;
			}
			return ToStringSerializer.instance;
		}
		// Without a string shape the same shared instance is reused for every property.
		return this;
	}
}
