/*
 * Checks the demo DA service from getInstance. A write is refused per item with an access-rights
 * status, and a read reports the service as not running and hands back the identical result object
 * on the next read.
 */
package de.fenreren.opcdaproxy.da;

import de.fenreren.opcdaproxy.mapping.Identifiers;
import de.fenreren.opcdaproxy.mapping.IntermediateResult;
import de.fenreren.opcdaproxy.mapping.IntermediateStatus;
import de.fenreren.opcdaproxy.mapping.IntermediateValue;
import de.fenreren.opcdaproxy.mapping.IntermediateValueType;
import de.fenreren.opcdaproxy.mapping.InterpretedStatus;

import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DemoDAServiceTest {
    private final IDAService demo = DemoDAService.getInstance();
    /**
     * The same string fills all three identifier parts, and this one instance both keys the
     * request and looks up the answer.
     */
    private final Identifiers item = new Identifiers("demo.item", "demo.item", "demo.item");

    @Test
    void refusesWrites() {
        IntermediateValue value = new IntermediateValue(1, IntermediateValueType.INT, InterpretedStatus.interpretDaQuality(192), new DateTime());
        assertEquals(IntermediateStatus.INVALID_ACCESS_RIGHTS, demo.queueWrite(Map.of(item, value)).get(item).status());
    }

    @Test
    void answersASecondReadFromTheFirst() {
        IntermediateResult first = demo.queueRead(List.of(item)).get(item);
        assertEquals(IntermediateStatus.SERVICE_NOT_RUNNING, first.status());
        // assertSame demands the very object, not an equal one, so the second read must be served
        // from what the first read produced.
        assertSame(first, demo.queueRead(List.of(item)).get(item));
    }
}
