package de.fenreren.opcdaproxy.mapping;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * Maps OPC DA quality bytes to OPC UA status codes. Each DA code here has its two limit bits
 * clear, so lookups mask those bits off before comparing.
 */
public enum DaValueStatus {
    /**
     * The value is good (The value is guaranteed to represent the tagbase item
     * exactly at the time the value-quality pair was sampled and all attributes
     * are up-to-date).
     */
    GOOD(192, StatusCode.GOOD),
    /**
     * The value has been overridden. Typically, this means the input has been
     * 'manually' disconnected and a constant value has been 'forced'.
     */
    LOCAL_OVERRIDE(216, new StatusCode(StatusCodes.Good_LocalOverride)),

    /**
     * There is no specific reason for why the value is uncertain
     * (the OPC specification does not specify a substatus).
     */
    UNCERTAIN(64, StatusCode.UNCERTAIN),
    /**
     * The value is uncertain for an unspecified reason, but it is suspected that
     * getting a non-communicated value is due to some sort of system problem
     * (such as when all topics in a group are inactive).
     */
    SUB_NORMAL(88, new StatusCode(StatusCodes.Uncertain_SubNormal)),
    /**
     * The value is outside of the expected accuracy range.
     */
    SENSOR_CAL(80, new StatusCode(StatusCodes.Uncertain_SensorNotAccurate)),
    /**
     * The tagbase item has an engineering unit limit property defined.
     * The device item is pinned at this limit (a HiLimit or LoLimit alarm condition is active).
     */
    EGU_EXCEEDED(84, new StatusCode(StatusCodes.Uncertain_EngineeringUnitsExceeded)),
    /**
     * The tagbase item is no longer being updated by an active source,
     * and the value has exceeded the time limit associated with value aging.
     */
    LAST_USABLE(68, new StatusCode(StatusCodes.Uncertain_LastUsableValue)),

    /**
     * The value cannot be used (The OPC specification does not specify any
     * substatus values or their meanings).
     */
    BAD(0, StatusCode.BAD),
    /**
     * There is some server specific problem with the tag base configuration
     * (such as a deleted item).
     */
    CONFIG_ERROR(4, new StatusCode(StatusCodes.Bad_ConfigurationError)),
    /**
     * The input is not connected to any other source or it is otherwise disabled.
     * Values and limits might not be available since they are dynamic and may not be stored.
     */
    NOT_CONNECTED(8, new StatusCode(StatusCodes.Bad_NotConnected)),
    /**
     * There is some server specific problem within the server.
     * Values and limits might not be available since they are dynamic and may not be stored.
     */
    COMM_FAILURE(24, new StatusCode(StatusCodes.Bad_NoCommunication)),
    /**
     * There is some device-specific failure or a device is not currently communicating.
     * The value is not available since it is dynamic and may not be stored.
     */
    DEVICE_FAILURE(12, new StatusCode(StatusCodes.Bad_DeviceFailure)),
    /**
     * The device supports diagnostics, and there is a sensor failure
     * (hardware error, configuration error, out of service, etc.) affecting this item.
     * The value is not available since it is dynamic and may not be stored.
     */
    SENSOR_FAILURE(16, new StatusCode(StatusCodes.Bad_SensorFailure)),
    /**
     * Nothing has been written yet or the last value written overwrites this one.
     * This value is only available if the value has been explicitly written,
     * but is not available in the case that the communication is disrupted.
     */
    LAST_KNOWN(20, new StatusCode(StatusCodes.Bad_OutOfService)),

    /**
     * The device or subscription is intentionally in an off line mode and,
     * therefore, does not return any data. Values and limits might not be
     * available since they are dynamic and may not be stored.
     */
    OUT_OF_SERVICE(28, new StatusCode(StatusCodes.Bad_OutOfService)),

    /**
     * After creating a tag base item or activating a topic, the value has not yet been established.
     */
    WAITING_FOR_INITIAL_DATA(32, new StatusCode(StatusCodes.Bad_WaitingForInitialData));

    private final int statusCode;
    private final StatusCode uaStatusCode;

