/*
 * Pairs an outcome status with an optional value. Each factory method builds a failure outcome
 * whose value is null, so a non-null value can only come from the canonical constructor.
 */
package de.fenreren.opcdaproxy.mapping;

public record IntermediateResult(IntermediateStatus status, IntermediateValue value) {
    public static IntermediateResult TIMEOUT() {
        return new IntermediateResult(IntermediateStatus.TIMEOUT, null);
    }

    public static IntermediateResult INTERRUPTED() {
        return new IntermediateResult(IntermediateStatus.INTERRUPTED, null);
    }

    public static IntermediateResult SERVICE_NOT_RUNNING() {
        return new IntermediateResult(IntermediateStatus.SERVICE_NOT_RUNNING, null);
    }

    public static IntermediateResult NODE_NOT_FOUND() {
        return new IntermediateResult(IntermediateStatus.NODE_NOT_FOUND, null);
    }

    public static IntermediateResult UNEXPECTED_ERROR() {
        return new IntermediateResult(IntermediateStatus.UNEXPECTED_ERROR, null);
    }

    /**
     * This is the one factory whose name differs from its status constant: it maps to
     * INVALID_ACCESS_RIGHTS.
     */
    public static IntermediateResult INVALID_ACCESS() {
        return new IntermediateResult(IntermediateStatus.INVALID_ACCESS_RIGHTS, null);
    }

    public static IntermediateResult NOT_SUPPORTED() {
        return new IntermediateResult(IntermediateStatus.NOT_SUPPORTED, null);
    }
}
