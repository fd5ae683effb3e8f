/*
 * Checked exception the DA services throw, wrapping client timeouts, interrupts and execution
 * failures as its cause.
 */
package de.fenreren.opcdaproxy.da;

public class DASystemException extends Exception {
    public DASystemException(Exception e) {
        super(e);
    }

    public DASystemException(String message) {
        super(message);
    }

    public DASystemException(String msg, Exception e) {
        super(msg, e);
    }
}
