/*
 * Holds fixed build metadata for the library as string constants and returns them through static
 * getters; getLongVersion gives version, commit and timestamp in one string.
 */
package com.fizzed.jne;

public final class Version {

    static private final String COMMIT = "1050dc11";
    static private final String TIMESTAMP = "2023-01-04T18:24:54.348Z";
    static private final String VERSION = "3.2.0";
    static private final String NAME = "jne";
    static private final String VENDOR = "com.fizzed";
    static private final String LONG_VERSION = "3.2.0 (commit 1050dc11 @ 2023-01-04T18:24:54.348Z)";

    static public String getCommit() {
        return COMMIT;
    }

    /**
     * Returns a literal equal to VENDOR rather than the field, as getName and getLongVersion do,
     * so field and literal must change together.
     */
    static public String getVendor() {
        return "com.fizzed";
    }

    static public String getTimestamp() {
        return TIMESTAMP;
    }

    static public String getName() {
        return "jne";
    }

    static public String getVersion() {
        return VERSION;
    }

    static public String getLongVersion() {
        return "3.2.0 (commit 1050dc11 @ 2023-01-04T18:24:54.348Z)";
    }

}
