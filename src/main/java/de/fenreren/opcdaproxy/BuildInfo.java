/*
 * Reads the git.properties resource once, at class initialization, and derives fixed version,
 * build-time and build-number values that the static getters return unchanged. When the resource
 * is absent or unreadable, the properties stay empty and each derived value falls back to its
 * defaults, so the class still initializes.
 */
package de.fenreren.opcdaproxy;

import java.io.InputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildInfo {
    private static final Logger LOG = LoggerFactory.getLogger(BuildInfo.class);

    private static final Properties properties;
    private static final String BUILD_INFO_SHORT;
    private static final String BUILD_INFO_LONG;

    private static final String BUILD_VERSION;
    private static final ZonedDateTime BUILD_TIME;
    private static final String BUILD_NUMBER;

    /**
     * Declared before the static block because static initializers run in textual order, and the
     * block needs it to format and parse the build time.
     */
    private static final DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    static {
        properties = new Properties();
        // A missing resource yields a null stream, which makes load throw; the catch below then
        // leaves the properties empty.
        try (InputStream stream = BuildInfo.class.getResourceAsStream("/git.properties")) {
            properties.load(stream);
        } catch (Exception e) {
            LOG.warn("Could not load BuildInfo from application resources.");
        }

        // With no properties this yields "UNKNOWN_VERSION No CI Build ???? clean " with a trailing
        // space; a dirty tree puts " modified" in place of the clean marker and build time.
        BUILD_INFO_SHORT = properties.getProperty("git.build.version", "UNKNOWN_VERSION") + " " +
                properties.getProperty("git.build.number.unique", "No CI Build") + " " +
                properties.getProperty("git.commit.id.abbrev", "????") + (Boolean.parseBoolean(properties.getProperty("git.dirty", "false")) ? " modified" : " clean " + properties.getProperty("git.build.time", ""));

        BUILD_VERSION = properties.getProperty("git.build.version", "UNKNOWN_VERSION");
        BUILD_INFO_LONG = "Version: " + BUILD_INFO_SHORT + ", Commit Time: " + properties.getProperty("git.commit.time", "UNKNOWN") + ", Build Time: " + properties.getProperty("git.build.time", "UNKNOWN") + ", Branch: " + properties.getProperty("git.branch", "UNKNOWN") + ", Commit: " + properties.getProperty("git.commit.id.full", "UNKNOWN") + ", BuildNo.: " + properties.getProperty("git.build.number.unique", "UNKNOWN");
        // Without git.build.time the current time is formatted and parsed back, giving now
        // truncated to seconds; a present value must match DTF, or parsing throws during class
        // initialization.
        BUILD_TIME = ZonedDateTime.parse(properties.getProperty("git.build.time", ZonedDateTime.now().format(DTF)), DTF);
        BUILD_NUMBER = properties.getProperty("git.build.version") + " " + properties.getProperty("git.commit.id.abbrev");
    }

    public static String getBuildInfoShort() {
        return BUILD_INFO_SHORT;
    }

    public static String getBuildInfoLong() {
        return BUILD_INFO_LONG;
    }

    public static ZonedDateTime getBuildTime() {
        return BUILD_TIME;
    }

    public static String getBuildNumber() {
        return BUILD_NUMBER;
    }

    public static String getVersion() {
        return BUILD_VERSION;
    }
}
