package app.serializer;

import databind.BeanProperty;
import databind.SerializerProvider;
import databind.ValueSerializer;
import format.FormatValue;
import impl.ContextualSerializer;

import java.math.BigDecimal;

/**
 * Shares the shape-override handling of NumberSerializer; subclasses only supply serialize().
 */
public abstract class NumberBaseSerializer extends ScalarSerializerBase
	implements ContextualSerializer
{
	public NumberBaseSerializer(Class cls) {
		super(cls);
	}
	
	@Override
	public final ValueSerializer createContextual(SerializerProvider serializers,
			BeanProperty property)
	{
	    Class handled = this.handledType;
		FormatValue format = FormatOverrides.findFormatOverrides(serializers, property, handled);
		// a shape override switches to textual output
		if (format != null && format.shape.ordinal() == 5) {
			if (handled == BigDecimal.class) {
				NumberSerializer numberSerializer = NumberSerializer.INSTANCE;
				return BigDecimalSerializer.INSTANCE;
			}
			return ToStringSerializer.INSTANCE;
		}
		// With no textual override, the subclass instance is used unchanged.
		return this;
	}
}
