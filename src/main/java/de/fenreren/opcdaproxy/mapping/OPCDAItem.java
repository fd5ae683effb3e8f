package de.fenreren.opcdaproxy.mapping;

/**
 * getLeafsAsMap keys items by identifier, so identifiers must be unique within a tree.
 */
public record OPCDAItem(String displayName,
                        Identifiers identifier,
                        IntermediateValueType canonicalType,
                        boolean isArray,
                        AccessRights accessRights) {

    /**
     * Whether a read value has this item's canonical type and array flag.
     */
    public boolean typeMatches(IntermediateValue value) {
        return value.type() == canonicalType && value.isArray() == isArray;
    }
}
