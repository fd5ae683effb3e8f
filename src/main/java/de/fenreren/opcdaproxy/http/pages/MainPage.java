/*
 * Renders the overview page, whose main content is the overview table built from the mapping tree,
 * the current values and the DA server info.
 */
package de.fenreren.opcdaproxy.http.pages;

import de.fenreren.opcdaproxy.da.DAConnectionStatus;
import de.fenreren.opcdaproxy.da.DAServerInfo;
import de.fenreren.opcdaproxy.da.DAServerState;
import de.fenreren.opcdaproxy.http.I18N;
import de.fenreren.opcdaproxy.license.LicenseValidationResult;
import de.fenreren.opcdaproxy.mapping.Identifiers;
import de.fenreren.opcdaproxy.mapping.IntermediateResult;
import de.fenreren.opcdaproxy.mapping.Tree;

import j2html.tags.DomContent;

import java.util.Map;

import static j2html.TagCreator.*;

public class MainPage extends BasePage {

    private final Table table;


    public MainPage(I18N i18N, Tree tree, Map<Identifiers, IntermediateResult> values, LicenseValidationResult licenseValidationResult, DAConnectionStatus daConnectionStatus, DAServerState daServerState, DAServerInfo daServerInfo) {
        super(i18N, licenseValidationResult, ViewTab.OVERVIEW, daConnectionStatus, daServerState);
        // The Table is built once per page instance from the constructor arguments; mainContainer
        // only asks it for its overview markup and wraps that in a div with id overview.
        this.table = new Table(i18N, tree, values, daServerInfo);
    }


    @Override
    protected DomContent mainContainer() {
        return div(table.TableOverview()).withId("overview");
    }

    @Override
    protected String titleText() {
        return i18N.format("webui.overview.title");
    }
}
