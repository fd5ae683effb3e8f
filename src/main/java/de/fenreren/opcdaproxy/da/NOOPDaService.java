/*
 * Simulates a DA server without any connection, using four fixed items. Reads return, for each
 * known item, its stored status, type and quality with the current second of the minute as the
 * value. The browse tree exposes the same four identifiers, writes always fail, and the lifecycle
 * methods do nothing. getState cycles through every server state on successive calls.
 */
package de.fenreren.opcdaproxy.da;

import de.fenreren.opcdaproxy.config.DAConfig;
import de.fenreren.opcdaproxy.mapping.AccessRights;
import de.fenreren.opcdaproxy.mapping.DaValueStatus;
import de.fenreren.opcdaproxy.mapping.Identifiers;
import de.fenreren.opcdaproxy.mapping.IntermediateResult;
import de.fenreren.opcdaproxy.mapping.IntermediateStatus;
import de.fenreren.opcdaproxy.mapping.IntermediateValue;
import de.fenreren.opcdaproxy.mapping.IntermediateValueType;
import de.fenreren.opcdaproxy.mapping.InterpretedStatus;
import de.fenreren.opcdaproxy.mapping.OPCDAItem;
import de.fenreren.opcdaproxy.mapping.Tree;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;

public class NOOPDaService implements IDAService {

    /**
     * Map.of builds an immutable map and would fail class initialization on a duplicate key.
     * queueRead reuses only each template's status, value type and quality; the stored values 11,
     * 11.11 and "TEST" and their timestamps are never returned.
     */
    private final static Map<Identifiers, MappedValue> VALUES = Map.of(
            new Identifiers("test1", "test1", "test1"),
            new MappedValue(
                    new Identifiers("test1", "test1", "test1"),
                    new IntermediateResult(
                            IntermediateStatus.GOOD,
                            new IntermediateValue(
                                    11,
                                    IntermediateValueType.BOOLEAN,
                                    InterpretedStatus.interpretDaQuality(DaValueStatus.GOOD.getStatusCode()),
                                    new DateTime()
                            )
                    )),
            new Identifiers("test2", "test2", "test2"),
            new MappedValue(
                    new Identifiers("test2", "test2", "test2"),
                    new IntermediateResult(
                            IntermediateStatus.GOOD,
                            new IntermediateValue(
                                    11,
                                    IntermediateValueType.U_LONG,
                                    InterpretedStatus.interpretDaQuality(DaValueStatus.EGU_EXCEEDED.getStatusCode()),
                                    new DateTime()
                            )
                    )),
            new Identifiers("b.test3", "b.test3", "b.test3"),
            new MappedValue(
                    new Identifiers("b.test3", "b.test3", "b.test3"),
                    new IntermediateResult(
                            IntermediateStatus.GOOD,
                            new IntermediateValue(
                                    11.11,
                                    IntermediateValueType.FLOAT,
                                    InterpretedStatus.interpretDaQuality(DaValueStatus.GOOD.getStatusCode()),
                                    new DateTime()
                            )
                    )),
            new Identifiers("b.test4", "b.test4", "b.test4"),
            new MappedValue(
                    new Identifiers("b.test4", "b.test4", "b.test4"),
                    new IntermediateResult(
                            IntermediateStatus.GOOD,
                            new IntermediateValue(
                                    "TEST",
                                    IntermediateValueType.STRING,
                                    InterpretedStatus.interpretDaQuality(DaValueStatus.LAST_KNOWN.getStatusCode()),
                                    new DateTime()
                            )
                    ))

    );

    @Override
    public List<Identifiers> getSubscribedEndPoints() {
        // Derived from the template records rather than the map keys; order follows Map.of
        // iteration, which is unspecified.
        return VALUES.values().stream().map(MappedValue::identifiers).toList();
    }

