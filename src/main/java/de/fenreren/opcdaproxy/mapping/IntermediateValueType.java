/*
 * Maps COM Variant type codes to functions that turn a Variant into a Java or Milo UA value. Each
 * constant carries the UA component class, its Variant code, a mapper for scalars and a mapper for
 * SAFEARRAY values. convertToUA strips the array flag from the Variant's type, looks the remaining
 * code up in a map built from all constants, and applies the scalar or array mapper. Unknown codes
 * throw, and several types reject arrays by throwing UnsupportedOperationException.
 */
package de.fenreren.opcdaproxy.mapping;

import com.jacob.com.Variant;

import de.fenreren.opcdaproxy.http.I18N;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.glassfish.jersey.internal.guava.Primitives;

public enum IntermediateValueType {

    /**
     * EMPTY yields null for both scalar and array Variants.
     */
    EMPTY(Void.class, 0x0, variant -> null, variant -> null),

    /**
     * The primitive array result goes through boxArray, so callers get Short[] rather than
     * short[]. The next five types follow the same pattern.
     */
    SHORT(Short.class, 0x2, Variant::getShort, variant -> boxArray(variant.toSafeArray().toShortArray())),

    INT(Integer.class, 0x3, Variant::getInt, variant -> boxArray(variant.toSafeArray().toIntArray())),

    FLOAT(Float.class, 0x4, Variant::getFloat, variant -> boxArray(variant.toSafeArray().toFloatArray())),

    DOUBLE(Double.class, 0x5, Variant::getDouble, variant -> boxArray(variant.toSafeArray().toDoubleArray())),

    STRING(String.class, 0x8, Variant::getString, variant -> boxArray(variant.toSafeArray().toStringArray())),

    BOOLEAN(Boolean.class, 0xB, Variant::getBoolean, variant -> boxArray(variant.toSafeArray().toBooleanArray())),

    U_BYTE(UByte.class, 0x11, variant -> {
        // The Variant is widened to the short type first, so values 128 to 255 keep their unsigned
        // magnitude before UByte.valueOf.
        variant.changeType(Variant.VariantShort);
        return UByte.valueOf(variant.getShort());
    }, variant -> {
        var arr = variant.toSafeArray().toByteArray();
        var out = new UByte[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // Array elements are read as signed bytes, and Byte.toUnsignedInt turns -1 back into
            // 255 before wrapping.
            out[i] = UByte.valueOf(Byte.toUnsignedInt(arr[i]));
        }
        return out;
    }),

    S_BYTE(Byte.class, 0x10, variant -> {
        // Converts to SHORT's code, which holds negative values, unlike the unsigned byte.
        variant.changeType(Variant.VariantShort);
        // The cast keeps the low eight bits, so in-range values such as -5 are unchanged.
        return (byte) variant.getShort();
    }, variant -> boxArray(variant.toSafeArray().toByteArray())),

    U_SHORT(UShort.class, 0x12, variant -> {
        // Widening to a 32-bit int keeps values up to 65535 positive for UShort.
        variant.changeType(Variant.VariantInt);
        return UShort.valueOf(variant.getInt());
    }, variant -> {
        // The whole SAFEARRAY is converted to int elements before reading. Stream.toArray makes
        // the result an Object[] holding UShort values, not a UShort[].
        variant.changeType((short) (Variant.VariantInt | Variant.VariantArray));
        return Arrays.stream(variant.toSafeArray().toIntArray()).mapToObj(UShort::valueOf).toArray();
    }),

    U_INT(UInteger.class, 0x13, variant -> {
        // Widening to the 64-bit long type keeps values above Integer.MAX_VALUE positive for
        // UInteger.
        variant.changeType(Variant.VariantLongInt);
        return UInteger.valueOf(variant.getLong());
    }, variant -> {
        variant.changeType((short) (Variant.VariantLongInt | Variant.VariantArray));
        // As with U_SHORT, the result is an Object[] holding UInteger values.
        return Arrays.stream(variant.toSafeArray().toLongArray()).mapToObj(UInteger::valueOf).toArray();
    }),

    /**
     * LONG, U_LONG, DATE, DECIMAL, ERROR and CURRENCY have no array mapper. An array Variant of
     * any of these types throws UnsupportedOperationException from convertToUA.
     */
    LONG(Long.class, 0x14, Variant::getLong, variant -> {
        throw new UnsupportedOperationException();
    }),

    U_LONG(ULong.class, 0x15, variant -> {
        variant.changeType(Variant.VariantLongInt);
        return ULong.valueOf(variant.getLong());
    }, variant -> {
        throw new UnsupportedOperationException();
    }),

    DATE(DateTime.class, 0x7, variant -> {
        Date date = variant.getJavaDate();
        // A null Java date maps to a DateTime with raw value 0 rather than to null.
        if (date != null) {
            return new DateTime(date);
        }
        return new DateTime(0L);
    }, variant -> {
        throw new UnsupportedOperationException();
    }),

