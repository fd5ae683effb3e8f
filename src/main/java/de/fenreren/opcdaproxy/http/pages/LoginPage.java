/*
 * Renders the standalone login screen: a page head with icons and stylesheets, a dark navigation
 * bar, and a card holding a password form that posts to /login. The class implements HtmlPage
 * directly instead of extending the base page, so it has no navigation tabs or connection status.
 * The wrongPassword flag is set only through the two-argument constructor. It switches the field
 * to its error styling and shows a localized error message. A small inline script toggles whether
 * the password is visible.
 */
package de.fenreren.opcdaproxy.http.pages;

import de.fenreren.opcdaproxy.http.HtmlPage;
import de.fenreren.opcdaproxy.http.I18N;

import j2html.TagCreator;
import j2html.tags.ContainerTag;
import j2html.tags.DomContent;
import j2html.tags.specialized.HeadTag;

import static j2html.TagCreator.*;

public class LoginPage implements HtmlPage {

    private final I18N i18N;
    /**
     * Defaults to false, so the one-argument constructor renders the plain form without error
     * styling.
     */
    private boolean wrongPassword;
    public LoginPage(I18N i18N) {
        this.i18N = i18N;
    }

    /**
     * wrongPassword set to true renders the field in its invalid state with an error message, for
     * showing the page again after a wrong password.
     */
    public LoginPage(I18N i18N, boolean wrongPassword) {
        this.i18N = i18N;
        this.wrongPassword = wrongPassword;
    }
    /**
     * The order of the stylesheet links matters for the cascade: custom.css comes last, so at
     * equal specificity its rules override the Bootstrap and table styles loaded before it.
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

    /**
     * Builds the whole document in one pass; the only state is the wrongPassword flag, so every
     * call on the same instance renders the same markup.
     */
    @Override
    public DomContent outerHtml() {
        return html(attrs(".h-100"), htmlHead(), htmlBody());
    }

    private DomContent htmlBody(){
        // On each click of the eye icon, switches the field between the "password" and "text"
        // types and swaps the ph-eye / ph-eye-slash classes to match: slashed while hidden, open
        // while shown. The field is found with getElementById because its id contains a dot, which
        // a "#app.password" selector would read as an id plus a class.
        String togglePwScript = "                     const togglePassword = document.querySelector('#togglePassword');\n" +
                "                     const password = document.getElementById('app.password');\n" +
                "                     togglePassword.addEventListener('click', () => {\n" +
                "                         let type = password.type;\n" +
                "                          if (type === 'password') {\n" +
                "                            type = 'text'\n" +
                "                         } else {\n" +
                "                            type = 'password'\n" +
                "                         }\n" +
                "                         password.setAttribute('type', type);\n" +
                "                         if (type === 'password') {\n" +
                "                          togglePassword.classList.add('ph-eye-slash');\n" +
                "                          togglePassword.classList.remove('ph-eye');\n" +
                "                         } else {\n" +
                "                          togglePassword.classList.add('ph-eye');\n" +
                "                          togglePassword.classList.remove('ph-eye-slash');\n" +
                "                         }\n" +
                "                     });\n";

        // The navbar is fixed at 56px and main fills the rest of the viewport through calc(100vh -
        // 56px). The form posts the field named app.password to /login, and the submit button is
        // tied to the form by its id loginForm. In the error state the eye icon moves from 10px to
        // 30px from the right, so it clears the invalid marker Bootstrap draws at the field's
        // right edge. The script sits after the form, so both elements it looks up already exist
        // when it runs.
        return div(
                nav(attrs(".navbar .sticky-tob .navbar-dark .bg-dark .px-4"),
                        div(attrs(".container-fluid"),
                        a(img(attrs(".d-inline-block .align-text-top")).withSrc("/static/img/fenreren-logo-name-white.svg").withHeight("20"))
                                .withHref("https://www.vendor.example"),
                        a(attrs(".navbar-text"),"support@vendor.example").withHref("mailto:support@vendor.example?subject=OPC DA connect CX Support Anfrage")
                )).withStyle("height: 56px;"),

                main(
                        attrs(".d-flex .bg-light"),
                             div(attrs(".shadow-sm .card .text-black"),
                                     div(attrs(".row .m-0"),
                                             div(attrs(".col-5 .bg-dark"),
                                                     div(attrs(".p-5 .flex-fill"),
                                                             img().withSrc("/static/img/opc-da-gateway-cx-logo.svg"))),
                                             div(attrs(".col-7"),
                                                     div(attrs(".card-body .p-md-5 .mx-md-4"),
                                                             form(
                                                                     h1(i18N.format("webui.login.title")),
                                                                     div(attrs(".form-floating .mt-5"),
                                                                             input().withClasses("form-control", wrongPassword ? "is-invalid" : null).withCondAutofocus(true).withType("password").withId("app.password").withName("app.password"),
                                                                             i(attrs(".ph .ph-eye-slash")).withId("togglePassword").withStyle("position: absolute; top: 50%; transform: translateY(-50%); right: "+(wrongPassword ? "30" : "10")+"px; cursor: pointer;"),
                                                                             label(attrs(".form-label"),"Password").withFor("app.password"),
                                                                             TagCreator.iff( wrongPassword, div(i18N.format("webui.login.errormessage")).withClasses("invalid-feedback","position-absolute"))
                                                                     ),
                                                                     div( attrs(".pt-1 .mt-5"),
                                                                     button("Login").withType("submit").withForm("loginForm").withClasses("btn btn-primary")))
                                                                     .withMethod("post")
                                                                     .withId("loginForm")
                                                                     .withAction("/login")
                                                     )
                                             )
                                     ).withStyle("border-bottom: 3px solid #44808a;")
                             ).withStyle("margin: auto; width: 25cm;"),
                        script(togglePwScript)
                ).withStyle("height: calc(100vh - 56px) !important")
        );
    }

}
