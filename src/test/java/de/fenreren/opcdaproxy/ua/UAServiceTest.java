/*
 * Two tests of the UA side. The first creates a PKCS12 keystore through ServerCertificateLoader
 * with a configured password. It shows the file opens with that password but not another, and that
 * a second loader on the same file yields the same public key. The second starts a UAService on a
 * free port over the NOOP DA service's tree, replaces the tree while running, and browses it with
 * a client to find the new folder and item under the same root.
 */
package de.fenreren.opcdaproxy.ua;

import de.fenreren.opcdaproxy.DAUAServiceTest;
import de.fenreren.opcdaproxy.config.UAConfig;
import de.fenreren.opcdaproxy.da.NOOPDaService;
import de.fenreren.opcdaproxy.mapping.AccessRights;
import de.fenreren.opcdaproxy.mapping.Identifiers;
import de.fenreren.opcdaproxy.mapping.IntermediateValueType;
import de.fenreren.opcdaproxy.mapping.OPCDAItem;
import de.fenreren.opcdaproxy.mapping.Tree;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Period;
import java.util.List;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class UAServiceTest {
    @TempDir
    Path folder;

    @Test
    void keystoreIsLockedWithTheConfiguredPassword() throws Exception {
        Path keystore = folder.resolve("keystore.p12");
        ServerCertificateLoader created = new ServerCertificateLoader("urn:test", "test", "test", List.of("localhost"), keystore, "configured");
        try (InputStream in = Files.newInputStream(keystore)) {
            // Each load gets its own stream because loading consumes it.
            KeyStore.getInstance("PKCS12").load(in, "configured".toCharArray());
        }
        try (InputStream in = Files.newInputStream(keystore)) {
            // KeyStore.load reports a wrong password as IOException.
            assertThrows(IOException.class, () -> KeyStore.getInstance("PKCS12").load(in, "password".toCharArray()));
        }
        ServerCertificateLoader reopened = new ServerCertificateLoader("urn:test", "test", "test", List.of("localhost"), keystore, "configured");
        // Matching public keys show that the second loader read the stored pair instead of
        // creating a new one.
        assertEquals(created.getKeyPair().getPublic(), reopened.getKeyPair().getPublic());
    }

    @Test
    void replacedTreeHangsUnderTheSameRootWithoutTheOldItems() throws Exception {
        UAConfig d = UAConfig.DEFAULT;
        // Every field is copied from DEFAULT except the port, taken free, and the boolean, set to
        // false.
        UAConfig config = new UAConfig(d.externalHostname(), d.endpointPath(), d.bindAddress(), DAUAServiceTest.freePort(),
                d.browseRoot(), false, d.applicationUuid(), d.keystorePassword());
        NOOPDaService daService = new NOOPDaService();
        // Read-only access, and a password check that rejects every password.
        UAService uaService = new UAService(config, daService, UAAccessMode.READ_ONLY, password -> false);
        uaService.init();
        uaService.bindTree(daService.getDaServerTree());
        uaService.start();
        OpcUaClient client = null;
        try {
            OPCDAItem test4 = new OPCDAItem("test4", new Identifiers("b.test4", "b.test4", "b.test4"),
                    IntermediateValueType.STRING, false, AccessRights.DA_READ_ONLY);
            // The new tree has an unnamed root with one child folder "b" that holds only test4,
            // and no items at root level.
            uaService.uaNamespace.replaceTree(new Tree("", "", List.of(new Tree("b", "", List.of(), List.of(test4))), List.of()));

            client = DAUAServiceTest.connect(uaService.getUaUrls(), SecurityPolicy.None, null, Period.ofYears(1));
            // The service root named NOOP must hold only DA and ServerStatus. Below DA only "b"
            // may remain, and below "b" only test4, so none of the earlier NOOP items survive.
            NodeId root = DAUAServiceTest.child(client, org.eclipse.milo.opcua.stack.core.Identifiers.ObjectsFolder, "NOOP");
            assertEquals(List.of("DA", "ServerStatus"), names(client, root));
            NodeId da = DAUAServiceTest.child(client, root, "DA");
            assertEquals(List.of("b"), names(client, da));
            assertEquals(List.of("test4"), names(client, DAUAServiceTest.child(client, da, "b")));
        } finally {
            if (client != null) {
                client.disconnect().get();
            }
            uaService.stop();
        }
    }

    /**
     * Sorted so that comparisons do not depend on the order the server returns references.
     */
    private static List<String> names(OpcUaClient client, NodeId nodeId) throws Exception {
        return client.getAddressSpace().browse(nodeId).stream().map(r -> r.getBrowseName().getName()).sorted().toList();
    }
}
