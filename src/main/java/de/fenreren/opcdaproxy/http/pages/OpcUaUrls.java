/*
 * Renders the OPC UA connection page: the security settings as read-only fields, then the server's
 * URLs split into regular endpoints and discovery endpoints. The constructor sorts the URLs once.
 * mainContainer filters that sorted list twice, by whether a URL ends in /discovery, so every URL
 * lands in exactly one of the two sections and keeps the sorted order there.
 */
package de.fenreren.opcdaproxy.http.pages;

import de.fenreren.opcdaproxy.da.DAConnectionStatus;
import de.fenreren.opcdaproxy.da.DAServerState;
import de.fenreren.opcdaproxy.http.I18N;
import de.fenreren.opcdaproxy.license.LicenseValidationResult;
import de.fenreren.opcdaproxy.ua.UAService;

import j2html.TagCreator;
import j2html.tags.DomContent;

import java.util.Comparator;
import java.util.List;

import static j2html.TagCreator.*;

public class OpcUaUrls extends BasePage{

    private final List<String> urls;
    private final UAService.UaSecurity uaSecurity;

    public OpcUaUrls(I18N i18N, LicenseValidationResult licInfo, DAConnectionStatus status, DAServerState serverState, List<String> urls, UAService.UaSecurity uaSecurity) {
        super(i18N, licInfo, ViewTab.OPCUA, status, serverState);
        this.urls = urls.stream().sorted(Comparator.<String>naturalOrder().reversed()).toList();
        this.uaSecurity = uaSecurity;
    }

    @Override
    protected DomContent mainContainer() {
        // A null uaSecurity shows all four fields as empty strings instead of failing; otherwise
        // the enum constant names are shown as they are.
        return div(attrs(".mt-3 mb-4 .p-4 .shadow-sm .bg-white .border"),
                div(attrs(".row .mb-4"),
                        h4(i18N.format("webui.opcua.connection.params")),
                        div(attrs(".row .mt-3"),
                                paramField(i18N.format("webui.opcua.connection.securitypolicy"), uaSecurity != null ? uaSecurity.securityPolicy().name() : ""),
                                paramField(i18N.format("webui.opcua.connection.messagesecurity"), uaSecurity != null ? uaSecurity.messageSecurityMode().name() : ""),
                                paramField(i18N.format("webui.opcua.connection.authentication"), uaSecurity != null ? uaSecurity.authentication().name() : ""),
                                paramField(i18N.format("webui.opcua.connection.username"), uaSecurity != null ? uaSecurity.username() : "")
                        )
                ),
                div(attrs(".row .mb-4"),
                        h4(i18N.format("webui.opcua.connection.endpoints")),
                        div(attrs("row. .mt-3"),
                                div(attrs(".col"),
                                        TagCreator.each(urls.stream().filter(e -> !e.endsWith("/discovery")).map(this::urlBox))
                                )
                        )
                ),
                div(attrs(".row"),
                        h4(i18N.format("webui.opcua.connection.discoveries")),
                        div(attrs("row. .mt-3"),
                                div(attrs(".col"),
                                        TagCreator.each(urls.stream().filter(e -> e.endsWith("/discovery")).map(this::urlBox))
                                )
                        )
                )
        );
    }

    /**
     * Each URL gets its own monospace card, so every character of a long address stays
     * distinguishable.
     */
    private DomContent urlBox(String url){
        return div(attrs(".card .p-2 .my-3 .font-monospace"),
              url
        );
    }

    /**
     * Shows a label next to a disabled text input, so the value is visible but cannot be edited
     * and, being disabled, is never submitted with a form.
     */
    private DomContent paramField(String name, String value){
        return div(attrs(".col-xl-6"),
                    div(attrs(".input-group .mb-3"),
                        span(attrs(".input-group-text"),name),
                        input(attrs(".form-control .text-end")).withType("text").withCondDisabled(true).withValue(value)
                    )
        );
    }


    @Override
    protected String titleText() {
        return i18N.format("webui.opcua.page.title");
    }
}
