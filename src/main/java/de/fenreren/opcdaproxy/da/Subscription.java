/*
 * Pairs a browsed OPC DA item with the COM handle of its subscription, and forwards the accessors
 * to that item's metadata so callers need not reach into OPCDAItem themselves.
 */
package de.fenreren.opcdaproxy.da;

import de.fenreren.opcdaproxy.mapping.AccessRights;
import de.fenreren.opcdaproxy.mapping.Identifiers;
import de.fenreren.opcdaproxy.mapping.IntermediateValueType;
import de.fenreren.opcdaproxy.mapping.OPCDAItem;

record Subscription(OPCDAItem opcdaItem, ClosableCOM dispatch) {

    AccessRights accessRights() {
        return opcdaItem.accessRights();
    }

    IntermediateValueType canonicalType() {
        return opcdaItem.canonicalType();
    }

    Identifiers identifiers() {
        return opcdaItem.identifier();
    }

    String displayName() {
        return opcdaItem.displayName();
    }
}
