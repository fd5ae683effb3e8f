package de.fenreren.opcdaproxy.da;

/**
 * @param connected whether the DA connection is up
 * @param server    the DA server url
 * @param nodeCount the number of subscribed items
 */
public record DAConnectionStatus(boolean connected, String server, int nodeCount) {
}