    DECIMAL(BigDecimal.class, 0xE, Variant::getDecimal, variant -> {
        throw new UnsupportedOperationException();
    }),

    /**
     * ERROR shares Integer.class with INT; only its Variant code 0xA tells them apart.
     */
    ERROR(Integer.class, 0xA, Variant::getError, variant -> {
        throw new UnsupportedOperationException();
    }),

    /**
     * The currency long counts ten-thousandths, and the double literal forces floating-point
     * division, so 12345 becomes 1.2345.
     */
    CURRENCY(Double.class, 0x6, variant -> variant.getCurrency().longValue() / 10000., variant -> {
        throw new UnsupportedOperationException();
    });

    /**
     * The map is keyed by Variant component code. Collectors.toMap throws during class
     * initialisation if two constants share a code, so each code must stay unique.
     */
    private static final Map<Integer, IntermediateValueType> VARIANT_COMPONENT_LOOKUP = Arrays.stream(IntermediateValueType.values()).collect(Collectors.toMap(IntermediateValueType::getVariantComponentType, Function.identity()));

    private final int variantComponentType;
    private final Function<Variant, Object> readMapper;
    private final Function<Variant, Object> readArrayMapper;
    private final Class<?> uaValueComponentType;

    IntermediateValueType(Class<?> uaValueComponentType, int variantComponentType, Function<Variant, Object> readMapper, Function<Variant, Object> readArrayMapper) {
        this.uaValueComponentType = uaValueComponentType;
        this.variantComponentType = variantComponentType;
        this.readMapper = readMapper;
        this.readArrayMapper = readArrayMapper;
    }

    public static IntermediateValueType getIntermediateValueTypeFromVariantType(short vt) {
        // Clearing the array flag lets an array Variant resolve to the same constant as its scalar
        // form. A code with no constant returns null.
        int componentType = vt & ~Variant.VariantArray;
        return VARIANT_COMPONENT_LOOKUP.get(componentType);
    }

    public static boolean variantTypeIsArray(short vt) {
        // Only the array flag bit is tested; every other bit is ignored.
        return (vt & Variant.VariantArray) > 0;
    }

    public static Object convertToUA(Variant variant) {
        boolean isArray = variantTypeIsArray(variant.getvt());
        int componentType = variant.getvt() & ~Variant.VariantArray;
        IntermediateValueType valueType = VARIANT_COMPONENT_LOOKUP.get(componentType);
        // Unknown component codes throw here, before any mapper runs.
        if (valueType == null) {
            throw new UnsupportedOperationException("Unsupported Variant Type " + variant.getvt());
        }
        if (isArray) {
            return valueType.readArrayMapper.apply(variant);
        } else {
            return valueType.readMapper.apply(variant);
        }
    }

    private static Object boxArray(Object value) {
        // A primitive array is copied element by element into a new wrapper-typed array by
        // reflection, so int[]{1,2} becomes Integer[]{1,2}.
        if (value.getClass().isArray() && value.getClass().componentType().isPrimitive()) {
            var boxedArray = Array.newInstance(Primitives.wrap(value.getClass().componentType()), Array.getLength(value));
            for (int i = 0; i < Array.getLength(value); i++) {
                Array.set(boxedArray, i, Array.get(value, i));
            }
            return boxedArray;
        }
        if (value.getClass().isArray()) {
            // An array that already has a reference component type, such as String[], is returned
            // as the same object after a cast to its own array class.
            return value.getClass().componentType().arrayType().cast(value);
        }
        // Non-array input always ends here.
        throw new UnsupportedOperationException("Value is not an array");
    }

    public int getVariantComponentType() {
        return variantComponentType;
    }

    public Class<?> getUaValueComponentType() {
        return uaValueComponentType;
    }

    @Override
    public String toString() {
        // The switch expression must cover every constant to compile, so each new constant needs
        // its own message key here.
        var i18n = I18N.getDefaultInstance();
        return switch (this) {
            case EMPTY -> i18n.format("mapping.type.empty");
            case SHORT -> i18n.format("mapping.type.short");
            case INT -> i18n.format("mapping.type.int");
            case FLOAT -> i18n.format("mapping.type.float");
            case DOUBLE -> i18n.format("mapping.type.double");
            case STRING -> i18n.format("mapping.type.string");
            case BOOLEAN -> i18n.format("mapping.type.boolean");
            case U_BYTE -> i18n.format("mapping.type.ubyte");
            case S_BYTE -> i18n.format("mapping.type.sbyte");
            case U_SHORT -> i18n.format("mapping.type.ushort");
            case U_INT -> i18n.format("mapping.type.uint");
            case LONG -> i18n.format("mapping.type.long");
            case U_LONG -> i18n.format("mapping.type.ulong");
            case DATE -> i18n.format("mapping.type.date");
            case DECIMAL -> i18n.format("mapping.type.decimal");
            case ERROR -> i18n.format("mapping.type.error");
            case CURRENCY -> i18n.format("mapping.type.currency");
        };
    }
}
