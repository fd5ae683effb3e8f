package de.fenreren.opcdaproxy.http.pages;

/**
 * ENUM used for page generation
 */
public enum ViewTab {
    /**
     * Each constant names one tab that page generation can select.
     */
    OVERVIEW, CONFIG, LOGS, OPCUA, HELP
}
