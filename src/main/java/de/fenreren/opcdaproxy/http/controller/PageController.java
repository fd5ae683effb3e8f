package de.fenreren.opcdaproxy.http.controller;

import de.fenreren.opcdaproxy.DAUAService;
import de.fenreren.opcdaproxy.config.ConfigurationManager;
import de.fenreren.opcdaproxy.da.DAConnectionStatus;
import de.fenreren.opcdaproxy.da.DAHelper;
import de.fenreren.opcdaproxy.http.HTTPService;
import de.fenreren.opcdaproxy.http.I18N;
import de.fenreren.opcdaproxy.http.pages.HelpPage;
import de.fenreren.opcdaproxy.http.pages.LicensesPage;
import de.fenreren.opcdaproxy.http.pages.MainPage;
import de.fenreren.opcdaproxy.http.pages.OpcUaUrls;
import de.fenreren.opcdaproxy.http.util.JsonTool;
import de.fenreren.opcdaproxy.mapping.Identifiers;
import de.fenreren.opcdaproxy.mapping.IntermediateValue;
import de.fenreren.opcdaproxy.mapping.OPCDAItem;
import de.fenreren.opcdaproxy.mapping.Tree;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * The read-only pages: the overview with its value and status polls, OPC UA, help and licences.
 */
@Path("/")
public class PageController {
    private final I18N i18N;
    private final ConfigurationManager configurationManager;
    private final Supplier<DAUAService> daUaService;
    /**
     * There is a single value for all clients: whichever poll sees a change first gets the
     * trigger, and later polls compare against the new status.
     */
    private volatile DAConnectionStatus lastPolledStatus;

    public PageController(I18N i18N, ConfigurationManager configurationManager, Supplier<DAUAService> daUaService) {
        this.i18N = i18N;
        this.configurationManager = configurationManager;
        this.daUaService = daUaService;
    }

    /**
     * One entry of /min, as Table's update() script reads it.
     */
    record ValueUpdate(String id, String value, String severity, String status, String type, boolean typeMissMatch) {
    }

    private static Tree structure(DAUAService service) {
        // A null structure becomes Tree.EMPTY, so callers never get null.
        return Objects.requireNonNullElse(service.getCurrentStructure(), Tree.EMPTY);
    }

    @GET
    @Produces(MediaType.TEXT_HTML)
    public String overview() {
        DAUAService service = daUaService.get();
        return HTTPService.html(new MainPage(i18N, structure(service), service.getCurrentValues(), configurationManager.getLicenseValidationResult(),
                service.getDAStatus(), service.getDAServerState(), service.getDAServerInfo()));
    }

    @GET
    @Path("min")
    @Produces(MediaType.APPLICATION_JSON)
    public String values() {
        DAUAService service = daUaService.get();
        // Leaves keyed by Identifiers, looked up once per value for the type check.
        Map<Identifiers, OPCDAItem> items = structure(service).getLeafsAsMap();
        return JsonTool.json(service.getCurrentValues().entrySet().stream().map(entry -> {
            // Row ids come from the UUID field, not from the DA item ID.
            String id = DAHelper.tagKeyToHtmlId(entry.getKey().UUID());
            IntermediateValue value = entry.getValue().value();
            // shown like a row without a value: red, no type
            if (value == null) {
                return new ValueUpdate(id, null, "BAD", "", "", false);
            }
            OPCDAItem item = items.get(entry.getKey());
            // A value with no matching tree leaf is never flagged as a type mismatch.
            boolean typeMissMatch = item != null && !item.typeMatches(value);
            // Severity is sent as its enum constant name.
            return new ValueUpdate(id, value.toString(), value.status().severity().name(), value.status().description(), value.typeToString(), typeMissMatch);
        }).toList());
    }

    /**
     * The sidebar's status list; a changed DA connection since the previous poll triggers
     * ConnectionChanged, on which the overview reloads.
     */
    @GET
    @Path("status/poll")
    @Produces(MediaType.TEXT_HTML)
    public Response statusPoll() {
        DAUAService service = daUaService.get();
        DAConnectionStatus status = service.getDAStatus();
        // The first poll has no previous status and never triggers a reload.
        DAConnectionStatus previous = lastPolledStatus;
        lastPolledStatus = status;
        // LicensesPage is used here only for its sidebar, which is rendered as a bare fragment
        // without a doctype.
        Response.ResponseBuilder response = Response.ok(new LicensesPage(i18N, configurationManager.getLicenseValidationResult(), status, service.getDAServerState())
                .sideBar(null).render());
        // Only a change in connected or in server triggers; a change in nodeCount alone does not.
        // For example, (false, "x") followed by (true, "x") triggers.
        if (previous != null && (previous.connected() != status.connected() || !Objects.equals(previous.server(), status.server()))) {
            // htmx reads this header and fires a ConnectionChanged event in the browser.
            response.header("HX-Trigger", "ConnectionChanged");
        }
        return response.build();
    }

    @GET
    @Path("opcua")
    @Produces(MediaType.TEXT_HTML)
    public String opcUa() {
        DAUAService service = daUaService.get();
        // An absent UA security setting is passed to the page as null.
        return HTTPService.html(new OpcUaUrls(i18N, configurationManager.getLicenseValidationResult(), service.getDAStatus(), service.getDAServerState(),
                service.getUaUrls(), service.getUaSecurity().orElse(null)));
    }

    @GET
    @Path("help")
    @Produces(MediaType.TEXT_HTML)
    public String help() {
        DAUAService service = daUaService.get();
        return HTTPService.html(new HelpPage(i18N, configurationManager.getLicenseValidationResult(), service.getDAStatus(), service.getDAServerState()));
    }

    @GET
    @Path("licenses")
    @Produces(MediaType.TEXT_HTML)
    public String licenses() {
        DAUAService service = daUaService.get();
        return HTTPService.html(new LicensesPage(i18N, configurationManager.getLicenseValidationResult(), service.getDAStatus(), service.getDAServerState()));
    }
}