    DaValueStatus(int statusCode, StatusCode uaStatusCode) {
        this.statusCode = statusCode;
        this.uaStatusCode = uaStatusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Example: 193 masks to 192 and finds GOOD, then gets LOW limit bits, giving 0x100. 96 matches
     * no constant and falls back to the UNCERTAIN severity code.
     */
    public static StatusCode convertDaToUaStatus(int quality) {
        // Clears the two limit bits so that a quality carrying a limit, such as 193, still matches
        // the constant stored without one, such as 192.
        int maskedQuality = quality & ~(0b11);
        StatusCode foundCode = null;
        for (var v : DaValueStatus.values()) {
            if (v.getStatusCode() == maskedQuality) {
                foundCode = v.uaStatusCode;
                break;
            }
        }

        // Decoded from the unmasked quality, because the limit bits are needed below.
        var decoded = DaStatusDecode.fromDaQuality(quality);
        // Unlisted qualities keep only their severity; their substatus bits are not carried over.
        if (foundCode == null) {
            foundCode = decoded.severity().toUaSeverity();
        }

        // Limit bits are OR'd onto whichever code was chosen, including the named constants.
        if (decoded.limit() != Limit.NONE) {
            foundCode = new StatusCode(foundCode.getValue() | decoded.limit().toUaStatusMask());
        }


        return foundCode;
    }

    /**
     * statusBits are the top two bits of the DA quality byte.
     */
    public enum Severity {
        GOOD(0b11), UNCERTAIN(0b01), BAD(0b00);

        private final int statusBits;

        Severity(int statusBits) {
            this.statusBits = statusBits;
        }

        /**
         * Only qualities 0..255 shift to 0..3. Larger or negative values match nothing and become
         * BAD. Top bits 0b10 also match nothing and become BAD.
         */
        public static Severity fromQuality(int quality) {
            int shifted = quality >> 6;
            for (var x : Severity.values()) {
                if (x.statusBits == shifted) {
                    return x;
                }
            }
            return BAD;
        }

        /**
         * Puts the severity into the top two bits of the 32-bit UA code. UNCERTAIN gives
         * 0x40000000 and BAD gives 0x80000000.
         */
        public int toUaStatusMask() {
            return switch (this) {
                case GOOD -> 0b00 << 30;
                case UNCERTAIN -> 0b01 << 30;
                case BAD -> 0b10 << 30;
            };
        }

        public StatusCode toUaSeverity() {
            return switch (this) {
                case GOOD -> StatusCode.GOOD;
                case UNCERTAIN -> StatusCode.UNCERTAIN;
                case BAD -> StatusCode.BAD;
            };
        }
    }

    enum Limit {
        NONE(0b00), LOW(0b01), HIGH(0b10), CONSTANT(0b11);

        private final int limitBits;

        Limit(int limitBits) {
            this.limitBits = limitBits;
        }

        /**
         * Reads the low two bits of the quality; all four combinations have a constant.
         */
        public static Limit fromQuality(int quality) {
            int shifted = quality & 0b11;
            for (var x : Limit.values()) {
                if (x.limitBits == shifted) {
                    return x;
                }
            }
            return NONE;
        }

        /**
         * Moves the limit into bits 8-9 of the UA code. HIGH (0b10) becomes 0x200.
         */
        public int toUaStatusMask() {
            return limitBits << 8;
        }
    }

    record StatusAdditionalInfo(int additionalInfo) {
        /**
         * Takes the four substatus bits 2-5. Quality 0x58 gives 0b0110.
         */
        public static StatusAdditionalInfo fromQuality(int quality) {
            return new StatusAdditionalInfo((quality >> 2) & 0b1111);
        }

        public int toUaStatusMask() {
            return additionalInfo << 16;
        }
    }

    record DaStatusDecode(Severity severity, StatusAdditionalInfo additionalInfo, Limit limit) {
        public static DaStatusDecode fromDaQuality(int quality) {
            return new DaStatusDecode(Severity.fromQuality(quality), StatusAdditionalInfo.fromQuality(quality), Limit.fromQuality(quality));
        }

        public StatusCode convertToUaStatus() {
            return new StatusCode(severity.toUaStatusMask() | additionalInfo.toUaStatusMask() | limit.toUaStatusMask());
        }
    }

}
