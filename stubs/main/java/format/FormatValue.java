/* Stand-in for jackson-annotations' JsonFormat.Value under the name the number serializers use: the shape
 * of the format that applies to a property, as the field they read. */
package format;

import com.fasterxml.jackson.annotation.JsonFormat;

public final class FormatValue {
    public final JsonFormat.Shape shape;

    public FormatValue(JsonFormat.Value value) {
        this.shape = value.getShape();
    }
}
