/*
 * Checks that the first init in an empty folder writes both property files, with default HTTP
 * settings, UA port 4840, login password "private" and no valid licence. It also checks that a
 * second manager on the same folder reads back equal DA, UA, HTTP and login settings.
 */
package de.fenreren.opcdaproxy.config;

import de.fenreren.opcdaproxy.da.DaServerDiscovery;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ConfigurationManagerTest {
    @TempDir
    Path folder;

    @Test
    void firstRunWritesDefaultsThatTheNextRunReadsBack() throws Exception {
        ConfigurationManager first = new ConfigurationManager(folder, new DaServerDiscovery());
        first.init();
        assertTrue(Files.isRegularFile(folder.resolve("opcda-proxy.properties")));
        assertTrue(Files.isRegularFile(folder.resolve("secret.properties")));
        assertEquals(HTTPConfig.DEFAULT, first.getHttpConfig());
        assertEquals(4840, first.getUaConfig().port());
        assertTrue(first.getLoginConfig().checkPassword("private"));
        assertFalse(first.getLicenseValidationResult().isValid());

        // A new instance carries no in-memory state, so equal settings show that they were read
        // back from the files.
        ConfigurationManager second = new ConfigurationManager(folder, new DaServerDiscovery());
        second.init();
        assertEquals(first.getDaConfig(), second.getDaConfig());
        assertEquals(first.getUaConfig(), second.getUaConfig());
        assertEquals(first.getHttpConfig(), second.getHttpConfig());
        assertEquals(first.getLoginConfig(), second.getLoginConfig());
    }
}
