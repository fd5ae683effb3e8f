package de.fenreren.opcdaproxy.mapping;

/**
 * Names one DA item: its DA item ID, the identifier of its UA node and the id its web UI rows are
 * built from.
 */
public record Identifiers(String daItemID, String uaIdentifier, String UUID) {
}
