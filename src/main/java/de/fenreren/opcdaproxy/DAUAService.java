/*
 * Connects an OPC DA data source to an OPC UA server and manages their shared lifecycle. init
 * picks the DA implementation and wraps it in a read-only UAService that checks logins against the
 * configured password; buildGenericEndpoints then browses the DA tree, subscribes to its leaves
 * and binds the tree into the UA side; start and stop drive both components. A failed init leaves
 * both fields null, which start rejects, and stop nulls them again, so the accessors fall back to
 * configuration or empty values whenever no DA service is held.
 */
package de.fenreren.opcdaproxy;

import de.fenreren.opcdaproxy.config.ConfigurationManager;
import de.fenreren.opcdaproxy.da.DAConnectionStatus;
import de.fenreren.opcdaproxy.da.DAServerInfo;
import de.fenreren.opcdaproxy.da.DAServerState;
import de.fenreren.opcdaproxy.da.DASystemException;
import de.fenreren.opcdaproxy.da.DaServerDiscovery;
import de.fenreren.opcdaproxy.da.DemoDAService;
import de.fenreren.opcdaproxy.da.IDAService;
import de.fenreren.opcdaproxy.da.NOOPDaService;
import de.fenreren.opcdaproxy.mapping.Identifiers;
import de.fenreren.opcdaproxy.mapping.IntermediateResult;
import de.fenreren.opcdaproxy.mapping.Tree;
import de.fenreren.opcdaproxy.ua.UAAccessMode;
import de.fenreren.opcdaproxy.ua.UAService;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DAUAService implements IService {
    private static final Logger LOG = LoggerFactory.getLogger(DAUAService.class);

    private final ConfigurationManager configurationManager;

    private final DaServerDiscovery daServerDiscovery;

    private UAService uaService;

    private IDAService daService;

    private Tree currentStructure;

    public DAUAService(ConfigurationManager configurationManager, DaServerDiscovery daServerDiscovery) {
        this.configurationManager = configurationManager;
        this.daServerDiscovery = daServerDiscovery;
    }

    @Override
    public void init() {
        try {
            LOG.trace("Initializing DAUA-Service");

            // Selection order: the no-op service when discovery reports a no-op server, the real
            // service only with a valid license, otherwise the demo service; each branch then
            // builds the same read-only UAService.
            if (daServerDiscovery.isNoopServer()) {
                daService = new NOOPDaService();
                this.daService.init(configurationManager.getDaConfig());

                this.uaService = new UAService(
                        configurationManager.getUaConfig(),
                        daService,
                        UAAccessMode.READ_ONLY,
                        this::checkPassword);

                this.uaService.init();

            } else if (configurationManager.getLicenseValidationResult().isValid()) {
                this.daService = IDAService.getInstance();
                this.daService.init(configurationManager.getDaConfig());

                this.uaService = new UAService(
                        configurationManager.getUaConfig(),
                        daService,
                        UAAccessMode.READ_ONLY,
                        this::checkPassword);

                this.uaService.init();
            } else {
                this.daService = DemoDAService.getInstance();
                this.daService.init(configurationManager.getDaConfig());

                this.uaService = new UAService(
                        configurationManager.getUaConfig(),
                        daService,
                        UAAccessMode.READ_ONLY,
                        this::checkPassword);

                this.uaService.init();
            }

            LOG.trace("Initialized DAUA-Service");
        } catch (Exception e) {
            LOG.error("Failed to initialize DAUA-Service", e);
            // Errors are not rethrown; clearing both fields makes a later start fail with
            // IllegalStateException.
            this.uaService = null;
            this.daService = null;
        }
    }

    /**
     * Passed to UAService as the login check; it asks the configuration manager on each call
     * instead of keeping one login config.
     */
    private boolean checkPassword(String passwordGiven) {
        return configurationManager.getLoginConfig().checkPassword(passwordGiven);
    }

    /**
     * Does nothing when init failed; otherwise a null tree, or one with neither branches nor
     * nodes, throws before anything is subscribed or bound.
     */
    public void buildGenericEndpoints() throws DASystemException {
        if (this.daService != null && this.uaService != null) {
            Tree serverStructure = daService.getDaServerTree();
            if (serverStructure == null || (serverStructure.branches().isEmpty() && serverStructure.nodes().isEmpty())) {
                throw new DASystemException("Did retrieve an invalid or empty browse result.");
            }
            // A throw from either call leaves currentStructure at its previous value, since it is
            // assigned only after both succeed.
            this.daService.subscribeTo(serverStructure.getLeafsAsList());
            uaService.bindTree(serverStructure);

            this.currentStructure = serverStructure;
        }
    }


    @Override
    public void start() {
        // Throws only when both are null, as after a failed init or a stop; start failures of
        // either component are logged and not passed to the caller.
        if (this.daService == null && this.uaService == null) {
            throw new IllegalStateException("DAUA-Service not initialized");
        }

        try {
            LOG.trace("Staring DAUA-Service");

            if (this.daService != null && this.uaService != null) {
                this.daService.start();
                this.uaService.start();
            }

            LOG.trace("Started DAUA-Service");
        } catch (Exception e) {
            LOG.error("Failed to start DAUA-Service", e);
        }
    }

    @Override
    public void stop() {
        try {
            LOG.trace("Stopping DAUA-Service");
            // Each component is stopped in its own try, so a failure while stopping DA still lets
            // UA stop; the finally clears both fields in every case.
            try {
                if (this.daService != null) {
                    this.daService.stop();
                }
            } catch (Throwable t) {
                LOG.debug("Error while stopping OPC DA Component", t);
            }

            try {
                if (this.uaService != null) {
                    this.uaService.stop();
                }
            } catch (Throwable t) {
                LOG.debug("Error while stopping OPC UA Component", t);
            }

            LOG.trace("Stopped DAUA-Service");
        } catch (Exception e) {
            LOG.error("Failed to cleanly shut down all services", e);
        } finally {
            this.uaService = null;
            this.daService = null;
        }
    }

    public Map<Identifiers, IntermediateResult> getCurrentValue(List<Identifiers> paths) {
        return daService.queueRead(paths);
    }

    public Map<Identifiers, IntermediateResult> getCurrentValues() {
        // Reads every subscribed endpoint, or returns an empty immutable map when no DA service is
        // held.
        return daService == null ? Map.of() : daService.queueRead(daService.getSubscribedEndPoints());
    }

    public Tree getCurrentStructure() {
        return this.currentStructure;
    }

    public String getCurrentDaServer() {
        // Reads the field once, so a concurrent stop setting it to null cannot strike between the
        // null check and the call.
        IDAService daService = this.daService;
        String currentServer = null;
        if (daService != null) {
            currentServer = daService.getCurrentServerInfo().url();
        }

        // Falls back to the configured server URL when no service is held or the service reports
        // no URL.
        if (currentServer == null) {
            currentServer = this.configurationManager.getDaConfig().serverUrl();
        }

        return currentServer;
    }

    public DAConnectionStatus getDAStatus() {
        if (daService != null) {
            return daService.getStatus();
        } else {
            // Placeholder status: not connected, the server from getCurrentDaServer, and 0 as the
            // third value.
            return new DAConnectionStatus(false, getCurrentDaServer(), 0);
        }
    }

    public DAServerState getDAServerState() {
        if (daService != null) {
            return daService.getState();
        } else {
            return DAServerState.NOT_CONNECTED;
        }
    }

    /**
     * Stops both components at once and returns; a background thread waits about 3 seconds and
     * then ends the JVM with exit status 0, and an interrupt only shortens that wait.
     */
    public void restartWithCurrentConfiguration() {
        // just kills the java process after a short delay

        this.stop();

        Thread t = new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // ignore
            }

            LOG.info("Restarting process to re-initialize DA Connection");
            System.exit(0);
        });
        t.start();
    }

    public List<String> getUaUrls() {
        // Same single read of the field as in getCurrentDaServer, guarding against a concurrent
        // stop.
        UAService currentUaService = this.uaService;
        if (currentUaService != null) {
            return currentUaService.getUaUrls();
        } else {
            return List.of();
        }
    }

    public Optional<UAService.UaSecurity> getUaSecurity() {
        UAService currentUaService = this.uaService;
        if (currentUaService != null) {
            // ofNullable covers a UA service that has no security settings to report.
            return Optional.ofNullable(currentUaService.getUaSecurity());
        } else {
            return Optional.empty();
        }
    }

    public List<String> getAvailableDAServers() {
        if (daServerDiscovery != null) {
            return this.daServerDiscovery.getAvailableServers();
        } else {
            return List.of();
        }
    }

    public DAServerInfo getDAServerInfo() {
        if (daService != null) {
            return this.daService.getCurrentServerInfo();
        } else {
            return DAServerInfo.EMPTY;
        }
    }
}
