/*
 * Adjusts values read from the DA side so they match an expected intermediate type, and provides
 * two small conversions used elsewhere in the package. fixMissMatchingTypes looks up the expected
 * component class in VALID_CASTS; when the actual component class is listed there, it widens the
 * scalar, or each array element, through upcast. Any other pairing, and any exception, returns the
 * input unchanged.
 */
package de.fenreren.opcdaproxy.da;

import de.fenreren.opcdaproxy.mapping.AccessRights;
import de.fenreren.opcdaproxy.mapping.IntermediateValue;
import de.fenreren.opcdaproxy.mapping.IntermediateValueType;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DAHelper {
    private static final Logger LOG = LoggerFactory.getLogger(DAHelper.class);

    /**
     * Cast dictionary. Key is the container datatype, the values define which casts are valid.
     * The casting itself is done in {@link #upcast(Number, Class)}.
     */
    private static final Map<Class<?>, List<Class<?>>> VALID_CASTS = Map.of(
            Long.class, List.of(Byte.class, UByte.class, Short.class, UShort.class, Integer.class, UInteger.class),
            Integer.class, List.of(Byte.class, UByte.class, Short.class, UShort.class),
            Short.class, List.of(Byte.class, UByte.class),
            Double.class, List.of(Float.class),
            ULong.class, List.of(UByte.class, UShort.class, UInteger.class),
            UInteger.class, List.of(UByte.class, UShort.class),
            UShort.class, List.of(UByte.class)
    );

    /**
     * For example a Short source with an Integer target gives an Integer, and a Short array
     * becomes an Integer[] of the same length; status and timestamp are carried over unchanged.
     */
    public static IntermediateValue fixMissMatchingTypes(IntermediateValue intermediate, IntermediateValueType expectedValueType) {

        try {
            //I only match the components
            Class<?> sourceType = intermediate.type().getUaValueComponentType();
            Class<?> targetType = expectedValueType.getUaValueComponentType();
            if (VALID_CASTS.get(targetType) != null && VALID_CASTS.get(targetType).contains(sourceType)) {
                Object castedValue;
                Object sourceValue = intermediate.value();
                if (sourceValue.getClass().isArray()) {
                    // The result array has the boxed target class, so it is an Integer[] rather
                    // than an int[]; Array.get boxes primitive source elements before upcast sees
                    // them.
                    castedValue = Array.newInstance(targetType, Array.getLength(sourceValue));
                    for (int i = 0; i < Array.getLength(sourceValue); i++) {
                        Array.set(castedValue, i, upcast((Number) Array.get(intermediate.value(), i), targetType));
                    }
                } else {
                    castedValue = upcast((Number) intermediate.value(), targetType);
                }
                return new IntermediateValue(castedValue, expectedValueType, intermediate.status(), intermediate.timestamp());

            }
            // cast not valid
            LOG.debug("Cannot upcast from {} to {}. Returning unadjusted value", intermediate.type(), expectedValueType);
            return intermediate;
        } catch (Exception e) {
            LOG.error("Failed to upcast from {} to {}. Returning unadjusted value", intermediate.type(), expectedValueType, e);
            return intermediate;
        }
    }

    private static Object upcast(Number value, Class<?> targetType) {
        Class<?> sourceType = value.getClass();
        //cast not valid
        if (!VALID_CASTS.get(targetType).contains(sourceType)) {
            return value;
        }
        if (targetType == Long.class) {
            return value.longValue();
        }
        if (targetType == ULong.class) {
            return ULong.valueOf(value.longValue());
        }
        if (targetType == Integer.class) {
            return value.intValue();
        }
        if (targetType == UInteger.class) {
            // A source listed for UInteger is at most a UShort, so intValue is never negative and
            // valueOf keeps the number, for example UShort 65535 becomes UInteger 65535.
            return UInteger.valueOf(value.intValue());
        }
        if (targetType == Short.class) {
            return value.shortValue();
        }
        if (targetType == UShort.class) {
            return UShort.valueOf(value.shortValue());
        }
        if (targetType == Double.class) {
            //convert via the decimal string so the double keeps the digits the float prints
            if (value.getClass() == Float.class) {
                // For example 0.1f becomes 0.1, whereas doubleValue would give
                // 0.10000000149011612.
                return Double.valueOf(value.toString());
            }
            return value.doubleValue();
        }

        return value;
    }

    private DAHelper() {
    }


    /**
     * Generate an HTML id for a tag key, prefixed with _ and built from the URL-friendly Base64 of the key.
     *
     * @param key the tag key
     * @return the HTML id
     */
    public static String tagKeyToHtmlId(String key) {
        // For key "ab" the Base64 is "YWI=", giving "_YWI:". The three replacement characters
        // never occur in standard Base64 output, so distinct keys still give distinct ids; the
        // underscore keeps an id from starting with a digit.
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        return "_" + Base64.getEncoder().encodeToString(bytes)
                .replace('+', '-')
                .replace('/', '_')
                .replace('=', ':');
    }

    /**
     * Convert a OPCAccessRights to standard OPC rights
     *
     * @param access access rights
     * @return attribute to read or write
     */
    static AccessRights variantToAccessRights(int access) {
        AccessRights rights;

        // Codes 1, 2 and 3 map to read-only, write-only and read-write; any other code, including
        // 0, is logged and treated as read-write.
        switch (access) {
            case 1:
                rights = AccessRights.DA_READ_ONLY;
                break;
            case 2:
                rights = AccessRights.DA_WRITE_ONLY;
                break;
            case 3:
                rights = AccessRights.DA_READ_WRITE;
                break;
            default:
                LOG.warn("Unknown Access rights {} using read/write", access);
                rights = AccessRights.DA_READ_WRITE;
                break;
        }
        return rights;
    }

}
