/*
 * Read is allowed for READ_ONLY and READ_WRITE, write for WRITE_ONLY and READ_WRITE.
 */
package de.fenreren.opcdaproxy.mapping;

public enum AccessRights {
    DA_READ_ONLY, DA_WRITE_ONLY, DA_READ_WRITE;

    public boolean canRead() {
        return this == DA_READ_ONLY || this == DA_READ_WRITE;
    }

    public boolean canWrite() {
        return this == DA_READ_WRITE || this == DA_WRITE_ONLY;
    }
}
