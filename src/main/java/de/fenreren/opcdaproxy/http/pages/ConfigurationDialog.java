/*
 * Renders the configuration screen as j2html markup styled with Bootstrap. It builds four cards,
 * each a separate form: one picks the DA server, one sets the UA hostname and security switch, one
 * shows and uploads the license, and one changes the password. Each form posts through htmx to its
 * own /configuration endpoint and replaces only itself with the element of its own id taken from
 * the reply, so one card updates without touching the others. A shared validation map decides
 * which fields show as valid or invalid and which feedback text appears. Optionally, the submitted
 * values are put back into the fields. Form() returns the cards alone, and Dialog() wraps them in
 * a modal.
 */
package de.fenreren.opcdaproxy.http.pages;

import de.fenreren.opcdaproxy.config.DAUAConfig;
import de.fenreren.opcdaproxy.http.I18N;
import de.fenreren.opcdaproxy.http.controller.ValidationStatus;
import de.fenreren.opcdaproxy.license.NetInterfacesUtil;

import j2html.TagCreator;
import j2html.tags.DomContent;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;

import static j2html.TagCreator.*;

/**
 * Holds the inputs for one rendering, and ConfigurationPage builds one per page. The form builders
 * only read these fields, except that they fill in the validation map when it was left null.
 */
public class ConfigurationDialog {
    private final List<String> serverlist;
    private final DAUAConfig config;
    private final I18N i18N;
    /**
     * Field status by key, such as "opc.da.server.url", "opc.ua.hostname", "loadLicense" or
     * "current". A key with no entry yields null, which equals neither OK nor ERROR, so that field
     * gets no state class and no message. For example, with an empty map every card renders
     * neutral. The field is not final because the builders create the map when the constructor
     * left it null.
     */
    private HashMap<String, ValidationStatus> validationStates;
    /**
     * Values from the last submission. Only the UA hostname and the security switch read it, and
     * each falls back to the stored configuration when this map is null or has no entry for that
     * field.
     */
    private HashMap<String, String> inputValues;

