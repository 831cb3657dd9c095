package app.serializer;

import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public final class IntegerSerializer extends NumberBaseSerializer {

    public static final IntegerSerializer INSTANCE = new IntegerSerializer(Integer.class);

	public IntegerSerializer(Class cls) {
		super(cls);
	}

	@Override
	public final void serialize(final Object value, final JsonGenerator g, final SerializerProvider provider)
		throws IOException
	{
		// The shared instance handles Integer only, so a Long such as 4294967297 goes to Jackson's
		// own number serializer instead of being cut to 32 bits here.
		g.writeNumber(((Number) value).intValue());
	}
}
