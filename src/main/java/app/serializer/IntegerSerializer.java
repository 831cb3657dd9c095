package app.serializer;

import com.fasterxml.jackson.databind.SerializerProvider;
import stream.JsonGenerator;

public final class IntegerSerializer extends NumberBaseSerializer {

    public static final IntegerSerializer INSTANCE = new IntegerSerializer(Number.class);

	public IntegerSerializer(Class cls) {
		super(cls);
	}

	@Override
	public final void serialize(final Object value, final JsonGenerator g, final SerializerProvider provider)
	{
		// Any Number is accepted, and wider values are truncated. For example, a Long 4294967297
		// is written as 1.
		g.writeInt(((Number) value).intValue());
	}
}
