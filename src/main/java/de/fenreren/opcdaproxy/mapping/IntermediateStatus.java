/*
 * Outcome kinds held in IntermediateResult's status; its factories use every constant except GOOD.
 */
package de.fenreren.opcdaproxy.mapping;

public enum IntermediateStatus {
    INTERRUPTED,
    TIMEOUT,
    UNEXPECTED_ERROR,
    NODE_NOT_FOUND,
    GOOD,
    SERVICE_NOT_RUNNING, INVALID_ACCESS_RIGHTS, NOT_SUPPORTED
}
