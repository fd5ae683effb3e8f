/*
 * Serves the configuration page and handles its DA server, UA endpoint, licence upload and
 * password forms. Each POST first checks its input. Valid input is saved through
 * ConfigurationManager. The POST then records OK or ERROR under a field key and renders the whole
 * page again from freshly read configuration, with those marks and any echoed inputs. Saving DA or
 * UA settings also restarts the DA-UA service when one is running.
 */
package de.fenreren.opcdaproxy.http.controller;

import de.fenreren.opcdaproxy.DAUAService;
import de.fenreren.opcdaproxy.config.ConfigurationManager;
import de.fenreren.opcdaproxy.config.DAConfig;
import de.fenreren.opcdaproxy.config.DAUAConfig;
import de.fenreren.opcdaproxy.config.LoginConfig;
import de.fenreren.opcdaproxy.config.UAConfig;
import de.fenreren.opcdaproxy.da.DaServerDiscovery;
import de.fenreren.opcdaproxy.http.HTTPService;
import de.fenreren.opcdaproxy.http.I18N;
import de.fenreren.opcdaproxy.http.pages.ConfigurationPage;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration page and its four forms; each answers the page with its validation states.
 */
@Path("/configuration")
@Produces(MediaType.TEXT_HTML)
public class ConfigurationController {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationController.class);
    private static final Pattern IPV4 = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    /**
     * At most 253 characters in total, made of dot-separated labels of 1 to 63 letters, digits or
     * inner hyphens: "plant-01.local" matches, while "-plant" and "a..b" do not.
     */
    private static final Pattern HOSTNAME = Pattern.compile("^(?=.{1,253}$)[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$");

    private final I18N i18N;
    private final ConfigurationManager configurationManager;
    private final DaServerDiscovery daServerDiscovery;
    /**
     * Only a service that is actually running, used for restarts.
     */
    private final Supplier<Optional<DAUAService>> runningDaUaService;
    private final Supplier<DAUAService> daUaService;

    public ConfigurationController(I18N i18N, ConfigurationManager configurationManager, DaServerDiscovery daServerDiscovery,
                                   Supplier<Optional<DAUAService>> runningDaUaService, Supplier<DAUAService> daUaService) {
        this.i18N = i18N;
        this.configurationManager = configurationManager;
        this.daServerDiscovery = daServerDiscovery;
        this.runningDaUaService = runningDaUaService;
        this.daUaService = daUaService;
    }

    /**
     * configuration() passes null for both maps when no form was posted. DAUAConfig is built anew
     * on each call, so the page shows what was just saved.
     */
    private String page(HashMap<String, ValidationStatus> validStates, HashMap<String, String> inputValues) {
        DAUAService service = daUaService.get();
        DAUAConfig config = new DAUAConfig(configurationManager.getDaConfig(), configurationManager.getUaConfig(),
                configurationManager.getHttpConfig(), configurationManager.getLicense());
        return HTTPService.html(new ConfigurationPage(i18N, config, service.getDAStatus(), service.getDAServerState(),
                daServerDiscovery.getAvailableServers(), validStates, inputValues));
    }

    /**
     * A running DA-UA service picks up the new DA or UA settings only through a restart.
     */
    private void restart() {
        // When no service is running the Optional is empty and nothing restarts.
        runningDaUaService.get().ifPresent(DAUAService::restartWithCurrentConfiguration);
    }

    @GET
    public String configuration() {
        return page(null, null);
    }

    @POST
    @Path("da")
    public String saveDa(@FormParam(DAConfig.S_SERVER_URL) String serverUrl) throws IOException {
        HashMap<String, ValidationStatus> states = new HashMap<>();
        // Only a URL that discovery lists at this moment is accepted, so free text typed into the
        // form is refused.
        if (!daServerDiscovery.getAvailableServers().contains(serverUrl)) {
            states.put(DAConfig.S_SERVER_URL, ValidationStatus.ERROR);
        } else {
            // Only the URL changes; the stored reconnect interval is kept.
            configurationManager.updateDaConfig(new DAConfig(serverUrl, configurationManager.getDaConfig().reconnectInterval()));
            states.put(DAConfig.S_SERVER_URL, ValidationStatus.OK);
            // The restart comes after the save so that the service reads the new URL.
            restart();
        }
        return page(states, new HashMap<>());
    }

    @POST
    @Path("ua")
    public String saveUa(@FormParam(UAConfig.S_EXTERNAL_HOST_NAME) String hostname, @FormParam(UAConfig.S_SECURITY) String security) throws IOException {
        HashMap<String, ValidationStatus> states = new HashMap<>();
        HashMap<String, String> inputs = new HashMap<>();
        inputs.put(UAConfig.S_EXTERNAL_HOST_NAME, hostname);
        // parseBoolean gives true only for "true" in any letter case, so null or any other text is
        // echoed and saved as false.
        inputs.put(UAConfig.S_SECURITY, String.valueOf(Boolean.parseBoolean(security)));
        // A missing field counts as empty, and surrounding spaces are trimmed: " host " is stored
        // as "host".
        String host = Objects.requireNonNullElse(hostname, "").trim();
        // all digits and dots must be an IPv4 address, anything else a host name
        boolean validHost = host.isEmpty() || (host.matches("[0-9.]+") ? IPV4 : HOSTNAME).matcher(host).matches();
        if (!validHost) {
            states.put(UAConfig.S_EXTERNAL_HOST_NAME, ValidationStatus.ERROR);
        } else {
            UAConfig ua = configurationManager.getUaConfig();
            // Every other UA setting is copied unchanged; only the host and the security flag are
            // replaced.
            configurationManager.updateUaConfig(new UAConfig(host, ua.endpointPath(), ua.bindAddress(), ua.port(), ua.browseRoot(),
                    Boolean.parseBoolean(security), ua.applicationUuid(), ua.keystorePassword()));
            states.put(UAConfig.S_EXTERNAL_HOST_NAME, ValidationStatus.OK);
            restart();
        }
        return page(states, inputs);
    }

    @POST
    @Path("license")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public String saveLicense(@FormDataParam(DAUAConfig.S_LICENSE) InputStream file) throws IOException {
        HashMap<String, ValidationStatus> states = new HashMap<>();
        // The whole upload is read as UTF-8 text, and a missing file part (null) counts as empty.
        String content = file == null ? "" : new String(file.readAllBytes(), StandardCharsets.UTF_8);
        if (content.isEmpty()) {
            // Distinct keys keep an empty upload (loadLicense) apart from a failed save
            // (saveLicense).
            states.put("loadLicense", ValidationStatus.ERROR);
        } else {
            try {
                configurationManager.updateLicense(content);
                states.put("saveLicense", ValidationStatus.OK);
            } catch (IOException e) {
                LOG.warn("Could not save the licence", e);
                states.put("saveLicense", ValidationStatus.ERROR);
            }
        }
        return page(states, new HashMap<>());
    }

    @POST
    @Path("password")
    public String changePassword(@FormParam(LoginConfig.PASSWORD) String current, @FormParam(LoginConfig.NEW_PASSWORD) String newPassword,
                                 @FormParam(LoginConfig.CONFIRM_PASSWORD) String confirmPassword) throws IOException {
        HashMap<String, ValidationStatus> states = new HashMap<>();
        LoginConfig loginConfig = configurationManager.getLoginConfig();
        // The current password is checked first, and a wrong one stops before the new passwords
        // are compared.
        if (current == null || !loginConfig.checkPassword(current)) {
            states.put("current", ValidationStatus.ERROR);
        } else if (newPassword == null || !newPassword.equals(confirmPassword)) {
            states.put("confirm", ValidationStatus.ERROR);
        } else {
            configurationManager.updateLoginConfig(loginConfig.withChangedPassword(newPassword));
            states.put("current", ValidationStatus.OK);
            // pwChanged is set only here, on success.
            states.put("pwChanged", ValidationStatus.OK);
        }
        return page(states, new HashMap<>());
    }
}
