/* Stand-in for jackson-databind's JsonMappingException under the name BigDecimalSerializer throws: the
 * real exception (served), tied to the generator it concerns. */
package databind;

import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.Closeable;

public class MappingException extends JsonMappingException {

    public MappingException(Closeable processor, String msg, Throwable problem) {
        super(processor, msg, problem);
    }
}
