/*
 * Wraps one JACOB COM Variant so it can be released with try-with-resources, and fills it from
 * values of the proxy's intermediate types before they go to COM. The two static put methods first
 * convert the Variant to the type code given by the IntermediateValueType, then cast the Java
 * value to the matching class and store it through the package-private put methods. call runs a
 * COM method on the Dispatch held in the Variant and wraps the result, so a chain of calls yields
 * a chain of wrappers, each of which the caller closes.
 */
package de.fenreren.opcdaproxy.da;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Currency;
import com.jacob.com.Dispatch;
import com.jacob.com.NotImplementedException;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

import de.fenreren.opcdaproxy.mapping.IntermediateValueType;

import java.math.BigDecimal;
import java.util.Date;

import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClosableCOM implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(ClosableCOM.class);
    /**
     * Owned by this object: close releases it, including a Variant handed to the constructor, so a
     * passed Variant should not be used after close.
     */
    private final Variant variant;

    public ClosableCOM(Dispatch d) {
        this.variant = new Variant(d);
    }

    public ClosableCOM(Variant v) {
        this.variant = v;
    }

    public ClosableCOM(int d, boolean b) {
        this.variant = new Variant(d, b);
    }

    public ClosableCOM() {
        this.variant = new Variant();
    }

    /**
     * Precondition: value must already be of the class the case casts to, for example a boxed
     * Short for SHORT, a UByte for U_BYTE and a Double for CURRENCY; otherwise the cast throws
     * ClassCastException, and null for a primitive case throws NullPointerException on unboxing.
     * Types without a case raise DASystemException.
     */
    public static void putSingleVariantValue(ClosableCOM variant, Object value, IntermediateValueType intermediateValueType) throws DASystemException {

        variant.changeType((short) intermediateValueType.getVariantComponentType());
        switch (intermediateValueType) {
            case SHORT -> variant.putShort((short) value);
            case INT -> variant.putInt((int) value);
            case LONG -> variant.putLong((long) value);
            case FLOAT -> variant.putFloat((float) value);
            case DOUBLE -> variant.putDouble((double) value);
            case STRING -> variant.putString((String) value);
            case BOOLEAN -> variant.putBoolean((boolean) value);
            // Unsigned Milo numbers are narrowed to the signed Java primitive the put methods
            // accept, through byteValue, shortValue, intValue or longValue.
            case U_BYTE -> variant.putByte(((UByte) value).byteValue());
            case S_BYTE -> variant.putByte((Byte) value);
            case U_SHORT -> variant.putShort(((UShort) value).shortValue());
            case U_INT -> variant.putInt(((UInteger) value).intValue());
            case U_LONG -> variant.putLong(((ULong) value).longValue());
            case DATE -> {
                DateTime dt = (DateTime) value;
                // getJavaTime gives milliseconds since the Java epoch, which java.util.Date takes
                // directly.
                Date date = new Date(dt.getJavaTime());
                variant.putDate(date);
            }
            case DECIMAL -> variant.putDecimal((BigDecimal) value);
            case CURRENCY -> {
                double amount = (double) value;
                // Currency holds the amount as an integer count of ten-thousandths, so 12.5
                // becomes 125000; the cast truncates toward zero, so 1.23456 becomes 12345 and the
                // fifth decimal is dropped.
                long scaled = (long) (amount * 10_000.0);
                variant.putCurrency(new Currency(scaled));
            }
            default ->
                    throw new DASystemException(new NotImplementedException(String.format("%s Not supported in write ", intermediateValueType)));
        }
    }

    /**
     * value must be an array: primitive arrays for SHORT, INT, FLOAT, DOUBLE, BOOLEAN and S_BYTE,
     * String[] for STRING, and Milo unsigned arrays for U_BYTE, U_SHORT and U_INT. LONG, U_LONG,
     * DATE, DECIMAL and CURRENCY have no array case here and raise DASystemException.
     */
    public static void putArrayVariantValue(ClosableCOM variant, Object value, IntermediateValueType intermediateValueType) throws DASystemException {
        // Adding Variant.VariantArray to the element code marks the Variant as an array of that
        // element type.
        variant.changeType((short) (intermediateValueType.getVariantComponentType() + Variant.VariantArray));
        switch (intermediateValueType) {
            case SHORT -> {
                short[] arr = (short[]) value;
                SafeArray sa = new SafeArray(Variant.VariantShort, arr.length);
                sa.fromShortArray(arr);
                variant.putSafeArray(sa);
            }
            case INT -> {
                int[] arr = (int[]) value;
                SafeArray sa = new SafeArray(Variant.VariantInt, arr.length);
                sa.fromIntArray(arr);
                variant.putSafeArray(sa);
            }
            case FLOAT -> {
                float[] arr = (float[]) value;
                SafeArray sa = new SafeArray(Variant.VariantFloat, arr.length);
                sa.fromFloatArray(arr);
                variant.putSafeArray(sa);
            }
            case DOUBLE -> {
                double[] arr = (double[]) value;
                SafeArray sa = new SafeArray(Variant.VariantDouble, arr.length);
                sa.fromDoubleArray(arr);
                variant.putSafeArray(sa);
            }
            case STRING -> {
                String[] arr = (String[]) value;
                SafeArray sa = new SafeArray(Variant.VariantString, arr.length);
                sa.fromStringArray(arr);
                variant.putSafeArray(sa);
            }
            case BOOLEAN -> {
                boolean[] arr = (boolean[]) value;
                SafeArray sa = new SafeArray(Variant.VariantBoolean, arr.length);
                sa.fromBooleanArray(arr);
                variant.putSafeArray(sa);
            }
            case U_BYTE -> {
                UByte[] arr = (UByte[]) value;
                SafeArray sa = new SafeArray(Variant.VariantByte, arr.length);
                // Each unsigned element is narrowed one by one into a signed primitive array,
                // because the SafeArray is filled from primitive arrays; a null element throws
                // NullPointerException.
                byte[] newVal = new byte[arr.length];
                for (int i = 0; i < arr.length; i++) {
                    newVal[i] = arr[i].byteValue();
                }
                sa.fromByteArray(newVal);
                variant.putSafeArray(sa);
            }

            case S_BYTE -> {
                byte[] arr = (byte[]) value;
                SafeArray sa = new SafeArray(Variant.VariantByte, arr.length);
                sa.fromByteArray(arr);
                variant.putSafeArray(sa);
            }
            case U_SHORT -> {
                UShort[] arr = (UShort[]) value;
                SafeArray sa = new SafeArray(Variant.VariantShort, arr.length);
                short[] newVal = new short[arr.length];
                for (int i = 0; i < arr.length; i++) {
                    newVal[i] = arr[i].shortValue();
                }
                sa.fromShortArray(newVal);
                variant.putSafeArray(sa);
            }
            case U_INT -> {
                UInteger[] arr = (UInteger[]) value;
                SafeArray sa = new SafeArray(Variant.VariantInt, arr.length);
                int[] newVal = new int[arr.length];
                for (int i = 0; i < arr.length; i++) {
                    newVal[i] = arr[i].intValue();
                }
                sa.fromIntArray(newVal);
                variant.putSafeArray(sa);
            }
            default ->
                    throw new DASystemException(new NotImplementedException(String.format("%s Not supported in write ", intermediateValueType)));
        }
    }

    @Override
    public void close() {
        // Frees the native Variant; the getters and put methods should not be used afterwards.
        this.variant.safeRelease();
    }

    public Variant getVariant() {
        return variant;
    }

    public short getvt() {
        return variant.getvt();
    }

    public int getInt() {
        return variant.getInt();
    }

    public String getString() {
        return variant.getString();
    }

    Dispatch getDispatch() {
        return variant.getDispatch();
    }

    public Date getJavaDate() {
        return variant.getJavaDate();
    }

    void putShort(short value) {
        variant.putShort(value);
    }

    void putInt(int value) {
        variant.putInt(value);
    }

    void putLong(long value) {
        variant.putLong(value);
    }

    void putFloat(float value) {
        variant.putFloat(value);
    }

    void putDouble(double value) {
        variant.putDouble(value);
    }

    void putString(String value) {
        variant.putString(value);
    }

    void putBoolean(boolean value) {
        variant.putBoolean(value);
    }

    void putByte(byte value) {
        variant.putByte(value);
    }

    void putSafeArray(SafeArray safeArray) {
        variant.putSafeArray(safeArray);
    }

    void putDecimal(BigDecimal value) {
        variant.putDecimal(value);
    }

    void changeType(short type) {
        variant.changeType(type);
    }

    void putDate(Date value) {
        variant.putDate(value);
    }

    void putCurrency(Currency value) {
        variant.putCurrency(value);
    }

    /**
     * The wrapped Variant must hold a Dispatch for getDispatch to succeed; the returned wrapper
     * owns the COM result and the caller must close it.
     */
    public ClosableCOM call(String name, Object... attributes) {
        Variant retVal = ActiveXComponent.call(this.getDispatch(), name, attributes);
        return new ClosableCOM(retVal);
    }

    public void callVoid(String name, Object... attributes) {
        // The result is released at once because it is not handed back to the caller.
        Variant retVal = ActiveXComponent.call(this.getDispatch(), name, attributes);
        retVal.safeRelease();
    }


}
