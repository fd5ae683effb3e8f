/*
 * Translates between the proxy's IntermediateValueType and OPC UA built-in data type NodeIds, and
 * coerces values to Boolean. The two mappings are not inverses. EMPTY and ERROR map to integer
 * types and CURRENCY to Double, and these map back to INT, U_INT and DOUBLE. Both Date and
 * DateTime come back as DATE.
 */
package de.fenreren.opcdaproxy.ua;

import de.fenreren.opcdaproxy.mapping.IntermediateValueType;

import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

import static de.fenreren.opcdaproxy.mapping.IntermediateValueType.*;

final class UAHelper {
    /**
     * A null type gives ObjectNode. The switch expression must cover every constant, so adding an
     * enum value breaks compilation until it is mapped here.
     */
    static NodeId intermediateTypeToNodeType(IntermediateValueType type) {
        if (type == null)
            return Identifiers.ObjectNode;
        return switch (type) {
            case EMPTY -> Identifiers.Int32;
            case SHORT -> Identifiers.Int16;
            case INT -> Identifiers.Int32;
            case FLOAT -> Identifiers.Float;
            case DOUBLE -> Identifiers.Double;
            case STRING -> Identifiers.String;
            case BOOLEAN -> Identifiers.Boolean;

            case U_BYTE -> Identifiers.Byte;
            case S_BYTE -> Identifiers.SByte;

            case U_SHORT -> Identifiers.UInt16;
            case U_INT -> Identifiers.UInt32;

            case LONG -> Identifiers.Int64;
            case U_LONG -> Identifiers.UInt64;

            case DATE -> Identifiers.DateTime;

            case DECIMAL -> Identifiers.Decimal128;

            case ERROR -> Identifiers.UInt32;
            case CURRENCY -> Identifiers.Double;
        };
    }

    /**
     * null gives false, and a Number is true only when positive, so 0 and -1 give false and 0.5
     * gives true. Any other non-Boolean object throws ClassCastException.
     */
    static Boolean convertBoolean(Object o) {
        if (o == null)
            return false;

        if (o instanceof Number n)
            return n.doubleValue() > 0;

        return (Boolean) o;
    }

    /**
     * Compares by reference against the Identifiers constants; any other NodeId, including null,
     * throws IllegalStateException.
     */
    static IntermediateValueType nodeTypeToIntermediateType(NodeId type) {
        if (type == Identifiers.Int16)
            return SHORT;
        if (type == Identifiers.Int32)
            return INT;
        if (type == Identifiers.Float)
            return FLOAT;
        if (type == Identifiers.Double)
            return DOUBLE;

        if (type == Identifiers.String)
            return STRING;

        if (type == Identifiers.Boolean)
            return BOOLEAN;

        if (type == Identifiers.Byte)
            return U_BYTE;
        if (type == Identifiers.SByte)
            return S_BYTE;

        if (type == Identifiers.UInt16)
            return U_SHORT;
        if (type == Identifiers.UInt32)
            return U_INT;

        if (type == Identifiers.Int64)
            return LONG;
        if (type == Identifiers.UInt64)
            return U_LONG;

        if (type == Identifiers.Date || type == Identifiers.DateTime)
            return DATE;

        if (type == Identifiers.Decimal128)
            return DECIMAL;

        throw new IllegalStateException("Type " + type + " unknown");
    }
}
