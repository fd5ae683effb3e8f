/*
 * Three access modes: read only, write only, or both read and write.
 */
package de.fenreren.opcdaproxy.ua;

public enum UAAccessMode {
    READ_ONLY, WRITE_ONLY, READ_WRITE;
}
