/*
 * Common contract of the real, demo and noop DA services. Reads and writes take and return maps
 * keyed by item identifiers with a per-item status, next to lifecycle, browse and status calls.
 */
package de.fenreren.opcdaproxy.da;

import de.fenreren.opcdaproxy.config.DAConfig;
import de.fenreren.opcdaproxy.mapping.Identifiers;
import de.fenreren.opcdaproxy.mapping.IntermediateResult;
import de.fenreren.opcdaproxy.mapping.IntermediateValue;
import de.fenreren.opcdaproxy.mapping.OPCDAItem;
import de.fenreren.opcdaproxy.mapping.Tree;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IDAService {
    /**
     * Always returns the real DAService singleton, never the demo or noop variant.
     */
    static IDAService getInstance() {
        return DAService.getInstance();
    }

    List<Identifiers> getSubscribedEndPoints();

    Map<Identifiers, IntermediateResult> queueRead(Collection<Identifiers> identifiers);

    Map<Identifiers,IntermediateResult> queueWrite(Map<Identifiers, IntermediateValue> requests);

    void start();

    void subscribeTo(List<OPCDAItem> nodes) throws DASystemException;

    void init(DAConfig config) throws Exception;

    void stop();

    Tree getDaServerTree() throws DASystemException;

    DAServerInfo getCurrentServerInfo();

    DAConnectionStatus getStatus();

    DAServerState getState();

    boolean isAvailable();
}
