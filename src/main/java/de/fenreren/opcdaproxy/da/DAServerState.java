/*
 * Maps the numeric OPC DA server state codes 1 to 6 to enum constants and those constants to their
 * OPC constant names. get falls back to NOT_CONNECTED for any code not listed, so 0 or 7 are
 * reported the same as code 6.
 */
package de.fenreren.opcdaproxy.da;

public enum DAServerState {
    /**
     * OPCRunning
     */
    RUNNING(1),
    /**
     * OPCFailed
     */
    FAILED(2),
    /**
     * OPCNoConfig
     */
    NO_CONFIGURATION(3),
    /**
     * OPCSuspended
     */
    SUSPENDED(4),
    /**
     * OPCTest
     */
    TEST(5),
    /**
     * OPCDisconnected, also used for unknown codes
     */
    NOT_CONNECTED(6),

    ;
    private final int value;

    DAServerState(int code) {
        this.value = code;
    }

    /**
     * Scans the constants in declaration order; each code belongs to exactly one constant, so the
     * first match is the only one.
     */
    static DAServerState get(int code) {
        for (DAServerState state : DAServerState.values()) {
            if (state.getValue() == code) {
                return state;
            }
        }
        return NOT_CONNECTED;
    }

    private int getValue() {
        return value;
    }

    /**
     * @return the OPC constant name of the state
     */
    @Override
    public String toString() {
        return switch (this) {
            case RUNNING -> "OPCRunning";
            case FAILED -> "OPCFailed";
            case NO_CONFIGURATION -> "OPCNoConfig";
            case SUSPENDED -> "OPCSuspended";
            case TEST -> "OPCTest";
            case NOT_CONNECTED -> "OPCDisconnected";
        };
    }
}
