/* Stand-in for jackson-databind's ToStringSerializer under the singleton name the number serializers use
 * (INSTANCE): the real serializer (served), writing a value's toString() as a JSON string. */
package app.serializer;

final class ToStringSerializer extends com.fasterxml.jackson.databind.ser.std.ToStringSerializer {
    static final ToStringSerializer INSTANCE = new ToStringSerializer();
}