    @Override
    public Map<Identifiers, IntermediateResult> queueRead(Collection<Identifiers> paths) {
        // A fresh map per call; nothing is kept between reads.
        Map<Identifiers, IntermediateResult> map = new HashMap<>();
        for (Identifiers path : paths) {
            // Taken per path, so a loop crossing a second boundary gives items different values;
            // the range is 0 to 59.
            Long val = ZonedDateTime.now().getLong(ChronoField.SECOND_OF_MINUTE);
            MappedValue mappedValue = VALUES.get(path);
            // Identifiers outside the four templates are left out of the result entirely, rather
            // than mapped to a not-found status as DAService does.
            if (mappedValue != null) {
                // STRING items get the second as text: at 42 seconds a STRING item reads "42" and
                // every other item reads the Long 42, whatever its declared type. A template
                // without a value would keep a null value.
                map.put(
                        path,
                        new IntermediateResult(
                                mappedValue.result.status(),
                                mappedValue.result.value() != null ?
                                        new IntermediateValue(
                                                mappedValue.result.value().type() == IntermediateValueType.STRING ? String.valueOf(val) : val,
                                                mappedValue.result.value().type(),
                                                mappedValue.result.value().status(),
                                                new DateTime()
                                        ) : null
                        ));
            }
        }
        return map;
    }

    @Override
    public Map<Identifiers, IntermediateResult> queueWrite(Map<Identifiers, IntermediateValue> requests) {
        HashMap<Identifiers, IntermediateResult> hashMap = new HashMap<>();
        for (Identifiers k : requests.keySet()) {
            // Fails every key, even though the browse tree lists each item as DA_READ_WRITE.
            hashMap.put(k, IntermediateResult.UNEXPECTED_ERROR());
        }
        return hashMap;
    }

    /**
     * The four lifecycle methods are empty, so this service needs no init and accepts any call
     * order.
     */
    @Override
    public void start() {

    }

    @Override
    public void subscribeTo(List<OPCDAItem> nodes) {

    }

    @Override
    public void init(DAConfig config) {

    }

    @Override
    public void stop() {

    }

    @Override
    public Tree getDaServerTree() {
        // Builds a root with an empty name holding subfolder "b" (test3, test4) and the items
        // test1 and test2. Each item's Identifiers equal a key of VALUES, so every browsed item
        // can be read.
        return new Tree("", "",
                List.of(
                        new Tree(
                                "b", "",
                                List.of(),
                                List.of(
                                        new OPCDAItem(
                                                "test3",
                                                new Identifiers("b.test3", "b.test3", "b.test3"),
                                                IntermediateValueType.FLOAT,
                                                false,
                                                AccessRights.DA_READ_WRITE
                                        ),
                                        new OPCDAItem(
                                                "test4",
                                                new Identifiers("b.test4", "b.test4", "b.test4"),
                                                IntermediateValueType.STRING,
                                                false,
                                                AccessRights.DA_READ_WRITE
                                        )
                                )
                        )
                ),
                List.of(
                        new OPCDAItem(
                                "test1",
                                new Identifiers("test1", "test1", "test1"),
                                IntermediateValueType.BOOLEAN,
                                false,
                                AccessRights.DA_READ_WRITE),

                        new OPCDAItem(
                                "test2",
                                new Identifiers("test2", "test2", "test2"),
                                IntermediateValueType.U_LONG,
                                false,
                                AccessRights.DA_READ_WRITE)
                )
        );
    }

    @Override
    public DAServerInfo getCurrentServerInfo() {
        // Constant info; the three timestamps are created per call and the version string is
        // fixed.
        return new DAServerInfo(
                "NOOP",
                "NOOP",
                "No operation",
                new DateTime(),
                new DateTime(),
                new DateTime(),
                "1.0.NOOP");
    }

    @Override
    public DAConnectionStatus getStatus() {
        // Always reports running on "NOOP", with the template count, 4, as the subscription count.
        return new DAConnectionStatus(true, "NOOP", VALUES.size());
    }

    /**
     * The only mutable field; getState reads and updates it without locking.
     */
    private int stateIndex=0;

    @Override
    public DAServerState getState() {
        // Each call advances to the next state and wraps after the last. Since stateIndex starts at
        // 0, with N states the sequence is index 1, 2, …, N-1, 0, 1.
        stateIndex = stateIndex >= DAServerState.values().length - 1 ? 0 : stateIndex + 1;
        return DAServerState.values()[stateIndex];
    }

    @Override
    public boolean isAvailable() {
        // Always true; nothing here can become unavailable.
        return true;
    }


    /**
     * Repeats the map key so getSubscribedEndPoints can read identifiers from the values alone.
     */
    private record MappedValue(Identifiers identifiers, IntermediateResult result) {}
}
