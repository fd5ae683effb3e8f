/*
 * Serves the logs page plus two actions on the lines that AppLogAppender keeps: clearing them and
 * downloading them as one text file. Every request reads the lines afresh.
 */
package de.fenreren.opcdaproxy.http.controller;

import de.fenreren.opcdaproxy.DAUAService;
import de.fenreren.opcdaproxy.config.ConfigurationManager;
import de.fenreren.opcdaproxy.http.HTTPService;
import de.fenreren.opcdaproxy.http.I18N;
import de.fenreren.opcdaproxy.http.pages.LogsPage;
import de.fenreren.opcdaproxy.http.util.AppLogAppender;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.function.Supplier;

/**
 * The logs page: the recent log lines that AppLogAppender keeps.
 */
@Path("/logs")
public class LogViewController {
    private final I18N i18N;
    private final ConfigurationManager configurationManager;
    private final Supplier<DAUAService> daUaService;

    public LogViewController(I18N i18N, ConfigurationManager configurationManager, Supplier<DAUAService> daUaService) {
        this.i18N = i18N;
        this.configurationManager = configurationManager;
        this.daUaService = daUaService;
    }

    @GET
    @Produces(MediaType.TEXT_HTML)
    public String logs() {
        // The service supplies only the DA status and server state shown on the page.
        DAUAService service = daUaService.get();
        return HTTPService.html(new LogsPage(this, i18N, configurationManager.getLicenseValidationResult(),
                service.getDAStatus(), service.getDAServerState(), AppLogAppender.getLines()));
    }

    @POST
    @Path("clear")
    public Response clear() {
        AppLogAppender.clear();
        // Redirecting with 303 after the POST means a browser reload fetches the page instead of
        // clearing again.
        return Response.seeOther(URI.create("/logs")).build();
    }

    @GET
    @Path("download")
    @Produces(MediaType.TEXT_PLAIN + ";charset=UTF-8")
    public Response download() {
        // The lines are joined with no separator because each already ends with the layout's
        // newline.
        return Response.ok(String.join("", AppLogAppender.getLines()))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"opcda-proxy.log\"")
                .build();
    }
}
