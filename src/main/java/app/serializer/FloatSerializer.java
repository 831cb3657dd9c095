/*
 * Writes a Float as a JSON number; string-shape overrides come from the inherited
 * createContextual.
 */
package app.serializer;

import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public final class FloatSerializer extends NumberBaseSerializer {

	public static final FloatSerializer INSTANCE = new FloatSerializer(Float.class);

	public FloatSerializer(final Class cls) {
		super(cls);
	}
	
	@Override
	public final void serialize(final Object value, final JsonGenerator g, final SerializerProvider provider)
		throws IOException
	{
		// Values other than Float fail with ClassCastException, and null fails on unboxing.
		g.writeNumber((Float) value);
	}
}
