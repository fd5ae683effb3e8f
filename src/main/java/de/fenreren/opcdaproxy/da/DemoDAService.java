/*
 * Forwards every call to the DAService singleton except reads and writes. Reads are memoized per
 * server URL in a static map that is never cleared. An identifier is fetched from the real service
 * once, and later calls return that stored result, error results included. Writes never reach a
 * server and are answered INVALID_ACCESS_RIGHTS for each key.
 */
package de.fenreren.opcdaproxy.da;

import de.fenreren.opcdaproxy.config.DAConfig;
import de.fenreren.opcdaproxy.mapping.Identifiers;
import de.fenreren.opcdaproxy.mapping.IntermediateResult;
import de.fenreren.opcdaproxy.mapping.IntermediateStatus;
import de.fenreren.opcdaproxy.mapping.IntermediateValue;
import de.fenreren.opcdaproxy.mapping.OPCDAItem;
import de.fenreren.opcdaproxy.mapping.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DemoDAService implements IDAService {
    private static final DemoDAService instance;
    /**
     * The outer key is the URL from getCurrentServerInfo, null before any successful init, which
     * HashMap accepts as a key.
     */
    private static final Map<String, Map<Identifiers, IntermediateResult>> serverValues= new HashMap<>();

    static {
        instance = new DemoDAService();
    }

    private final DAService service = DAService.getInstance();

    public static IDAService getInstance() {
        return instance;
    }

    @Override
    public List<Identifiers> getSubscribedEndPoints() {
        return service.getSubscribedEndPoints();
    }

    @Override
    public Map<Identifiers, IntermediateResult> queueRead(Collection<Identifiers> paths) {
        // getCurrentServerInfo may itself start a reconnect through DAService.
        Map<Identifiers, IntermediateResult> readValues = serverValues.computeIfAbsent(getCurrentServerInfo().url(), k -> new HashMap<>());
        List<Identifiers> unread = new ArrayList<>();
        for (Identifiers path : paths) {
            if (!readValues.containsKey(path)) {
                unread.add(path);
            }
        }
        // Only identifiers not cached yet are forwarded, and whatever status comes back,
        // SERVICE_NOT_RUNNING or TIMEOUT included, is cached. For example, reading A and then A
        // and B sends [A] and then [B].
        readValues.putAll(service.queueRead(unread));
        Map<Identifiers,IntermediateResult> results=new HashMap<>();
        for (Identifiers identifiers : paths) {
            // Every path is present after putAll, since the real service returns one entry per
            // requested identifier.
            results.put(identifiers, readValues.get(identifiers));
        }
        return results;
    }

    @Override
    public Map<Identifiers, IntermediateResult> queueWrite(Map<Identifiers, IntermediateValue> requests) {
        Map<Identifiers, IntermediateResult> resultMap=new HashMap<>();
        for (Map.Entry<Identifiers, IntermediateValue> request : requests.entrySet()) {
            // Rejects every request without consulting the subscription's access rights.
            resultMap.put(request.getKey(), new IntermediateResult(IntermediateStatus.INVALID_ACCESS_RIGHTS, null));
        }
        return resultMap;
    }

    @Override
    public void start() {
        service.start();
    }

    @Override
    public void subscribeTo(List<OPCDAItem> nodes) throws DASystemException {
        service.subscribeTo(nodes);
    }

    @Override
    public void init(DAConfig config) throws Exception {
        service.init(config);
    }

    @Override
    public void stop() {
        service.stop();
    }

    @Override
    public Tree getDaServerTree() throws DASystemException {
        return service.getDaServerTree();
    }

    @Override
    public DAServerInfo getCurrentServerInfo() {
        return service.getCurrentServerInfo();
    }

    @Override
    public DAConnectionStatus getStatus() {
        return service.getStatus();
    }

    @Override
    public DAServerState getState() {
        return service.getState();
    }

    @Override
    public boolean isAvailable() {
        return service.isAvailable();
    }
}
