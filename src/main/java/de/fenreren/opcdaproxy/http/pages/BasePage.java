/*
 * Builds the shared HTML frame for the web UI pages with j2html: a head with assets, a dark
 * sidebar with navigation and live status, a top bar with logout, and a slot for page-specific
 * content. outerHtml joins htmlHead and htmlBody; htmlBody wraps pageContainer and pageScripts;
 * pageContainer puts sideBar beside a main column holding navbar, the heading from titleText and
 * the body from mainContainer. State given to the constructor is only read while rendering. The
 * sidebar status list asks /status/poll again every 2 seconds through htmx and morphs itself in
 * place.
 */
package de.fenreren.opcdaproxy.http.pages;

import de.fenreren.opcdaproxy.BuildInfo;
import de.fenreren.opcdaproxy.da.DAConnectionStatus;
import de.fenreren.opcdaproxy.da.DAServerState;
import de.fenreren.opcdaproxy.http.HtmlPage;
import de.fenreren.opcdaproxy.http.I18N;
import de.fenreren.opcdaproxy.license.LicenseValidationResult;

import j2html.TagCreator;
import j2html.tags.ContainerTag;
import j2html.tags.DomContent;
import j2html.tags.specialized.BodyTag;
import j2html.tags.specialized.HeadTag;

import java.time.Year;

import static j2html.TagCreator.*;

/**
 * Subclasses must supply mainContainer and titleText; the other builders are protected or public
 * and can be overridden one piece at a time.
 */
public abstract class BasePage implements HtmlPage {

    /**
     * Used only through i18N.format for every visible label, so all UI text goes through message
     * keys.
     */
    protected final I18N i18N;
    /**
     * Decides which sidebar link is highlighted and left without an href.
     */
    protected final ViewTab activeTab;
    /**
     * Read on each render for the connected flag, node count and server name; it must not be null,
     * because sideBar dereferences it.
     */
    protected final DAConnectionStatus status;
    /**
     * Passed to serverStateStatusText, whose switch throws NullPointerException on null, so a null
     * here fails at render time.
     */
    protected final DAServerState serverState;
    /**
     * Read only by licenseStatusText.
     */
    private final LicenseValidationResult licenseValidationResult;

    /**
     * Stores references without checks, so bad arguments surface only when outerHtml is rendered.
     */
    public BasePage(I18N i18N, LicenseValidationResult licenseValidationResult, ViewTab activeTab, DAConnectionStatus status, DAServerState serverState) {
        this.i18N = i18N;
        this.licenseValidationResult = licenseValidationResult;
        this.activeTab = activeTab;
        this.status = status;
        this.serverState = serverState;
    }


    /**
     * custom.css is linked last so that, at equal specificity, its rules override the Bootstrap
     * and table styles loaded before it.
     */
    protected ContainerTag<HeadTag> htmlHead() {
        return head(
                meta().withCharset("UTF-8"),
                meta().withName("viewport").withContent("width=device-width, initial-scale=1"),
                link().withRel("shortcut icon").withHref("/static/img/cx-icon-32.ico"),
                link().withRel("apple-touch-icon").withHref("/static/img/cx-icon-256.ico"),
                link().withRel("image_src").withHref("/static/img/cx-icon-256.ico"),
                link().withRel("stylesheet").withHref("/static/bootstrap/bootstrap-build.css"),
                link().withRel("stylesheet").withHref("/static/bstable/bootstrap-table.min.css"),
                link().withRel("stylesheet").withHref("/static/css/phosphor-icons/phosphor-icons.css"),
                link().withRel("stylesheet").withHref("/static/css/custom.css")
        );
    }

    @Override
    public DomContent outerHtml() {
        // The ".h-100" shorthand becomes class="h-100" on the html element, giving the page full
        // height.
        return TagCreator.html(
                attrs(".h-100"),
                htmlHead(),
                htmlBody()
        );
    }

    /**
     * The empty div is a left-hand flex item, so the navbar's spacing keeps the logout form at the
     * right edge; logout is sent as a POST form submit, not a plain link.
     */
    protected DomContent navbar() {
        return nav(
                attrs(".navbar .navbar-light .bg-light .p-0"),
                div(
                        attrs(".container-fluid .p-0"),
                        div(),
                        form(
                                button(
                                        attrs(".btn .shadow-sm .btn-dark"),
                                        i(attrs(".ph .ph-sign-out")),
                                        text(i18N.format("webui.logout"))
                                ).withType("submit")
                        ).withAction("/logout").withMethod("POST")
                )
        );
    }

