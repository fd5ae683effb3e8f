/*
 * Integration tests that start a real DA-UA service on a configuration in a temporary folder and
 * connect Eclipse Milo OPC UA clients to check what the UA side serves. startService puts a free
 * port and the security flag into the UA configuration, then runs init, buildGenericEndpoints and
 * start in that order. connect creates a client with a fresh self-signed certificate, picks the
 * loopback endpoint for the requested security policy and logs in anonymously or as user opcda.
 * Each test stops the service in a finally block, so the port is released even when an assertion
 * fails.
 */
package de.fenreren.opcdaproxy;

import de.fenreren.opcdaproxy.config.ConfigurationManager;
import de.fenreren.opcdaproxy.config.UAConfig;
import de.fenreren.opcdaproxy.da.DaServerDiscovery;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Period;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.stack.client.security.ClientCertificateValidator;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class DAUAServiceTest {
    @TempDir
    Path folder;

    /**
     * A fresh ConfigurationManager on the test's temporary folder, whose init writes default
     * settings there.
     */
    private DAUAService startService(boolean security) throws Exception {
        DaServerDiscovery discovery = new DaServerDiscovery();
        ConfigurationManager configurationManager = new ConfigurationManager(folder, discovery);
        configurationManager.init();
        return startService(configurationManager, discovery, security);
    }

    /**
     * Starts the DA-UA service on NOOPDaService the way Main does, on a free port.
     */
    public static DAUAService startService(ConfigurationManager configurationManager, DaServerDiscovery discovery, boolean security) throws Exception {
        UAConfig ua = configurationManager.getUaConfig();
        // Only the port and the security flag change; all other UA settings are copied.
        configurationManager.updateUaConfig(new UAConfig(ua.externalHostname(), ua.endpointPath(), ua.bindAddress(), freePort(),
                ua.browseRoot(), security, ua.applicationUuid(), ua.keystorePassword()));

        DAUAService service = new DAUAService(configurationManager, discovery);
        service.init();
        service.buildGenericEndpoints();
        service.start();
        return service;
    }

    public static int freePort() throws Exception {
        // Port 0 lets the operating system pick a free port, and the socket closes on return so
        // that the service can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Connects with a new client certificate valid for the given period from today.
     */
    public static OpcUaClient connect(List<String> urls, SecurityPolicy policy, String password, Period validity) throws Exception {
        // Takes the first loopback URL ending in a slash and throws NoSuchElementException when
        // none is listed.
        String url = urls.stream().filter(u -> u.contains("//127.0.0.1:") && u.endsWith("/")).findFirst().orElseThrow();
        KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
        // The validity period starts today, so Period.ofDays(-1) gives a certificate whose end
        // lies before its start.
        X509Certificate certificate = new SelfSignedCertificateBuilder(keyPair).setApplicationUri("urn:test:client").setValidityPeriod(validity).build();
        OpcUaClient client = OpcUaClient.create(url,
                endpoints -> endpoints.stream().filter(e -> e.getSecurityPolicyUri().equals(policy.getUri()))
                        .findFirst().map(e -> EndpointUtil.updateUrl(e, "127.0.0.1")),
                config -> config.setApplicationUri("urn:test:client").setKeyPair(keyPair).setCertificate(certificate)
                        .setCertificateValidator(new ClientCertificateValidator.InsecureValidator())
                        .setIdentityProvider(password == null ? new AnonymousProvider() : new UsernameProvider("opcda", password)).build());
        // Blocks until the session is up. A refused connection comes out as an ExecutionException,
        // which the security test expects.
        client.connect().get();
        return client;
    }

    public static NodeId child(OpcUaClient client, NodeId parent, String name) throws Exception {
        // Browses the direct references of parent, takes the first one with the given browse name
        // (throwing if there is none) and converts its expanded id through the namespace table.
        return client.getAddressSpace().browse(parent).stream()
                .filter(r -> r.getBrowseName().getName().equals(name)).findFirst().orElseThrow()
                .getNodeId().toNodeId(client.getNamespaceTable()).orElseThrow();
    }

    @Test
    void servesTheNoopTreeReadOnly() throws Exception {
        DAUAService service = startService(false);
        OpcUaClient client = connect(service.getUaUrls(), SecurityPolicy.None, null, Period.ofYears(1));
        try {
            // Walks NOOP/DA down to test1, test2 and b/test3 under the Objects folder; child
            // throws if any node is missing.
            NodeId root = child(client, Identifiers.ObjectsFolder, "NOOP");
            NodeId da = child(client, root, "DA");
            NodeId test1 = child(client, da, "test1");
            NodeId test2 = child(client, da, "test2");
            NodeId test3 = child(client, child(client, da, "b"), "test3");

            DataValue value1 = client.readValue(0, TimestampsToReturn.Both, test1).get();
            assertTrue(value1.getStatusCode().isGood());
            assertInstanceOf(Long.class, value1.getValue().getValue());
            assertEquals(StatusCodes.Uncertain_EngineeringUnitsExceeded,
                    client.readValue(0, TimestampsToReturn.Both, test2).get().getStatusCode().getValue());
            assertTrue(client.readValue(0, TimestampsToReturn.Both, test3).get().getStatusCode().isGood());

            NodeId serverUrl = child(client, child(client, root, "ServerStatus"), "ServerUrl");
            // A fresh configuration is expected to report NOOP as its DA server URL.
            assertEquals("NOOP", client.readValue(0, TimestampsToReturn.Both, serverUrl).get().getValue().getValue());

            // Any write must be refused with Bad_WriteNotSupported, whatever the value's type.
            StatusCode written = client.writeValue(test1, DataValue.valueOnly(new Variant(true))).get();
            assertEquals(StatusCodes.Bad_WriteNotSupported, written.getValue());
        } finally {
            client.disconnect().get();
            service.stop();
        }
    }

    @Test
    void securedEndpointChecksThePasswordAndTheClientCertificate() throws Exception {
        DAUAService service = startService(true);
        try {
            // "private" is the password a fresh configuration accepts, as ConfigurationManagerTest
            // checks.
            OpcUaClient client = connect(service.getUaUrls(), SecurityPolicy.Basic256Sha256, "private", Period.ofYears(1));
            client.disconnect().get();
            // The correct certificate with a wrong password must fail.
            assertThrows(ExecutionException.class, () -> connect(service.getUaUrls(), SecurityPolicy.Basic256Sha256, "wrong", Period.ofYears(1)));
            // The right password with a certificate whose validity has already ended must also
            // fail, so the server checks the dates of client certificates.
            assertThrows(ExecutionException.class, () -> connect(service.getUaUrls(), SecurityPolicy.Basic256Sha256, "private", Period.ofDays(-1)));
        } finally {
            service.stop();
        }
    }
}
