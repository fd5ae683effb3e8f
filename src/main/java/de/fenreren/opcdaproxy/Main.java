/*
 * Starts the proxy process: loads configuration, logs the discovered DA servers, starts the HTTP
 * service, then retries building the DA-UA service every 10 seconds until it starts. The HTTP
 * service gets a supplier that yields empty until the service is published, and a shutdown hook
 * stops whatever service is published by then.
 */
package de.fenreren.opcdaproxy;

import de.fenreren.opcdaproxy.config.ConfigurationManager;
import de.fenreren.opcdaproxy.da.DaServerDiscovery;
import de.fenreren.opcdaproxy.http.HTTPService;
import de.fenreren.opcdaproxy.http.controller.LogViewController;
import de.fenreren.opcdaproxy.http.util.AppLogAppender;

import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class Main {
    private static final Logger LOG;

    static {
        // route java.util.logging through SLF4J: remove the default handlers and install the bridge
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();

        // force class initialization
        LogViewController.class.isEnum();
        AppLogAppender.initAppLogAppender();

        LOG = LoggerFactory.getLogger(DAUAService.class);
    }

    private DaServerDiscovery daServerDiscovery;
    /**
     * Volatile because the main thread writes it while the HTTP supplier and the shutdown hook
     * read it on other threads.
     */
    private volatile DAUAService daUaService;

    public static void main(String[] args) {

        new Main().start();
    }

    private Optional<DAUAService> getDaUaService() {
        return Optional.ofNullable(this.daUaService);
    }

    public void start() {
        daServerDiscovery = new DaServerDiscovery();
        ConfigurationManager configurationManager = new ConfigurationManager(Paths.get(""), daServerDiscovery);

        try {
            configurationManager.init();
        } catch (Exception e) {
            LOG.error("Could not initialize configuration", e);
            // A configuration that fails to load ends the process with status 1 before anything
            // else starts.
            System.exit(1);
        }

        LOG.info("DA Wrapper loaded: {}", daServerDiscovery.isAvailable());

        List<String> serverList = this.daServerDiscovery.getAvailableServers();
        if (serverList.isEmpty()) {
            LOG.warn("No OPC DA servers could be found!");
        } else {
            LOG.info("Available Servers ({}):", serverList.size());
            for (String server : serverList) {
                LOG.info("  {}", server);
            }
        }

        // getDaUaService is passed as a method reference, so each call from the HTTP side sees the
        // field's value at that moment.
        HTTPService httpService = new HTTPService(this::getDaUaService, configurationManager, this.daServerDiscovery);
        httpService.init();
        httpService.start();

        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));

        boolean starting = true;
        while (starting) {
            DAUAService dauaServiceInit = null;
            try {
                // Each attempt builds a fresh instance, published only after init, endpoint
                // building and start all succeed; a failed init surfaces here as start's
                // IllegalStateException.
                dauaServiceInit = new DAUAService(configurationManager, daServerDiscovery);
                dauaServiceInit.init();
                dauaServiceInit.buildGenericEndpoints();
                dauaServiceInit.start();

                daUaService = dauaServiceInit;
                starting = false;

            } catch (Exception err) {
                try {
                    if (dauaServiceInit != null) {
                        // The failed instance is stopped to release whatever it started; errors
                        // from that are ignored.
                        dauaServiceInit.stop();
                        dauaServiceInit = null;
                    }
                } catch (Exception e) {
                    // ignore
                }
                LOG.warn("Could not start DA-UA Component, retrying in 10s", err);
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Keeps the main thread alive; an interrupt stops the published service and clears the
        // field, but the loop goes on.
        while (true) {
            try {
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                this.daUaService.stop();
                this.daUaService = null;
            }
        }
    }

    private void shutdown() {
        getDaUaService().ifPresent(d -> d.stop());
    }
}
