/*
 * Renders the help tab as a BasePage whose main area is an iframe. The iframe loads the static
 * documentation start page at full width and scrolls on its own.
 */
package de.fenreren.opcdaproxy.http.pages;

import de.fenreren.opcdaproxy.da.DAConnectionStatus;
import de.fenreren.opcdaproxy.da.DAServerState;
import de.fenreren.opcdaproxy.http.I18N;
import de.fenreren.opcdaproxy.license.LicenseValidationResult;

import j2html.tags.DomContent;

import static j2html.TagCreator.*;

public class HelpPage extends BasePage {
    /**
     * Takes a license result already computed by the caller, whereas ConfigurationPage validates
     * the license itself.
     */
    public HelpPage(I18N i18N, LicenseValidationResult licenseValidationResult, DAConnectionStatus status, DAServerState state) {
        super(i18N, licenseValidationResult, ViewTab.HELP, status, state);
    }

    @Override
    protected DomContent mainContainer() {
        return each(iframe()
                .withSrc("/static/docs/Start.html")
                .withClasses("w-100 overflow-scroll d-flex flex-fill")
        );
    }

    @Override
    protected String titleText() {
        return i18N.format("webui.help.title");
    }
}
