/*
 * Feeds three DA quality numbers to convertDaToUaStatus and compares the UA status values with a
 * named code, a bare bit value and their combination.
 */
package de.fenreren.opcdaproxy.mapping;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DaValueStatusTest {
    @Test
    void limitBitsLandInTheUaLimitBits() {
        assertEquals(StatusCodes.Uncertain_EngineeringUnitsExceeded, DaValueStatus.convertDaToUaStatus(84).getValue());
        assertEquals(0x100L, DaValueStatus.convertDaToUaStatus(193).getValue());
        // The expected value is the named code with one more bit ORed in, so the mapping must
        // combine both bits rather than pick one.
        assertEquals(StatusCodes.Uncertain_EngineeringUnitsExceeded | 0x200L, DaValueStatus.convertDaToUaStatus(86).getValue());
    }
}
