/*
 * Holds the DA server URL and reconnect interval and converts them to and from properties, using
 * an empty URL and 5 seconds for missing keys.
 */
package de.fenreren.opcdaproxy.config;

import java.time.Duration;
import java.util.Properties;

public record DAConfig(String serverUrl, Duration reconnectInterval) {
    public static final String S_RECONNECT_INTERVAL = "opc.da.reconnect.sec";
    public static final String S_SERVER_URL = "opc.da.server.url";

    public static final DAConfig DEFAULT = new DAConfig("", Duration.ofSeconds(5));

    public static DAConfig fromProperties(Properties properties) {
        // The interval is kept as whole seconds: opc.da.reconnect.sec=10 gives a 10 second
        // Duration, and toProperties writes 10 back.
        return new DAConfig(
                properties.getProperty(S_SERVER_URL, DEFAULT.serverUrl()),
                Duration.ofSeconds(Long.parseLong(properties.getProperty(S_RECONNECT_INTERVAL, String.valueOf(DEFAULT.reconnectInterval().getSeconds()))))
        );
    }

    public Properties toProperties() {
        final Properties properties = new Properties();
        properties.setProperty(S_SERVER_URL, serverUrl);
        properties.setProperty(S_RECONNECT_INTERVAL, String.valueOf(reconnectInterval.toSeconds()));
        return properties;
    }
}
