/*
 * Lists OPC DA servers through a dedicated client without connecting to any. When NOOPDA is true
 * or the OS is Linux, no client is created and a one-entry list is returned. Otherwise the last
 * non-empty sorted list is cached and served whenever the client is unavailable or listing fails.
 * close releases the client if one exists.
 */
package de.fenreren.opcdaproxy.da;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does not do write operations.
 */
public class DaServerDiscovery implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(DaServerDiscovery.class);
    private final OPCDAClient metadataclient;
    private final boolean isNoop;
    private volatile List<String> cachedServerList = List.of();


    public DaServerDiscovery() {
        OPCDAClient client = null;
        // parseBoolean is true only for "true" in any case, and an unset variable counts as false.
        if (Boolean.parseBoolean(System.getenv("NOOPDA")) || System.getProperty("os.name").equalsIgnoreCase("linux")  ) {
            this.isNoop = true;
        } else {
            isNoop = false;
            try {
                client = new OPCDAClient();
            } catch (Exception e) {
                LOG.error("Could not initialize DA Server Discovery Client", e);
            }
        }
        // Null in noop mode or after a failed construction; isAvailable then returns false.
        this.metadataclient = client;
    }

    public boolean isAvailable() {
        return metadataclient != null && this.metadataclient.isAvailable();
    }

    public List<String> getAvailableServers() {
        if (isNoop) { return List.of("NOOP"); }
        if (!isAvailable()) {
            return cachedServerList;
        }

        try {
            List<String> freshList = this.metadataclient.listAvailableServers().stream().sorted().toList();
            // An empty result is still returned but does not replace the cache.
            if (!freshList.isEmpty()) {
                this.cachedServerList = List.copyOf(freshList);
            }
            return freshList;
        } catch (Exception e) {
            LOG.error("Could not list available DA Servers", e);
            return cachedServerList;
        }
    }

    public boolean isNoopServer() {
        return isNoop;
    }

    @Override
    public void close() throws IOException {
        if (metadataclient != null) {
            this.metadataclient.close();
        }
    }
}
