/*
 * Holds a converted value with its type, interpreted status and timestamp, and renders it as text
 * for display. The value may be null, a single object or an array, and isArray decides which
 * branch toString and typeToString take.
 */
package de.fenreren.opcdaproxy.mapping;

import de.fenreren.opcdaproxy.http.I18N;

import java.util.Arrays;

import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record IntermediateValue(Object value, IntermediateValueType type, InterpretedStatus status,
                                DateTime timestamp) {

    private static final Logger LOG = LoggerFactory.getLogger(IntermediateValue.class);

    @Override
    public String toString() {
        try {
            if (value == null) {
                return "";
            }
            if (type == IntermediateValueType.DATE) {
                // Date values are printed as Java Instants, so this type must hold a DateTime or a
                // DateTime[] for the casts to succeed.
                return isArray() ? Arrays.toString(Arrays.stream((DateTime[]) value).map(v -> v.getJavaInstant().toString()).toArray()) : ((DateTime) value).getJavaInstant().toString();
            }
            // The Object[] cast needs a boxed array. The converters in IntermediateValueType box
            // primitive arrays, and any array that is still primitive throws into the catch below.
            return isArray() ? Arrays.toString((Object[]) value) : value.toString();
        } catch (Exception e) {
            LOG.error("Failed to stringify {}", value, e);
        }
        return "Formatting error";
    }

    public boolean isArray() {
        if (value == null) {
            return false;
        }
        return value.getClass().isArray();
    }

    public String typeToString() {
        var i18n = I18N.getDefaultInstance();
        if (isArray()) {
            return type.toString() + i18n.format("mapping.type.array.suffix");
        } else {
            return type.toString();
        }
    }
}
