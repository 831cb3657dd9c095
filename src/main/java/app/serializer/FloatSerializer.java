package app.serializer;

import com.fasterxml.jackson.databind.SerializerProvider;
import stream.JsonGenerator;

public final class FloatSerializer extends NumberBaseSerializer {

	public static final FloatSerializer INSTANCE = new FloatSerializer(Float.class);

	public FloatSerializer(final Class cls) {
		super(cls);
	}
	
	@Override
	public final void serialize(final Object value, final JsonGenerator g, final SerializerProvider provider)
	{
		// The value must be a Float.
		g.writeFloat((Float) value);
	}
}
