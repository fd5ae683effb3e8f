/*
 * Keeps one process-wide connection to an OPC DA server, together with a map of subscribed items,
 * and serves reads, writes, browsing and server info through it. init connects to the configured
 * URL, or to the first server the second client lists when that URL is blank. subscribeTo fills
 * the map and start marks the service running. Reads and writes first call ensureConnected, which
 * after a stop waits until reconnectAfter and then replays init, the saved subscriptions and
 * start. Failures run checkClientState, which stops the service and sets that back-off when the
 * client no longer reports a connection.
 */
package de.fenreren.opcdaproxy.da;

import de.fenreren.opcdaproxy.config.DAConfig;
import de.fenreren.opcdaproxy.mapping.Identifiers;
import de.fenreren.opcdaproxy.mapping.IntermediateResult;
import de.fenreren.opcdaproxy.mapping.IntermediateStatus;
import de.fenreren.opcdaproxy.mapping.IntermediateValue;
import de.fenreren.opcdaproxy.mapping.IntermediateValueType;
import de.fenreren.opcdaproxy.mapping.OPCDAItem;
import de.fenreren.opcdaproxy.mapping.Tree;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DAService implements IDAService {

    static {
        // Static initializers run in source order, so this property is set before the block below
        // constructs the two clients.
        System.setProperty("com.jacob.autogc", "true");
    }

    private static final Logger LOG = LoggerFactory.getLogger(DAService.class);
    private static final DAService INSTANCE;

    static {
        try {
            // A constructor failure is rethrown unchecked, so class initialization fails and no
            // instance is ever exposed.
            INSTANCE = new DAService();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private final OPCDAClient opcdaClient;
    /**
     * Used only by init, and only listAvailableServers is called on it, to pick a server when the
     * configured URL is blank.
     */
    private final OPCDAClient metaClient;
    /**
     * Keyed by item identifiers; each entry carries the dispatch handle, item, access rights and
     * canonical type. Its size also picks the next client handle in subscribeTo.
     */
    private final HashMap<Identifiers, Subscription> subscriptionHashMap = new HashMap<>();
    /**
     * Items replayed by ensureConnected after a reconnect; stop replaces them only when
     * subscriptions exist.
     */
    private List<OPCDAItem> lastSubscriptions = new ArrayList<>();
    /**
     * True only between start and stop; ensureConnected takes it as proof of a live connection
     * without probing the client.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private DAConfig config;
    /**
     * Starts at Instant.MIN so the first reconnect attempt is never delayed; checkClientState
     * moves it forward.
     */
    private Instant reconnectAfter = Instant.MIN;
    private String currentServer = null;
    private List<String> availableServers;


    private DAService() throws Exception {
        this.opcdaClient = new OPCDAClient();
        this.metaClient = new OPCDAClient();
    }

    public static DAService getInstance() {
        return INSTANCE;
    }

    @Override
    public List<Identifiers> getSubscribedEndPoints() {
        return this.subscriptionHashMap.values().stream().map(Subscription::identifiers).toList();
    }

    @Override
    public void init(DAConfig config) throws Exception {
        this.config = config;
        String url = config.serverUrl();

        // A blank URL means the first listed server wins; an empty list yields null, which fails
        // below.
        if (url.isBlank()) {
            url = this.metaClient.listAvailableServers().stream().findFirst().orElse(null);
        }

        if (url == null) {
            throw new IllegalStateException("Could not initialize DA-Service, no DA Server available");
        }

        try {
            this.opcdaClient.connectTo(url);
            // Recorded only after a successful connect, so a failed init keeps the previous server
            // name.
            this.currentServer = url;
        } catch (Exception e) {
            // Probes the client before rethrowing; if it reports no connection, the service is
            // stopped and the reconnect back-off is set.
            checkClientState();
            throw new IllegalStateException("Could not initialize DA-Service", e);
        }
    }

    @Override
    public void start() {
        // Only sets the flag and does not connect; ensureConnected trusts the flag, so init is
        // expected to have run first.
        this.isRunning.set(true);
    }

    /**
     * Returns without action while the client is available and not NOT_CONNECTED; otherwise,
     * including when the probe itself throws, it sets reconnectAfter and stops. For example, with
     * a 30 s reconnect interval and a failure at time T, ensureConnected refuses to reconnect
     * until T + 30 s.
     */
    private void checkClientState() {
        try {
            if (this.opcdaClient.isAvailable() && this.opcdaClient.serverState() != DAServerState.NOT_CONNECTED) {
                return;
            }
        } catch (Exception e) {
            LOG.error("Failed to check the server state.", e);
        }

        this.reconnectAfter = Instant.now().plus(config.reconnectInterval());
        LOG.error("Exceptionally stopped the server. Restarting in {}", this.reconnectAfter);
        this.stop();
    }

    @Override
    public void stop() {
        // Cleared first so the service reports stopped even if the cleanup below fails.
        this.isRunning.set(false);
        LOG.info("Stopping the DA-Service");

        // The handles must be collected before the map is cleared. If unsubscribe throws, the
        // failure is logged and the snapshot and the disconnect below still run.
        final List<ClosableCOM> unsubscribeHandles = this.subscriptionHashMap.values().stream().map(Subscription::dispatch).toList();
        try {
            this.opcdaClient.unsubscribe(unsubscribeHandles);
        } catch (Exception e) {
            LOG.error("Error releasing DA subscriptions", e);
        }

        // Taken before clear() so a reconnect restores the same items. A stop() with no active
        // subscriptions keeps the previous snapshot.
        if (!this.subscriptionHashMap.isEmpty()) {
            this.lastSubscriptions = this.subscriptionHashMap.values().stream().map(Subscription::opcdaItem).toList();
        }
        // Clearing matters for reconnects: subscribeTo skips identifiers already in the map, so a
        // stale map would make the replay of lastSubscriptions add nothing.
        this.subscriptionHashMap.clear();

        try {
            this.opcdaClient.disconnect();
        } catch (Exception e) {
            LOG.error("Error closing DA connection handle", e);
        }
    }

    /**
     * Returns true at once while running and false while the back-off is pending; otherwise it
     * rebuilds the session by init, replaying lastSubscriptions and start. This catch does not
     * move reconnectAfter itself, so unless checkClientState ran inside init the next call tries
     * again immediately.
     */
    private boolean ensureConnected() {
        if (this.isRunning.get()) { return true; }

        if (Instant.now().isBefore(this.reconnectAfter)) {
            return false;
        }

        try {
            // Reuses the stored config, so init must have been called once; with none set the
            // resulting exception is caught below and logged.
            init(this.config);
            subscribeTo(this.lastSubscriptions);
            start();
            return true;
        } catch (Exception e) {
            LOG.error("Could not create DA connection", e);
            stop();
            return false;
        }
    }

    @Override
    public Tree getDaServerTree() throws DASystemException {
        try {
            if (!opcdaClient.isAvailable()) {
                throw new IllegalStateException("Service not connected.");
            } else {
                return opcdaClient.browseServer();
            }
        } catch (TimeoutException | InterruptedException | ExecutionException e) {
            throw new DASystemException(e);
        }
    }

    @Override
    public DAServerInfo getCurrentServerInfo() {
        // Fallback carrying only the URL, which is null before any successful init; returned when
        // not connected or when any query fails.
        var defaultInfo = new DAServerInfo(this.currentServer);
        try {
            if (!ensureConnected()) { return defaultInfo; }

            return new DAServerInfo(
                    this.currentServer,
                    this.opcdaClient.serverName(),
                    this.opcdaClient.vendorInfo(),
                    this.opcdaClient.startTime(),
                    this.opcdaClient.currentTime(),
                    this.opcdaClient.lastUpdateTime(),
                    String.format("%s.%s.%s",
                            this.opcdaClient.majorVersion(),
                            this.opcdaClient.minorVersion(),
                            this.opcdaClient.buildNumber()));
        } catch (Exception e) {
            LOG.error("Failed to get server specific information's.", e);
        }
        return defaultInfo;
    }

    @Override
    public DAConnectionStatus getStatus() {
        return new DAConnectionStatus(this.isRunning.get(), this.currentServer, this.subscriptionHashMap.size());
    }

    @Override
    public DAServerState getState() {
        try {
            // Any failure to query the client is reported as NOT_CONNECTED.
            return this.opcdaClient.serverState();
        } catch (Exception e) {
            LOG.error("Failed to get server specific information's.", e);
        }
        return DAServerState.NOT_CONNECTED;
    }

    @Override
    public boolean isAvailable() {
        return opcdaClient.isAvailable();
    }

    @Override
    public Map<Identifiers, IntermediateResult> queueRead(Collection<Identifiers> identifiers) {
        if (!ensureConnected()) {
            // Checked before the empty test, so an empty input still gives an empty map.
            // Collectors.toMap rejects duplicate keys, so identifiers are expected to be distinct.
            return identifiers.stream().collect(Collectors.toMap(Function.identity(), p -> IntermediateResult.SERVICE_NOT_RUNNING()));
        }

        if (identifiers.isEmpty()) { return Map.of();}

        // Only subscribed, readable items reach the client, as dispatch handles keyed by
        // identifiers; the rest are classified in the loop below.
        final var requestMap = identifiers.stream()
                .map(this.subscriptionHashMap::get)
                .filter(Objects::nonNull)
                .filter(s -> s.accessRights().canRead())
                .collect(Collectors.toMap(Subscription::identifiers,Subscription::dispatch));

        try {
            Map<Identifiers, IntermediateValue> readResults = opcdaClient.read(requestMap);
            var results= new HashMap<Identifiers, IntermediateResult>();
            // Every requested identifier gets exactly one result, checked in this order: not
            // subscribed, not readable, absent from the client reply, error-typed reply, then a
            // GOOD value.
            for (Identifiers identifier : identifiers) {
                Subscription subscription = subscriptionHashMap.get(identifier);
                if (subscription == null) {
                    results.put(identifier, IntermediateResult.NODE_NOT_FOUND());
                    continue;
                }
                if(!subscription.accessRights().canRead()) {
                    results.put(identifier, IntermediateResult.INVALID_ACCESS());
                    continue;
                }

                IntermediateValue iv = readResults.get(identifier);
                if (iv == null) {
                    results.put(identifier, IntermediateResult.UNEXPECTED_ERROR());
                } else {
                    // A reply whose type differs from the subscription's canonical type is
                    // converted by DAHelper, unless the reply is ERROR-typed, which becomes
                    // UNEXPECTED_ERROR.
                    if (iv.type() != subscription.canonicalType()) {
                        if (iv.type()== IntermediateValueType.ERROR) {
                            results.put(identifier, IntermediateResult.UNEXPECTED_ERROR());
                            continue;
                        }
                        iv = DAHelper.fixMissMatchingTypes(iv, subscription.canonicalType());
                    }
                    results.put(identifier, new IntermediateResult(IntermediateStatus.GOOD, iv));
                }
            }

            // The input is non-empty here, so this holds only when every item ended with
            // UNEXPECTED_ERROR status; that is taken as a lost connection and probed. A single
            // result with any other status prevents the probe.
            if (results.entrySet().stream().allMatch(p -> p.getValue().status() == IntermediateStatus.UNEXPECTED_ERROR)) {
                checkClientState();
            }


            return results;
        } catch (TimeoutException e) {
            LOG.error("Failed to read nodes {}", identifiers, e);
            checkClientState();
            return identifiers.stream().collect(Collectors.toMap(Function.identity(), p -> IntermediateResult.TIMEOUT()));
        } catch (Exception e) {
            LOG.error("Failed to read nodes {}", identifiers, e);
            checkClientState();
            return identifiers.stream().collect(Collectors.toMap(Function.identity(), p -> IntermediateResult.UNEXPECTED_ERROR()));
        }
    }


    @Override
    public Map<Identifiers,IntermediateResult> queueWrite(Map<Identifiers, IntermediateValue> requests) {
        // Unlike queueRead there is no empty shortcut; an empty request simply yields an empty
        // map.
        if (!ensureConnected()) {return requests.keySet().stream().collect(Collectors.toMap(Function.identity(), p -> IntermediateResult.SERVICE_NOT_RUNNING()));}
        Map<Identifiers,IntermediateResult> results=new HashMap<>();
        try {
            // Items are written one client call at a time. An execution failure affects only its
            // own item, while an interrupt or timeout ends the loop and is handled below; unlike
            // queueRead, no path here calls checkClientState.
            for (Map.Entry<Identifiers, IntermediateValue> request : requests.entrySet()) {
                Identifiers identifiers = request.getKey();
                Subscription subscription = this.subscriptionHashMap.get(identifiers);

                if (subscription == null) {
                    results.put(identifiers, IntermediateResult.NODE_NOT_FOUND());
                    continue;
                }
                if (!subscription.accessRights().canWrite()) {
                    results.put(identifiers, IntermediateResult.INVALID_ACCESS());
                    continue;
                }

                try {
                    this.opcdaClient.write(subscription.dispatch(), request.getValue());
                    results.put(identifiers, new IntermediateResult(IntermediateStatus.GOOD, null));
                } catch (ExecutionException e) {
                    LOG.error("Failed to write {}", identifiers, e);
                    results.put(identifiers, IntermediateResult.UNEXPECTED_ERROR());
                }
            }
            return results;
        } catch (InterruptedException e) {
            LOG.error("Failed to write nodes {}", requests.keySet(), e);
            // putIfAbsent keeps the results of items handled before the interrupt; only the
            // remaining ones get INTERRUPTED.
            requests.keySet().forEach(ident -> results.putIfAbsent(ident, IntermediateResult.INTERRUPTED()));
            return results;
        } catch (TimeoutException e) {
            LOG.error("Failed to write nodes {}", requests.keySet(), e);
            requests.keySet().forEach(ident -> results.putIfAbsent(ident, IntermediateResult.TIMEOUT()));
            return results;
        }
    }

    @Override
    public void subscribeTo(List<OPCDAItem> nodes) throws DASystemException {
        try {
            for (OPCDAItem node : nodes) {
                if (this.subscriptionHashMap.containsKey(node.identifier())) {
                    LOG.debug("Subscription {} already exists. Skipping creating a duplicate", node.identifier());
                } else {
                    try {
                        // The client handle is the map size plus one: with three subscriptions the
                        // next gets 4. Failed items do not grow the map, so handles stay
                        // consecutive, and after stop clears the map they restart at 1.
                        ClosableCOM dispatch = this.opcdaClient.subscribeTo(node.identifier().daItemID(), this.subscriptionHashMap.size() + 1);
                        this.subscriptionHashMap.put(node.identifier(), new Subscription(node, dispatch));
                    } catch (ExecutionException e) {
                        LOG.error("Failed to add Item {}. SKipping it. ", node.identifier().daItemID(), e);
                    }
                }
            }
        } catch (InterruptedException | TimeoutException e) {
            throw new DASystemException(e);
        }
    }
}
