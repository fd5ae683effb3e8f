/*
 * Renders the log view: a toolbar with build info, buttons to clear and download the logs, and a
 * polling switch, followed by a panel that shows each log message in its own preformatted block.
 * The panel refreshes itself in the browser through htmx attributes. While the switch is checked,
 * it requests /logs every three seconds and keeps only the element with id log-content from the
 * response. That response must therefore contain an element with that id for the refresh to find
 * anything.
 */
package de.fenreren.opcdaproxy.http.pages;

import de.fenreren.opcdaproxy.BuildInfo;
import de.fenreren.opcdaproxy.da.DAConnectionStatus;
import de.fenreren.opcdaproxy.da.DAServerState;
import de.fenreren.opcdaproxy.http.I18N;
import de.fenreren.opcdaproxy.http.controller.LogViewController;
import de.fenreren.opcdaproxy.license.LicenseValidationResult;

import j2html.TagCreator;
import j2html.tags.DomContent;

import java.util.List;

import static j2html.TagCreator.*;

public class LogsPage extends BasePage{
    private final LogViewController logViewController;
    /**
     * Rendered in list order, one pre block per entry; an empty list gives an empty panel.
     */
    private final List<String> messages;

    public LogsPage(LogViewController logViewController, I18N i18N, LicenseValidationResult licInfo, DAConnectionStatus status, DAServerState serverState, List<String> messages) {
        super(i18N,licInfo, ViewTab.LOGS, status, serverState);
        this.logViewController = logViewController;
        this.messages = messages;
    }

    @Override
    protected DomContent mainContainer() {
        // The clear button sits in its own form so that it sends a POST to /logs/clear, while
        // download is a plain link to /logs/download. The polling switch starts checked, so
        // refreshing begins as soon as the page loads. Its id pollcheckbox is what the hx-trigger
        // filter reads on every three-second tick, so renaming it stops polling. The
        // morph:outerHTML swap replaces the whole panel, including its own hx attributes.
        return div(attrs(".row"),
                div(attrs(".col-12"),
                        span(BuildInfo.getBuildInfoShort()).withClasses("float-start", "mb-3", "mt-4"),
                        form(
                                button(attrs(".float-end .btn .btn-danger .ms-4 .my-3"),
                                        i(attrs(".ph .ph-trash")),text(i18N.format("webui.logs.delete")))
                                .withType("submit")
                        ).withAction("/logs/clear")
                        .withMethod("POST"),
                        a(attrs(".float-end .btn .btn-primary .ms-4 .my-3"),
                                i(attrs(".ph .ph-download-simple")),text(i18N.format("webui.logs.download"))).withHref("/logs/download"),
                        div(attrs(".form-switch .form-check .float-end .mt-4 .mb-3"),
                                input()
                                        .withClasses("form-check-input")
                                        .withId("pollcheckbox")
                                        .withType("checkbox")
                                        .withCondChecked(true),
                                label()
                                        .withClasses("form-check-label")
                                        .withFor("pollcheckbox")
                                        .withText(i18N.format("webui.polling.enable"))
                        )
                        ),
                div(attrs(".col-12"),
                        div(attrs(".mb-2 .p-4 .shadow-sm .bg-white .border"),
                                TagCreator.each(messages, m ->
                                        pre(attrs(".card .p-2"),
                                                m
                                        ).withStyle("white-space: pre-wrap;")
                                )
                        ).withId("log-content")
                                .attr("hx-get","/logs")
                                .attr("hx-trigger","every 3s[htmx.find('#pollcheckbox').checked]")
                                .attr("hx-select", "#log-content")
                                .attr("hx-swap", "morph:outerHTML")
                )
        );
    }

    @Override
    protected String titleText() {
        return i18N.format("webui.logs.title");
    }


}
