/*
 * Bundles the DA, UA and HTTP records and a license into one immutable value that is built from a
 * single Properties.
 */
package de.fenreren.opcdaproxy.config;

import de.fenreren.opcdaproxy.license.License;

import java.util.Properties;

public record DAUAConfig(DAConfig daConfig, UAConfig uaConfig, HTTPConfig httpConfig, License license) {
    public static final String S_LICENSE = "config.license";

    static DAUAConfig fromProperties(License license, Properties properties) {
        return new DAUAConfig(
                DAConfig.fromProperties(properties),
                UAConfig.fromProperties(properties),
                HTTPConfig.fromProperties(properties),
                license
        );
    }

    public DAUAConfig changeDaConfig(DAConfig newDaConfig) {
        return new DAUAConfig(newDaConfig, uaConfig(), httpConfig(), license);
    }

    /**
     * Only the three config parts are written, and the license is left out. Their key prefixes
     * differ, so the three putAll calls never overwrite each other's entries.
     */
    Properties toProperties() {
        final Properties properties = new Properties();
        properties.putAll(daConfig.toProperties());
        properties.putAll(uaConfig.toProperties());
        properties.putAll(httpConfig.toProperties());
        return properties;
    }
}
