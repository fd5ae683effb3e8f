package de.fenreren.opcdaproxy.config;

import java.util.Properties;

public record HTTPConfig(String bindAddress, int bindPort) {
    public static final String S_BIND_ADDRESS = "http.bind.address";
    public static final String S_PORT = "http.bind.port";

    public static final HTTPConfig DEFAULT = new HTTPConfig("127.0.0.1", 41211);

    /**
     * The port goes through Integer.parseInt, so a non-numeric value throws NumberFormatException
     * instead of falling back to the default.
     */
    public static HTTPConfig fromProperties(Properties properties) {
        return new HTTPConfig(
                properties.getProperty(S_BIND_ADDRESS, DEFAULT.bindAddress()),
                Integer.parseInt(properties.getProperty(S_PORT, String.valueOf(DEFAULT.bindPort())))
        );
    }

    public Properties toProperties() {
        final Properties properties = new Properties();
        properties.setProperty(S_BIND_ADDRESS, bindAddress());
        properties.setProperty(S_PORT, String.valueOf(bindPort()));
        return properties;
    }
}
