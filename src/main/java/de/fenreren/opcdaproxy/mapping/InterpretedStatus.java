/*
 * Combines an OPC DA quality word with its UA status code, its DA severity and a text description
 * taken from Milo's status code table.
 */
package de.fenreren.opcdaproxy.mapping;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public record InterpretedStatus(int daQuality, DaValueStatus.Severity severity, StatusCode uaStatus, String description) {

    public static InterpretedStatus interpretDaQuality(int quality) {
        StatusCode uaStatus = DaValueStatus.convertDaToUaStatus(quality);
        DaValueStatus.Severity severity = DaValueStatus.Severity.fromQuality(quality);
        // Only a two-element lookup result is used, and its second element becomes the
        // description. Codes missing from the table get Unknown.
        String description = StatusCodes.lookup(uaStatus.getValue())
                .filter(s -> s.length == 2)
                .map(s -> s[1])
                .orElse("Unknown");

        return new InterpretedStatus(quality, severity, uaStatus, description);
    }
}
