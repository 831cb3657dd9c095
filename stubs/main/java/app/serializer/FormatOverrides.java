/* Stand-in for the format lookup of jackson-databind's StdSerializer (findFormatOverrides, protected there)
 * under the name the number serializers call: the format the property declares, or else the configured
 * default format of the type, through jackson-databind's public API. */
package app.serializer;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.SerializerProvider;

import format.FormatValue;

final class FormatOverrides {

    private FormatOverrides() {
    }

    static FormatValue findFormatOverrides(SerializerProvider provider, BeanProperty property, Class<?> type) {
        JsonFormat.Value value = (property != null)
                ? property.findPropertyFormat(provider.getConfig(), type)
                : provider.getDefaultPropertyFormat(type);
        return value == null ? null : new FormatValue(value);
    }
}
