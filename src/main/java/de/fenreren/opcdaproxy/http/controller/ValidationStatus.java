/*
 * Outcome of checking one configuration form field, kept under the field's key.
 */
package de.fenreren.opcdaproxy.http.controller;

public enum ValidationStatus {
    OK, ERROR, NOT_SET
}