    /**
     * The activeTab parameter hides the field of the same name; pageContainer passes the field.
     * For each of the five links, a match adds aria-current="page" and the active class and drops
     * the href; for example, with CONFIG the gear link has no href, while the others point to "/",
     * "/opcua", "/logs" and "/help".
     */
    public DomContent sideBar(ViewTab activeTab) {
        return div(
                attrs(".d-flex .flex-column .p-3 .text-white .bg-dark .position-sticky .sticky-top"),
                a(
                        attrs(".d-flex .align-items-center  .mb-1 .ms-auto .me-auto .text-white .text-decoration-none"),
                        img().withSrc("/static/img/opc-da-gateway-cx-logo.svg").withWidth("200px")
                ),
                hr(),
                ul(
                        attrs(".nav .nav-pills .flex-column .mb-auto"),
                        li(
                                attrs(".nav-item"),
                                a(
                                        attrs(".nav-link .text-white"),
                                        i(attrs(".ph .ph-house")),
                                        text(i18N.format("webui.overview.title"))
                                ).condAttr(activeTab == ViewTab.OVERVIEW, "aria-current", "page")
                                        .withCondClass(activeTab == ViewTab.OVERVIEW, "nav-link active")
                                        .withCondHref(activeTab != ViewTab.OVERVIEW, "/")
                        ),
                        li(
                                attrs(".nav-item"),
                                a(
                                        attrs(".nav-link .text-white"),
                                        i(attrs(".ph .ph-share-network")),
                                        text(i18N.format("webui.opcua.page.title"))
                                ).condAttr(activeTab == ViewTab.OPCUA, "aria-current", "page")
                                        .withCondClass(activeTab == ViewTab.OPCUA, "nav-link active")
                                        .withCondHref(activeTab != ViewTab.OPCUA, "/opcua")
                        ),
                        li(
                                attrs(".nav-item"),
                                a(
                                        attrs(".nav-link .text-white"),
                                        i(attrs(".ph .ph-gear")),
                                        text(i18N.format("webui.config.title"))
                                ).condAttr(activeTab == ViewTab.CONFIG, "aria-current", "page")
                                        .withCondClass(activeTab == ViewTab.CONFIG, "nav-link active")
                                        .withCondHref(activeTab != ViewTab.CONFIG, "/configuration")
                        ),
                        li(
                                attrs(".nav-item"),
                                a(
                                        attrs(".nav-link .text-white"),
                                        i(attrs(".ph .ph-warning-octagon")),
                                        text(i18N.format("webui.logs.title"))
                                ).condAttr(activeTab == ViewTab.LOGS, "aria-current", "page")
                                        .withCondClass(activeTab == ViewTab.LOGS, "nav-link active")
                                        .withCondHref(activeTab != ViewTab.LOGS, "/logs")
                        ),
                        li(
                                attrs(".nav-item"),
                                a(
                                        attrs(".nav-link .text-white"),
                                        i(attrs(".ph .ph-question")),
                                        text(i18N.format("webui.help.title"))
                                ).condAttr(activeTab == ViewTab.HELP, "aria-current", "page")
                                        .withCondClass(activeTab == ViewTab.HELP, "nav-link active")
                                        .withCondHref(activeTab != ViewTab.HELP, "/help")
                        )
                ),
                hr(),
                // Status list is re-polled by htmx and morphed in place
                ul(
                        attrs(".nav .nav-pills .flex-column"),
                        li(
                                attrs(".nav-item .ps-3 .py-2"),
                                i(attrs(".ph .ph-certificate")),
                                text(i18N.format("webui.license.prefix")),
                                licenseStatusText()
                        ),
                        li(
                                status.connected() ?
                                    attrs(".nav-item .ps-3 .py-2 .bg-success .text-normal") :
                                    attrs(".nav-item .ps-3 .py-2 .bg-danger .text-normal")
                                ,
                                i(attrs(".ph .ph-traffic-signal")),
                                status.connected() ?
                                        text(i18N.format("webui.status.connected", status.nodeCount())) :
                                        text(i18N.format("webui.status.disconnected"))
                        ),
                        li(
                                attrs(".nav-item .ps-3 .py-2"),
                                i(attrs(".ph .ph-hard-drives")),
                                text(status.server() != null ? status.server() : i18N.format("webui.status.unknownserver"))
                        ),
                        li(
                                attrs(".nav-item .ps-3 .py-2 .ms-4"),
                                i(attrs(".ph .ph-arrow-elbow-down-right")),
                                serverStateStatusText(serverState)
                        )
                ).withId("sidebarstatus")
                        .attr("hx-get","/status/poll")
                        .attr("hx-trigger","every 2s")
                        .attr("hx-select","#sidebarstatus")
                        .attr("hx-swap","morph:outerHTML"),
                hr(),
                div(
                        attrs(".text-center"),
                        pageFooterText()
                )
        ).withStyle("width: 280px;");
    }

