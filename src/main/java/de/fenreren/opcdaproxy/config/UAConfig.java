/*
 * Holds the OPC UA endpoint settings and converts them to and from properties, filling each
 * missing key from DEFAULT.
 */
package de.fenreren.opcdaproxy.config;

import java.util.Properties;
import java.util.UUID;

public record UAConfig(
        String externalHostname,
        String endpointPath,
        String bindAddress,
        int port,
        String browseRoot,
        boolean securityEnabled,
        String applicationUuid,
        String keystorePassword) {

    public static final String S_EXTERNAL_HOST_NAME = "opc.ua.hostname";
    public static final String S_ENDPOINT_PATH = "opc.ua.endpoint.path";
    public static final String S_BIND_PORT = "opc.ua.bind.port";
    public static final String S_BIND_ADDRESS = "opc.ua.bind.address";
    public static final String S_BROWSE_ROOT = "opc.ua.browse.root";
    public static final String S_SECURITY = "opc.ua.security.enable";
    public static final String S_APPLICATION_UUID = "opc.ua.application.uuid";
    public static final String S_KEYSTORE_PASSWORD = "opc.ua.keystore.password";

    /**
     * DEFAULT is built once per class load, so its application UUID is random for each process
     * run. firstTimeInit writes that UUID to the file, so later starts read the same value back
     * instead of drawing a new one.
     */
    public static final UAConfig DEFAULT = new UAConfig(
            "",
            "",
            "0.0.0.0",
            4840,
            "opcda",
            true,
            UUID.randomUUID().toString(),
            "password"
    );

    /**
     * The port and the security flag are parsed. Boolean.parseBoolean treats any value other than
     * a case-insensitive true as false, so a misspelled value turns security off, while a
     * non-numeric port throws.
     */
    public static UAConfig fromProperties(Properties properties) {
        return new UAConfig(
                properties.getProperty(S_EXTERNAL_HOST_NAME, DEFAULT.externalHostname()),
                properties.getProperty(S_ENDPOINT_PATH, DEFAULT.endpointPath()),
                properties.getProperty(S_BIND_ADDRESS, DEFAULT.bindAddress()),
                Integer.parseInt(properties.getProperty(S_BIND_PORT, String.valueOf(DEFAULT.port()))),
                properties.getProperty(S_BROWSE_ROOT, DEFAULT.browseRoot()),
                Boolean.parseBoolean(properties.getProperty(S_SECURITY, Boolean.toString(DEFAULT.securityEnabled()))),
                properties.getProperty(S_APPLICATION_UUID, DEFAULT.applicationUuid()),
                properties.getProperty(S_KEYSTORE_PASSWORD, DEFAULT.keystorePassword())
        );
    }

    /**
     * Every field is written, so one updateConfig merge replaces all eight opc.ua.* keys in the
     * file at once.
     */
    public Properties toProperties() {
        final Properties properties = new Properties();
        properties.setProperty(S_EXTERNAL_HOST_NAME, externalHostname());
        properties.setProperty(S_ENDPOINT_PATH, endpointPath());
        properties.setProperty(S_BIND_ADDRESS, bindAddress());
        properties.setProperty(S_BIND_PORT, String.valueOf(port()));
        properties.setProperty(S_BROWSE_ROOT, browseRoot());
        properties.setProperty(S_SECURITY, Boolean.toString(securityEnabled));
        properties.setProperty(S_APPLICATION_UUID, applicationUuid);
        properties.setProperty(S_KEYSTORE_PASSWORD, keystorePassword);
        return properties;
    }
}
