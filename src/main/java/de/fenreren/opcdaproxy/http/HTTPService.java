package de.fenreren.opcdaproxy.http;

import de.fenreren.opcdaproxy.DAUAService;
import de.fenreren.opcdaproxy.IService;
import de.fenreren.opcdaproxy.config.ConfigurationManager;
import de.fenreren.opcdaproxy.config.HTTPConfig;
import de.fenreren.opcdaproxy.config.LoginConfig;
import de.fenreren.opcdaproxy.da.DaServerDiscovery;
import de.fenreren.opcdaproxy.http.controller.ConfigurationController;
import de.fenreren.opcdaproxy.http.controller.LogViewController;
import de.fenreren.opcdaproxy.http.controller.PageController;
import de.fenreren.opcdaproxy.http.pages.LoginPage;

import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Optional;
import java.util.function.Supplier;

import org.glassfish.grizzly.http.server.CLStaticHttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The web UI: Jersey resources on a Grizzly server, every path but /login and /static/ behind the
 * login cookie. Also the resource for login and logout.
 */
@Path("/")
public class HTTPService implements IService {
    private static final Logger LOG = LoggerFactory.getLogger(HTTPService.class);
    /**
     * checkLogin reads this cookie name and login and logout write it, so all three must agree on
     * it.
     */
    private static final String LOGIN_COOKIE = "opcda-login";

    private final Supplier<Optional<DAUAService>> daUaService;
    private final ConfigurationManager configurationManager;
    private final DaServerDiscovery daServerDiscovery;
    private final I18N i18N = I18N.getDefaultInstance();
    /**
     * init sets this and start and stop use it, so calling either before init throws a
     * NullPointerException.
     */
    private HttpServer server;

    public HTTPService(Supplier<Optional<DAUAService>> daUaService, ConfigurationManager configurationManager, DaServerDiscovery daServerDiscovery) {
        this.daUaService = daUaService;
        this.configurationManager = configurationManager;
        this.daServerDiscovery = daServerDiscovery;
    }

    /**
     * Adds the HTML5 doctype in front of the rendered tree; each full page of this class and the
     * controllers goes through here.
     */
    public static String html(HtmlPage page) {
        return "<!DOCTYPE html>\n" + page.outerHtml().render();
    }

    @Override
    public void init() {
        // Stands in while the DA-UA service is starting or retrying: not connected, no tree, no
        // values, the configured DA url.
        DAUAService notStarted = new DAUAService(configurationManager, daServerDiscovery);
        // Evaluated on every request, so the controllers see a service that starts, restarts or
        // stops after init without being registered again.
        Supplier<DAUAService> current = () -> daUaService.get().orElse(notStarted);

        // The cast turns the method reference into a ContainerRequestFilter, which Jersey applies
        // to requests for every resource registered here.
        ResourceConfig application = new ResourceConfig()
                .register((ContainerRequestFilter) this::checkLogin)
                .register(this)
                .register(MultiPartFeature.class)
                .register(new LogViewController(i18N, configurationManager, current))
                .register(new PageController(i18N, configurationManager, current))
                .register(new ConfigurationController(i18N, configurationManager, daServerDiscovery, daUaService, current));

        HTTPConfig config = configurationManager.getHttpConfig();
        // false leaves the server unstarted until start; the trailing slash mounts the resources
        // at the root.
        server = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://" + config.bindAddress() + ":" + config.bindPort() + "/"), application, false);
        // Grizzly serves these files itself, outside Jersey, so checkLogin never sees requests
        // under /static/.
        server.getServerConfiguration().addHttpHandler(new CLStaticHttpHandler(HTTPService.class.getClassLoader(), "/static/"), "/static/");
    }

    @Override
    public void start() {
        try {
            server.start();
        } catch (IOException e) {
            // A bind failure, for example a port already in use, comes out as an
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
        LOG.info("Web UI at http://{}:{}/", configurationManager.getHttpConfig().bindAddress(), configurationManager.getHttpConfig().bindPort());
    }

    @Override
    public void stop() {
        // shutdownNow closes the open connections instead of waiting for them to finish.
        server.shutdownNow();
    }

    /**
     * The path is relative to the application root and has no leading slash, so both GET and POST
     * /login give "login" and pass the check. Every other path needs a cookie that the login
     * configuration accepts; otherwise the request is answered with a 303 redirect to /login.
     */
    private void checkLogin(ContainerRequestContext request) {
        Cookie cookie = request.getCookies().get(LOGIN_COOKIE);
        if (!request.getUriInfo().getPath().equals("login")
                && (cookie == null || !configurationManager.getLoginConfig().checkCookie(cookie.getValue()))) {
            // abortWith ends the request before any resource method runs.
            request.abortWith(Response.seeOther(URI.create("/login")).build());
        }
    }

    @GET
    @Path("login")
    @Produces(MediaType.TEXT_HTML)
    public String loginPage() {
        return html(new LoginPage(i18N));
    }

    @POST
    @Path("login")
    @Produces(MediaType.TEXT_HTML)
    public Response login(@FormParam(LoginConfig.PASSWORD) String password) {
        LoginConfig loginConfig = configurationManager.getLoginConfig();
        // A missing or empty password never reaches checkPassword. The login page is rendered
        // again with its error flag set, and there is no redirect.
        if (password == null || password.isEmpty() || !loginConfig.checkPassword(password)) {
            return Response.ok(html(new LoginPage(i18N, true))).build();
        }
        // DEFAULT_MAX_AGE is -1, so the cookie carries no Max-Age and the browser drops it when it
        // closes.
        return Response.seeOther(URI.create("/")).cookie(loginCookie(loginConfig.makeCookie(), NewCookie.DEFAULT_MAX_AGE)).build();
    }

    @POST
    @Path("logout")
    public Response logout() {
        // An empty value with a max age of 0 makes the browser delete the cookie. The path is the
        // same one that login sets, so it replaces that cookie.
        return Response.seeOther(URI.create("/login")).cookie(loginCookie("", 0)).build();
    }

    private static NewCookie loginCookie(String value, int maxAge) {
        // Path / sends the cookie with every page; httpOnly keeps it out of reach of page scripts.
        return new NewCookie.Builder(LOGIN_COOKIE).value(value).path("/").maxAge(maxAge).httpOnly(true).build();
    }
}
