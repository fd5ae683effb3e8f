/*
 * Serves the configuration tab as a BasePage whose main area shows the ConfigurationDialog cards
 * directly rather than inside the modal. Its title uses the same i18n key as the dialog header.
 * The license is validated when the page is built, and the result goes to BasePage with the DA
 * connection status and server state.
 */
package de.fenreren.opcdaproxy.http.pages;

import de.fenreren.opcdaproxy.config.DAUAConfig;
import de.fenreren.opcdaproxy.da.DAConnectionStatus;
import de.fenreren.opcdaproxy.da.DAServerState;
import de.fenreren.opcdaproxy.http.I18N;
import de.fenreren.opcdaproxy.http.controller.ValidationStatus;

import j2html.tags.DomContent;

import java.util.HashMap;
import java.util.List;

import static j2html.TagCreator.*;

public class ConfigurationPage extends BasePage {
    private final ConfigurationDialog configurationDialog;

    public ConfigurationPage(I18N i18N, DAUAConfig config, DAConnectionStatus status, DAServerState state, List<String> servers) {
        super(i18N, config.license().validate(), ViewTab.CONFIG, status, state);
        this.configurationDialog = new ConfigurationDialog(i18N, config, servers);
    }

    /**
     * Used to answer a form post, so the page carries the field states and submitted values the
     * cards render.
     */
    public ConfigurationPage(I18N i18N, DAUAConfig config, DAConnectionStatus status, DAServerState state, List<String> servers, HashMap<String, ValidationStatus> validStates, HashMap<String, String> inputValues) {
        super(i18N, config.license().validate(), ViewTab.CONFIG, status, state);
        this.configurationDialog = new ConfigurationDialog(i18N, config, servers, validStates, inputValues);
    }

    @Override
    protected DomContent mainContainer() {
        return div(
                attrs(".row"),
                div(configurationDialog.Form())
        );
    }

    @Override
    protected String titleText() {
        return i18N.format("webui.config.title");
    }
}
