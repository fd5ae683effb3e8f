/*
 * Loads, creates and saves the proxy's settings in one folder: a main properties file that feeds
 * the DA, UA and HTTP records, a separate secrets file that feeds the login record, and a license
 * file. init must run before the getters return anything but null. It first writes default files
 * where they are missing, then reads both files and the license. Each update method merges the new
 * record's keys into its file and only then swaps the volatile field, so readers see either the
 * old record or the new one without locking.
 */
package de.fenreren.opcdaproxy.config;

import de.fenreren.opcdaproxy.IService;
import de.fenreren.opcdaproxy.da.DaServerDiscovery;
import de.fenreren.opcdaproxy.da.IDAService;
import de.fenreren.opcdaproxy.license.License;
import de.fenreren.opcdaproxy.license.LicenseUtils;
import de.fenreren.opcdaproxy.license.LicenseValidationResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationManager implements IService {
    private static final String CONFIG_FILE_NAME = "opcda-proxy.properties";
    private static final String APP_SECRET_FILE_NAME = "secret.properties";
    private static final String LICENSE_FILE_NAME = "license";

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationManager.class);
    private final Path folder;
    private final DaServerDiscovery daServerDiscovery;
    private final Path secretsFilePath;
    private final Path configFilePath;
    private final Path licenseFilePath;
    /**
     * Volatile because the getters are not synchronized; each field stays null until init assigns
     * it.
     */
    private volatile DAConfig daConfig;
    private volatile UAConfig uaConfig;
    private volatile HTTPConfig httpConfig;
    private volatile LoginConfig loginConfig;
    private volatile License license;
    private volatile LicenseValidationResult licenseValidationResult;

    public ConfigurationManager(Path folder, DaServerDiscovery daServerDiscovery) {
        this.folder = folder;
        this.daServerDiscovery = daServerDiscovery;

        secretsFilePath = this.folder.resolve(APP_SECRET_FILE_NAME).toAbsolutePath();
        configFilePath = this.folder.resolve(CONFIG_FILE_NAME).toAbsolutePath();
        licenseFilePath = this.folder.resolve(LICENSE_FILE_NAME).toAbsolutePath();
    }

    @Override
    public synchronized void start() {
        // no-op
    }

    @Override
    public synchronized void init() throws IOException {
        // This must come first: the reads below open both files with no existence check, so on a
        // fresh folder they would fail with an IOException.
        firstTimeInit();

        try (final InputStream is = Files.newInputStream(folder.resolve(CONFIG_FILE_NAME))) {
            final Properties properties = new Properties();
            properties.load(is);
            daConfig = DAConfig.fromProperties(properties);
            uaConfig = UAConfig.fromProperties(properties);
            httpConfig = HTTPConfig.fromProperties(properties);
        }

        try (final InputStream is = Files.newInputStream(folder.resolve(APP_SECRET_FILE_NAME))) {
            final Properties properties = new Properties();
            properties.load(is);
            loginConfig = LoginConfig.fromProperties(properties);
        }

        // The validation result is computed here and again in updateLicense, then cached for
        // getLicenseValidationResult.
        license = LicenseUtils.getLicense(licenseFilePath);
        licenseValidationResult = license.validate();
    }

    @Override
    public void stop() {

    }

    /**
     * Only files that do not exist yet are created, so existing settings are never overwritten at
     * startup. Every default comes from parsing an empty Properties, which gives each record its
     * built-in values.
     */
    private synchronized void firstTimeInit() throws IOException {
        if (!Files.isRegularFile(secretsFilePath)) {
            LOG.info("Initializing security config at {}", secretsFilePath);
            final LoginConfig newLoginConfig = LoginConfig.fromProperties(new Properties());
            updateConfig(secretsFilePath, newLoginConfig.toProperties());
        }

        if (!Files.isRegularFile(configFilePath)) {
            LOG.info("Initializing configuration at {}", configFilePath);
            DAConfig newDaConfig = DAConfig.fromProperties(new Properties());
            final UAConfig newUaConfig = UAConfig.fromProperties(new Properties());
            final HTTPConfig newHttpConfig = HTTPConfig.fromProperties(new Properties());

            try {
                // Discovery runs only when the DA service reports itself available. The first
                // server found replaces the empty default URL, and the default 5 second reconnect
                // interval is kept. Any exception is logged, and the file is still written with an
                // empty URL.
                if (IDAService.getInstance().isAvailable()) {
                    Optional<String> first = daServerDiscovery.getAvailableServers().stream().findFirst();
                    if (first.isPresent()) {
                        newDaConfig = new DAConfig(first.get(), newDaConfig.reconnectInterval());
                    }
                }
            } catch (Exception e) {
                LOG.warn("Could not enumerate available OPC DA Servers", e);
            }

            // Three successive merges go into one file: the first creates it and the next two add
            // their keys, so it ends up holding the DA, UA and HTTP keys together.
            updateConfig(configFilePath, newDaConfig.toProperties());
            updateConfig(configFilePath, newUaConfig.toProperties());
            updateConfig(configFilePath, newHttpConfig.toProperties());
        }
    }

    /**
     * Keys already in the file survive unless the update carries the same key. For example, a file
     * holding opc.da.* and http.* keys that is updated with UA properties keeps both sets and adds
     * or overwrites the opc.ua.* keys. A missing file starts from an empty set. The method is
     * synchronized so that concurrent updates to one file cannot drop each other's keys.
     */
    private synchronized void updateConfig(Path filePath, Properties propertiesUpdate) throws IOException {
        final Properties mergedProperties = new Properties();
        if (Files.isRegularFile(filePath)) { // the file might not exist
            try (InputStream is = Files.newInputStream(filePath)) {
                mergedProperties.load(is);
            }
        }

        mergedProperties.putAll(propertiesUpdate);

        FileTool.atomicReplaceOutputStream(filePath, os -> mergedProperties.store(os, ""));
    }

    public void updateLoginConfig(LoginConfig config) throws IOException {
        LOG.info("Updating Password");
        updateConfig(secretsFilePath, config.toProperties());
        // The field is set only after the write succeeds, so a failed write leaves the in-memory
        // record unchanged.
        loginConfig = config;
    }

    public void updateUaConfig(UAConfig config) throws IOException {
        LOG.info("Updating UA configuration");
        updateConfig(configFilePath, config.toProperties());
        uaConfig = config;
    }

    public void updateDaConfig(DAConfig config) throws IOException {
        LOG.info("Updating DA configuration to {}", config.serverUrl());
        updateConfig(configFilePath, config.toProperties());
        daConfig = config;
    }

    public void updateHttpConfig(HTTPConfig config) throws IOException {
        updateConfig(configFilePath, config.toProperties());
        httpConfig = config;
    }

    public synchronized void updateLicense(String content) throws IOException {
        try {
            // The content is parsed before it is written, so content that does not parse never
            // replaces the license file. An empty result from readLicense makes get throw, and
            // that exception becomes the wrapping IOException below.
            final License newLicense = LicenseUtils.readLicense(content).get();
            FileTool.atomicReplaceWriteString(folder.resolve(LICENSE_FILE_NAME), content);
            license = newLicense;
            licenseValidationResult = license.validate();
        } catch (IOException e) {
            // IO failures pass through unchanged, and every other exception is reported as invalid
            // content.
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid license content", e);
        }
    }

    public License getLicense() {
        return license;
    }

    public DAConfig getDaConfig() {
        return daConfig;
    }

    public UAConfig getUaConfig() {
        return uaConfig;
    }

    public HTTPConfig getHttpConfig() {
        return httpConfig;
    }

    public LoginConfig getLoginConfig() {
        return loginConfig;
    }

    public LicenseValidationResult getLicenseValidationResult() {
        return licenseValidationResult;
    }
}
