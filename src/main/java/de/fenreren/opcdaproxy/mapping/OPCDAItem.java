package de.fenreren.opcdaproxy.mapping;

/**
 * getLeafsAsMap keys items by identifier, so identifiers must be unique within a tree.
 */
public record OPCDAItem(String displayName,
                        Identifiers identifier,
                        IntermediateValueType canonicalType,
                        boolean isArray,
                        AccessRights accessRights) {
}