    /**
     * With no default branch, this switch expression compiles only because it names every
     * DAServerState constant, so a new constant needs a case here. NOT_CONNECTED yields an empty
     * span, so the indented list item stays but shows no text.
     */
    private DomContent serverStateStatusText(DAServerState state) {
        return switch (state) {
            case RUNNING -> span(attrs(".text-success"),text(i18N.format("webui.server.state.running")));
            case TEST -> span(attrs(".text-warning"),text(i18N.format("webui.server.state.test")));
            case SUSPENDED -> span(attrs(".text-info"),text(i18N.format("webui.server.state.suspended")));
            case FAILED -> span(attrs(".text-danger"),text(i18N.format("webui.server.state.failed")));
            case NO_CONFIGURATION -> span(attrs(".text-warning"),text(i18N.format("webui.server.state.noconfiguration")));
            case NOT_CONNECTED -> span(text(""));
        };
    }

    /**
     * Gives three outcomes: valid with an expiry renders the warning colour with the day count, so
     * 30 days formats "webui.license.valid.expiration" with 30; valid without expiry is green;
     * anything not valid shows the demo text in red.
     */
    private DomContent licenseStatusText() {
        if (licenseValidationResult.isValid()) {
            if (licenseValidationResult.hasExpiration()) {
                long days = licenseValidationResult.getExpiryInDays();
                return span(text(i18N.format("webui.license.valid.expiration", days))).withClass("text-warning");
            }
            return span(text(i18N.format("webui.license.valid"))).withClass("text-success");
        }
        return span(text(i18N.format("webui.license.demo"))).withClass("text-danger");
    }

    /**
     * The sidebar's fixed 280px width and the main column's calc(100% - 280px) must change
     * together, or the two columns overlap or leave a gap.
     */
    protected DomContent pageContainer() {
        return div(
                attrs(".row"),
                sideBar(activeTab),
                div(
                        attrs(".ms-auto .p-0"),
                        main(
                                attrs(".bg-light .vh-100 .d-flex .flex-fill .flex-column .justify-content-start .overflow-scroll .p-4 .pb-md-0"),
                                navbar(),
                                div(
                                        attrs(".d-flex"),
                                        h1(
                                                titleText()
                                        ))
                                ,
                                mainContainer()
                        )
                ).withStyle("width: calc(100% - 280px);")
        );
    }

    /**
     * Rendered below the heading inside the scrollable main column.
     */
    protected abstract DomContent mainContainer();

    /**
     * Placed inside the h1 at the top of the main column.
     */
    protected abstract String titleText();

    /**
     * Absolutely positioned and centred along the bottom edge, showing the short build string from
     * BuildInfo; it is not part of the outerHtml path built in this class.
     */
    protected DomContent pageFooter() {
        return footer(
                attrs(".footer .mt-auto .py-3 .position-absolute .bottom-0 .start-50 .translate-middle-x"),
                div(
                        attrs(".container"),
                        div(
                                attrs(".row")
                        ),
                        div(
                                attrs(".col-md-3 .col-lg-2")
                        ),
                        div(
                                attrs(".text-center .text-muted .small"),
                                BuildInfo.getBuildInfoShort()
                        )
                )
        );
    }

    DomContent pageFooterText() {
        return each(
                span(
                        attrs(".small"),
                        copyrightInfo()
                ),
                div(
                        attrs(".small"),
                        a(i18N.format("webui.licenses.linktext")).withHref("/licenses")
                )
        );
    }

    /**
     * Uses Year.now() with the system clock and zone, so the year shown is whatever year it is
     * when the page is rendered.
     */
    String copyrightInfo() {
        return i18N.format("webui.footer.copyright", Year.now().getValue());
    }

    /**
     * hx-ext="morph" on the body turns on the idiomorph extension for all descendants; the
     * sidebar's "morph:outerHTML" swap relies on it.
     */
    protected ContainerTag<BodyTag> htmlBody() {
        return body(
                attrs(".container-fluid"),
                pageContainer(),
                pageScripts()
                ).attr("hx-ext", "morph");
    }

    /**
     * The toast container is fixed to the bottom-right with z-index 1070, above the page layers.
     * Scripts load at the end of the body in order: idiomorph-ext after htmx, since it registers
     * with htmx, and jQuery before bootstrap-table and the treegrid plugins, which need it.
     */
    protected DomContent pageScripts() {
        return each(
                div(
                        attrs("#toast-container .toast-container .position-fixed .bottom-0 .end-0 .p-3")
                ).withStyle("z-index: 1070"),
                script().withSrc("/static/bootstrap/bootstrap.bundle.js"),
                script().withSrc("/static/htmx/htmx.js"),
                script().withSrc("/static/htmx/idiomorph-ext.js"),
                script().withSrc("/static/js/jquery-3.6.0.min.js"),
                script().withSrc("/static/bstable/bootstrap-table.min.js"),
				script().withSrc("/static/bstable/tree/jquery.treegrid.min.js"),
				script().withSrc("/static/bstable/tree/bootstrap-table-treegrid.min.js"));
    }
}
