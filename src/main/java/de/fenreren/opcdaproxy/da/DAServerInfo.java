package de.fenreren.opcdaproxy.da;

import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;

/**
 * @param url the url to connect
 * @param name the server name
 * @param vendorInfo additional server info
 * @param startTime the server start time
 * @param currentTime the server current time
 * @param lastUpdateTime the server last update time
 * @param softwareVersion the software version
 */
public record DAServerInfo(String url, String name, String vendorInfo, DateTime startTime, DateTime currentTime,
                           DateTime lastUpdateTime, String softwareVersion) {
    /**
     * Placeholder for an unknown server: empty strings and DateTime.NULL_VALUE for every time.
     */
    public static DAServerInfo EMPTY = new DAServerInfo("", "", "", DateTime.NULL_VALUE, DateTime.NULL_VALUE,
            DateTime.NULL_VALUE, "");


    /**
     * Only the url is known; every other field matches EMPTY.
     */
    public DAServerInfo(String url) {
        this(url, "", "", DateTime.NULL_VALUE, DateTime.NULL_VALUE, DateTime.NULL_VALUE, "");
    }
}