    /**
     * Expiry dates arrive as epoch seconds, and Instant can only be formatted with a zone, so the
     * formatter carries the system zone. For example, 86400 seconds prints 02.01.1970 when that
     * zone is UTC.
     */
    private static final DateTimeFormatter DTF = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault());

    /**
     * First rendering: both maps stay null, so the builders seed a validation map and the UA
     * fields show the stored configuration.
     */
    ConfigurationDialog(I18N i18N, DAUAConfig config, List<String> servers) {
        this.i18N = i18N;
        this.serverlist = servers;
        this.config = config;
    }

    /**
     * Re-rendering after a post: the given states mark fields as valid or invalid, and the given
     * input values go back into the UA fields.
     */
    ConfigurationDialog(I18N i18N, DAUAConfig config, List<String> servers, HashMap<String, ValidationStatus> validStates, HashMap<String, String> inputValues) {
        this.i18N = i18N;
        this.serverlist = servers;
        this.config = config;
        this.validationStates = validStates;
        this.inputValues = inputValues;
    }

    /**
     * Nests the dialog, content and header/body/footer divs in the structure Bootstrap's modal
     * script expects. Tabindex -1 and the aria attributes follow Bootstrap's modal markup.
     */
    protected DomContent Dialog(){
        return
                div().withClasses("modal").withId("configurationModal").withTabindex(-1)
                .attr("aria-labelledby", "exampleModalCenterTitle").attr("aria-hidden", "true")
                .attr("data-bs-backdrop", "static").with(                        // prevent to close modal by click anywhere outside
                div().withClasses("modal-dialog", "modal-dialog-centered").with(
                div().withClasses("modal-content").with(
                modalHeader(),
                modalBody(),
                modalFooter()
        )));
    }

    private DomContent modalHeader() {
        return div()
                .withClasses("modal-header").with(
                        h5()
                                .withClasses("modal-title")
                                .withText(i18N.format("webui.config.title"))
                );
    }

    private DomContent modalBody() {
        return div()
                .withClasses("modal-body")
                .with(
                    Form()
                );
    }

    /**
     * Public so ConfigurationPage can place the cards straight on the page without the modal. The
     * cards are built in the order DA, UA, license, password. Because opcDaForm runs first, it is
     * the builder that creates the validation map when that map is null.
     */
    public DomContent Form() {
        return TagCreator.div(div(attrs(".row"),
                opcDaForm(),
                opcUaForm(),
                licenseForm(),
                changePasswordForm()
        ));
    }

    private DomContent opcDaForm(){
        // Seeds a map when none was passed in, so the get calls below do not fail on null. Later
        // builders in Form() then find the map set and skip their own seeding.
        if(validationStates == null){
            validationStates = new HashMap<>();
            validationStates.put("interval", ValidationStatus.NOT_SET);
        }

        // Options come from serverlist in its order, and the option equal to the configured DA
        // server URL is marked selected. The select, label and error text follow the
        // "opc.da.server.url" state: ERROR adds is-invalid and the error div, and OK adds
        // is-valid. On submit, htmx posts to /configuration/da and shows the htmx-indicator span.
        // It disables every element with class disable-da-submit, including the select and the
        // save button, until the reply arrives. It then swaps this form's outer HTML for
        // #configurationDaForm taken from the reply. Action and method give the same post without
        // htmx.
        return  form(
                attrs(".col-xxl-5 .col-xl-6 .d-flex .align-items-stretch"),
                div(
                        attrs(".card .card-body .shadow-sm .m-4"),
                        h4(i18N.format("webui.config.da.heading")).withClass("mb-3"),
                        div(attrs(".form-floating .mb-3"),
                                select(attrs(".form-select"),
                                        each(serverlist, server -> option(server).withCondSelected(config.daConfig().serverUrl().equals(server)))
                                )
                                        .withId("opc.da.server.url").withName("opc.da.server.url")
                                        .withClasses(
                                                "form-select",
                                                "disable-da-submit"
                                                ,(validationStates.get("opc.da.server.url") == ValidationStatus.OK ? "is-valid" : null)
                                                ,(validationStates.get("opc.da.server.url") == ValidationStatus.ERROR ? "is-invalid" : null)
                                        ),
                                label(i18N.format("webui.config.da.server.selection.title")).attr("for", "opc.da.server.url")
                                        .withCondClass(validationStates.get("opc.da.server.url") == ValidationStatus.ERROR, "is-invalid"),
                                iff(validationStates.get("opc.da.server.url") == ValidationStatus.ERROR,
                                        div(i18N.format("webui.config.da.server.errormessage"))
                                                .withClass("invalid-feedback")
                                )
                        ),
                        div(attrs(".mt-auto"),
                                button(i18N.format("webui.config.btn.save.text"))
                                        .withType("submit")
                                        .withForm("configurationDaForm")
                                        .withClasses("btn", "btn-primary", "disable-da-submit"),
                                span(
                                    attrs(".ms-4 .align-middle .htmx-indicator"),
                                    text(i18N.format("webui.config.indicator.saving")),
                                    i(attrs(".ph .ph-hourglass"))
                                )
                        )
                )

        ).attr("hx-post", "/configuration/da")
                .attr("hx-select", "#configurationDaForm")
                .attr("hx-target", "#configurationDaForm")
                .attr("hx-swap", "outerHTML")
                .attr("hx-disabled-elt",".disable-da-submit")
                .withAction("/configuration/da")
                .withMethod("post")
                .withId("configurationDaForm");
    }

    private DomContent opcUaForm(){
        // Seeds NOT_SET hostname and port entries, but only when this form is built before any
        // other builder has created the map.
        if(validationStates == null) {
            validationStates = new HashMap<>();
            validationStates.put("opc.ua.hostname", ValidationStatus.NOT_SET);
            validationStates.put("opc.ua.bind.port", ValidationStatus.NOT_SET);
        }

        // The hostname field shows the submitted value when one exists and otherwise the
        // configured external hostname, so a rejected entry stays beside its error. For example, a
        // post that failed on "opc.ua.hostname" renders that text with is-invalid and the hostname
        // message. When checked, the switch posts the value "true". Its checked state comes from
        // parseBoolean of the submitted value, which is true only for "true" in any case, and
        // otherwise from the configured security flag. Posting and swapping work as in the DA
        // card, using /configuration/ua, #configurationUaForm and class disable-ua-submit.
        return  form(
            attrs(".col-xxl-5 .col-xl-6 .d-flex .align-items-stretch"),
            div(
                attrs(".card .card-body .shadow-sm .m-4"),
                    h4(i18N.format("webui.config.ua.heading")).withClass("mb-3"),
                    div(attrs(".form-floating .mb-3"),
                        input()
                                .withClasses("form-control",
                                        "disable-ua-submit",
                                        (validationStates.get("opc.ua.hostname") == ValidationStatus.OK ? "is-valid" : null),
                                        (validationStates.get("opc.ua.hostname") == ValidationStatus.ERROR ? "is-invalid" : null))
                                .withValue((inputValues != null && inputValues.get("opc.ua.hostname") != null) ? inputValues.get("opc.ua.hostname") : config.uaConfig().externalHostname())
                                .withName("opc.ua.hostname").withId("opc.ua.hostname"),

                        label(i18N.format("webui.config.ua.server.hostname.title")).attr("for", "opc.ua.hostname"),
                            iff(validationStates.get("opc.ua.hostname") == ValidationStatus.ERROR,
                                    div(i18N.format("webui.config.hostname.errormessage"))
                                            .withClass("invalid-feedback")
                            )
                    ),
                    div(attrs(".form-floating .mb-3"),
                            div(attrs(".form-check .form-switch"),
                                    input(attrs(".form-check-input .form-control .disable-ua-submit"))
                                            .withType("checkbox").withValue("true")
                                            .withCondChecked((inputValues != null && inputValues.get("opc.ua.security.enable") != null) ? Boolean.parseBoolean(inputValues.get("opc.ua.security.enable")) : config.uaConfig().securityEnabled())
                                            .withId("opc.ua.security.enable").withName("opc.ua.security.enable"),
                                    label(attrs(".form-check-label"), i18N.format("webui.config.ua.server.security.title"))
                                            .withFor("opc.ua.security.enable")
                            )
                    ),
                    div(attrs(".mt-auto"),
                            button(i18N.format("webui.config.btn.save.text"))
                                    .withType("submit")
                                    .withForm("configurationUaForm")
                                    .withClasses("btn", "btn-primary", "disable-ua-submit"),
                            span(
                                    attrs(".ms-4 .align-middle .htmx-indicator"),
                                    text(i18N.format("webui.config.indicator.saving")),
                                    i(attrs(".ph .ph-hourglass"))
                            )
                    )
                )
            )
        .attr("hx-post", "/configuration/ua")
        .attr("hx-select", "#configurationUaForm")
        .attr("hx-target", "#configurationUaForm")
        .attr("hx-swap", "outerHTML")
        .attr("hx-disabled-elt",".disable-ua-submit")
        .withAction("/configuration/ua")
        .withMethod("post")
        .withId("configurationUaForm");
    }

    private DomContent licenseForm() {
        // Only guards against null. This card reads loadLicense and saveLicense, which a freshly
        // seeded map lacks, so nothing is flagged on first render.
        if(validationStates == null) {
            validationStates = new HashMap<>();
        }

        // The id, licensee and purpose rows appear only when their text is non-empty, and the
        // expiry row appears only when the license has an expiration date. When the license is not
        // valid for this machine, a danger alert shows. Each entry of
        // NetInterfacesUtil.getIfaceNamesForMacs() is then listed, with its value as a label and
        // its key in a pre block. ERROR for loadLicense or saveLicense puts is-invalid on the
        // upload block, so Bootstrap shows the matching invalid-feedback sibling. An OK
        // saveLicense adds the saved message. Multipart encoding is what lets the file input's
        // content be sent.
        return form(
                attrs(".col-xxl-5 .col-xl-6 .d-flex .align-items-stretch"),
                div(attrs(".card .card-body .shadow-sm .m-4"),
                        h4(i18N.format("webui.config.license.heading")).withClass("mb-3"),
                        div(attrs(".mb-3"),
                                licenseTable(i18N.format("webui.config.license.id"), config.license().getLicenseId()),
                                licenseTable(i18N.format("webui.config.license.licensee"), config.license().getLicensee()),
                                licenseTable(i18N.format("webui.config.license.purpose"), config.license().getLicensePurpose()),
                                iff(config.license().hasExpirationDate(),
                                        licenseTable(i18N.format("webui.config.license.expiration"), DTF.format(Instant.ofEpochSecond(config.license().getExpirationDate())))),
                                iff(!config.license().isValidForCurrentInstance().isValid(),
                                        div(
                                                attrs(".alert .alert-danger"),
                                                i18N.format("webui.config.license.invalid")
                                        )
                                        .attr("role=\"alert\"")
                                )
                        ),
                        div(attrs(".mb-4"),
                                div(label(i18N.format("webui.config.license.change.title"))),
                                div(
                                        input()
                                                .withId("config.license")
                                                .withType("file")
                                                .withName("config.license")
                                                .withClasses("disable-license-submit"),

                                        button()
                                                .withType("button")
                                                .withClasses("btn-close", "disable-license-submit")
                                                .withStyle("float:right")
                                                .attr(String.format("onClick=document.getElementById('%s').value='';", "config.license")),

                                        // list the MAC addresses of this machine when the license does not match
                                        !config.license().isValidForCurrentInstance().isValid() ?
                                        div(
                                                attrs(".mt-4"),
                                                each(NetInterfacesUtil.getIfaceNamesForMacs().entrySet().stream().map(entry -> each(
                                                    label(entry.getValue()),
                                                    pre(entry.getKey())
                                                )))
                                        ) : null
                                        )
                                        .withCondClass(validationStates.get("loadLicense") == ValidationStatus.ERROR || validationStates.get("saveLicense") == ValidationStatus.ERROR, "is-invalid"),
                                iff(validationStates.get("loadLicense") == ValidationStatus.ERROR,
                                        div(i18N.format("webui.config.load.license.errormessage"))
                                                .withClass("invalid-feedback")
                                ),
                                iff(validationStates.get("saveLicense") == ValidationStatus.ERROR,
                                        div(i18N.format("webui.config.save.license.errormessage"))
                                                .withClass("invalid-feedback")
                                ),
                                iff(validationStates.get("saveLicense") == ValidationStatus.OK,
                                        div(i18N.format("webui.config.license.saved"))
                                                .withClass("valid-feedback")
                                )
                        ),
                        div(attrs(".mt-auto"),
                                button(i18N.format("webui.config.btn.save.text"))
                                        .withType("submit")
                                        .withForm("configurationLicenseForm")
                                        .withClasses("btn", "btn-primary", "disable-license-submit"),
                                span(
                                        attrs(".ms-4 .align-middle .htmx-indicator"),
                                        text(i18N.format("webui.config.indicator.saving")),
                                        i(attrs(".ph .ph-hourglass"))
                                )
                        )
                )
        )
        .attr("hx-post", "/configuration/license")
        .attr("hx-select", "#configurationLicenseForm")
        .attr("hx-target", "#configurationLicenseForm")
        .attr("hx-swap", "outerHTML")
        .attr("hx-disabled-elt",".disable-license-submit")
        .withAction("/configuration/license")
        .withMethod("post")
        .withEnctype("multipart/form-data")
        .withId("configurationLicenseForm");
    }

    /**
     * Builds one license row: a bold caption above its value.
     */
    private DomContent licenseTable(String desc, String val) {
        // Returns null for an empty value. j2html leaves null children out, just as iff drops its
        // content on a false condition, so the row disappears.
        if(val.isEmpty()) return null;
        return div(attrs(".row"),
                h6(attrs(".mb-0 .fw-bold"), desc),
                p(val).withClass("mb-1")
        );
    }

    /**
     * Close hides the modal through Bootstrap's data-bs-dismiss. Save sits outside every form and,
     * through its form attribute, submits only the DA form.
     */
    private DomContent modalFooter() {
        return div()
                .withClasses("modal-footer")
                .with(
                        button(i18N.format("webui.config.btn.close.text"))
                                .withType("button")
                                .withClasses("btn", "btn-secondary", "close")
                                .attr("data-bs-dismiss", "modal"),
                        button(i18N.format("webui.config.btn.save.text"))
                                .withType("submit")
                                .withForm("configurationDaForm")
                                .withClasses("btn", "btn-primary")
                );
    }

    public DomContent changePasswordForm(){
        // Seeds NOT_SET for current, confirm and pwChanged, but only when no earlier builder
        // created the map.
        if(validationStates == null) {
            validationStates = new HashMap<>();
            validationStates.put("current", ValidationStatus.NOT_SET);
            validationStates.put("confirm", ValidationStatus.NOT_SET);
            validationStates.put("pwChanged", ValidationStatus.NOT_SET);
        }

        // The password inputs never get a value, so every re-render leaves them empty. The
        // current-password field takes is-valid or is-invalid from "current", and the new one gets
        // is-valid when "pwChanged" is OK. The confirm field takes classes from both "confirm" and
        // "pwChanged". The confirm error text shows on confirm ERROR, and the success text shows
        // only when both current and pwChanged are OK. Posting and swapping work as in the other
        // cards, using /configuration/password, #configurationPasswordForm and class
        // disable-pw-submit.
        return  form(
                attrs(".col-xxl-5 .col-xl-6 .d-flex .align-items-stretch"),
                div(
                        attrs(".card .card-body .shadow-sm .m-4"),
                        h4(i18N.format("webui.config.change.password.heading")).withClass("mb-3"),

                        div(attrs(".form-floating .mb-3"),
                                input()
                                        .withType("password")
                                        .withId("app.password").withName("app.password")
                                        .withClasses("form-control",
                                                "disable-pw-submit",
                                                (validationStates.get("current") == ValidationStatus.OK ? "is-valid" : null),
                                                (validationStates.get("current") == ValidationStatus.ERROR ? "is-invalid" : null)),
                                label(i18N.format("webui.config.change.password.current")).attr("for", "app.password"),
                                iff(validationStates.get("current") == ValidationStatus.ERROR,
                                        div(i18N.format("webui.config.current.password.errormessage"))
                                                .withClass("invalid-feedback")
                                )
                        ),
                        div(attrs(".form-floating .mb-3"),
                                input()
                                        .withType("password")
                                        .withId("app.password_change").withName("app.password_change")
                                        .withClasses("form-control",
                                                "disable-pw-submit",
                                                (validationStates.get("pwChanged") == ValidationStatus.OK ? "is-valid" : null)),
                                label(i18N.format("webui.config.ua.server.hostname.new")).attr("for", "app.password_change")
                        ),
                        div(attrs(".form-floating .mb-3"),
                                input()
                                    .withType("password")
                                    .withId("app.password_confirm").withName("app.password_confirm")
                                    .withClasses("form-control",
                                            "disable-pw-submit",
                                            (validationStates.get("confirm") == ValidationStatus.OK ? "is-valid" : null),
                                            (validationStates.get("confirm") == ValidationStatus.ERROR ? "is-invalid" : null),
                                            (validationStates.get("pwChanged") == ValidationStatus.OK ? "is-valid" : null)),
                                label(i18N.format("webui.config.ua.server.hostname.confirm")).attr("for", "app.password_confirm"),
                                iff(validationStates.get("confirm") == ValidationStatus.ERROR,
                                        div(i18N.format("webui.config.confirm.password.errormessage"))
                                                .withClass("invalid-feedback")
                                ),
                                iff(validationStates.get("current") == ValidationStatus.OK && validationStates.get("pwChanged") == ValidationStatus.OK,
                                        div(i18N.format("webui.config.password.changed.text"))
                                                .withClass("valid-feedback")
                                )
                        ),
                        div(attrs(".mt-auto"),
                                button(i18N.format("webui.config.btn.save.text"))
                                        .withType("submit")
                                        .withForm("configurationPasswordForm")
                                        .withClasses("btn", "btn-primary", "disable-pw-submit"),
                                span(
                                        attrs(".ms-4 .align-middle .htmx-indicator"),
                                        text(i18N.format("webui.config.indicator.saving")),
                                        i(attrs(".ph .ph-hourglass"))
                                )
                        )
                )
        ).attr("hx-post", "/configuration/password")
                .attr("hx-select", "#configurationPasswordForm")
                .attr("hx-target", "#configurationPasswordForm")
                .attr("hx-swap", "outerHTML")
                .attr("hx-disabled-elt",".disable-pw-submit")
                .withAction("/configuration/password")
                .withMethod("post")
                .withId("configurationPasswordForm");
    }
}
