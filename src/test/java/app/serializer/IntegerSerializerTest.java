package app.serializer;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.junit.Test;

/** The shared integer serializer, registered as a module does, leaves wider numbers whole. */
public class IntegerSerializerTest {

    @Test
    public void sharedInstanceWritesIntegersAndLeavesLongsWhole() throws Exception {
        ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule().addSerializer(IntegerSerializer.INSTANCE));
        assertEquals("[7,4294967297]", mapper.writeValueAsString(new Object[] {7, 4294967297L}));
    }
}
