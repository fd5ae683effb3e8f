/*
 * Starts a real HTTP service before each test on a free loopback port, backed by a fresh
 * configuration in a temporary folder, and drives it with a JDK HttpClient. get and post attach an
 * optional cookie. login posts the password form, expects a 303 redirect and keeps only the
 * name=value part of Set-Cookie for later requests. The DA/UA service reaches the pages through an
 * AtomicReference that the supplier reads on each call, so a service set after startup is still
 * seen. The tests cover login gating, page contents, form validation against the saved files, and
 * static files.
 */
package de.fenreren.opcdaproxy.http;

import de.fenreren.opcdaproxy.DAUAService;
import de.fenreren.opcdaproxy.DAUAServiceTest;
import de.fenreren.opcdaproxy.config.ConfigurationManager;
import de.fenreren.opcdaproxy.config.HTTPConfig;
import de.fenreren.opcdaproxy.da.DAHelper;
import de.fenreren.opcdaproxy.da.DaServerDiscovery;
import de.fenreren.opcdaproxy.http.util.AppLogAppender;
import de.fenreren.opcdaproxy.http.util.LoginCookieCheck;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.*;

class HTTPServiceTest {
    @TempDir
    Path folder;
    /**
     * Empty unless a test sets it; stop() shuts down whatever service it holds at the end.
     */
    final AtomicReference<DAUAService> running = new AtomicReference<>();
    /**
     * Pinned to HTTP/1.1 so plain-text requests go out without an HTTP/2 upgrade attempt.
     */
    final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    final I18N i18N = I18N.getDefaultInstance();
    DaServerDiscovery discovery;
    ConfigurationManager configurationManager;
    HTTPService httpService;
    String base;

    @BeforeEach
    void start() throws Exception {
        // Set up before the service starts, so that a line logged later in a test can appear on
        // the logs page.
        AppLogAppender.initAppLogAppender();
        discovery = new DaServerDiscovery();
        configurationManager = new ConfigurationManager(folder, discovery);
        // init prepares the configuration in the temporary folder. The tests later read
        // opcda-proxy.properties and secret.properties from that folder.
        configurationManager.init();
        int port = DAUAServiceTest.freePort();
        // The port is stored before HTTPService is built and started, so the service listens on
        // it. base below uses the same port.
        configurationManager.updateHttpConfig(new HTTPConfig("127.0.0.1", port));
        httpService = new HTTPService(() -> Optional.ofNullable(running.get()), configurationManager, discovery);
        httpService.init();
        httpService.start();
        base = "http://127.0.0.1:" + port;
    }

    @AfterEach
    void stop() {
        httpService.stop();
        Optional.ofNullable(running.get()).ifPresent(DAUAService::stop);
    }

    /**
     * A null cookie sends an anonymous request.
     */
    HttpResponse<String> get(String path, String cookie) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The caller picks the Content-Type because both URL-encoded forms and multipart bodies are
     * sent.
     */
    HttpResponse<String> post(String path, String cookie, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Returns only the body, leaving the status unchecked, so that error pages can be asserted by
     * their text.
     */
    String postForm(String path, String cookie, String form) throws Exception {
        return post(path, cookie, "application/x-www-form-urlencoded", form).body();
    }

    String login(String password) throws Exception {
        HttpResponse<String> response = post("/login", null, "application/x-www-form-urlencoded", "app.password=" + password);
        assertEquals(303, response.statusCode());
        // Set-Cookie carries attributes after the first ';'. Only the leading name=value pair is
        // sent back in the Cookie header. A missing header fails the test through orElseThrow.
        return response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    String config() throws Exception {
        return Files.readString(folder.resolve("opcda-proxy.properties"));
    }

    @Test
    void logsPageNeedsTheLogin() throws Exception {
        HttpResponse<String> anonymous = get("/logs", null);
        assertEquals(303, anonymous.statusCode());
        // The redirect target is compared as a full URL built from base.
        assertEquals(base + "/login", anonymous.headers().firstValue("Location").orElseThrow());

        // A wrong password gets no redirect; the returned page holds the localized error text.
        assertTrue(postForm("/login", null, "app.password=wrong").contains(i18N.format("webui.login.errormessage")));

        // The fresh configuration accepts "private" as the login password; every test that logs in
        // relies on this.
        String cookie = login("private");
        LoggerFactory.getLogger(HTTPServiceTest.class).info("a line for the logs page");
        HttpResponse<String> logs = get("/logs", cookie);
        assertEquals(200, logs.statusCode());
        assertTrue(logs.body().contains("a line for the logs page"));
    }

    @Test
    void tamperedCookieIsRefused() {
        // The cookie made with one key must read back its own payload. It must be refused once
        // altered or when checked with a different key.
        LoginCookieCheck check = new LoginCookieCheck("secret");
        String cookie = check.makeCookie("1700000000");
        assertEquals(Optional.of("1700000000"), check.readCookie(cookie));
        // The first ten characters, the length of the payload, are swapped for another value while
        // the rest of the cookie is kept. readCookie must notice the change and return empty.
        assertEquals(Optional.empty(), check.readCookie("1800000000" + cookie.substring(10)));
        assertEquals(Optional.empty(), new LoginCookieCheck("other").readCookie(cookie));
    }

    @Test
    void pagesShowTheRunningService() throws Exception {
        // Filling the reference makes the supplier hand this service to the pages. stop() shuts it
        // down after the test.
        running.set(DAUAServiceTest.startService(configurationManager, discovery, false));
        String cookie = login("private");

        String overview = get("/", cookie).body();
        assertTrue(overview.contains("test1") && overview.contains("test4"));
        String values = get("/min", cookie).body();
        for (String item : new String[]{"test1", "test2", "b.test3", "b.test4"}) {
            // The /min text must hold, for each item, its HTML id from tagKeyToHtmlId followed
            // directly by a value field.
            assertTrue(values.contains("\"id\":\"" + DAHelper.tagKeyToHtmlId(item) + "\",\"value\":\""), item);
        }
        assertTrue(values.contains("\"severity\":\"UNCERTAIN\""));

        String opcUa = get("/opcua", cookie).body();
        // Every UA URL the running service reports must be listed on the /opcua page.
        running.get().getUaUrls().forEach(url -> assertTrue(opcUa.contains(url), url));
        assertTrue(get("/licenses", cookie).body().contains("Grant of Copyright License"));
    }

    @Test
    void statusPollHoldsTheSidebarStatus() throws Exception {
        // No service is set here, so the polled sidebar fragment shows the disconnected status.
        HttpResponse<String> poll = get("/status/poll", login("private"));
        assertTrue(poll.body().contains("id=\"sidebarstatus\""));
        assertTrue(poll.body().contains(i18N.format("webui.status.disconnected")));
    }

    @Test
    void daAndUaFormsSaveValidInputOnly() throws Exception {
        String cookie = login("private");
        // A refused DA server name shows the error and leaves the properties file unchanged. NOOP
        // is accepted and written.
        assertTrue(postForm("/configuration/da", cookie, "opc.da.server.url=OTHER").contains(i18N.format("webui.config.da.server.errormessage")));
        assertFalse(config().contains("opc.da.server.url=OTHER"));
        postForm("/configuration/da", cookie, "opc.da.server.url=NOOP");
        assertTrue(config().contains("opc.da.server.url=NOOP"));

        // Form decoding turns '+' into a space and '%21' into '!', so the hostname holds
        // characters the form rejects. The next post uses a dotted number out of range.
        assertTrue(postForm("/configuration/ua", cookie, "opc.ua.hostname=bad+host%21").contains(i18N.format("webui.config.hostname.errormessage")));
        assertTrue(postForm("/configuration/ua", cookie, "opc.ua.hostname=300.1.1.1").contains(i18N.format("webui.config.hostname.errormessage")));
        // Security stays at its stored true after the refused posts. The valid post carries no
        // security field, and saving it stores false.
        assertTrue(config().contains("opc.ua.security.enable=true"));
        postForm("/configuration/ua", cookie, "opc.ua.hostname=gateway.example");
        assertTrue(config().contains("opc.ua.hostname=gateway.example"));
        assertTrue(config().contains("opc.ua.security.enable=false"));
    }

    @Test
    void licenseFormRefusesEmptyAndUnreadableFiles() throws Exception {
        String cookie = login("private");
        String boundary = "licenseboundary";
        // A multipart body with one part named config.license whose content between the blank line
        // and the closing boundary is empty.
        String emptyFile = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"config.license\"; filename=\"license\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n\r\n--" + boundary + "--\r\n";
        String type = "multipart/form-data; boundary=" + boundary;
        assertTrue(post("/configuration/license", cookie, type, emptyFile).body().contains(i18N.format("webui.config.load.license.errormessage")));
        // Gives the part non-empty content that cannot be used as a license. This must yield the
        // save error rather than the load error.
        String unreadable = emptyFile.replace("\r\n\r\n\r\n", "\r\n\r\nAAAAAg==\r\n");
        assertTrue(post("/configuration/license", cookie, type, unreadable).body().contains(i18N.format("webui.config.save.license.errormessage")));
        // Neither refused upload may leave a license file in the configuration folder.
        assertFalse(Files.exists(folder.resolve("license")));
    }

    @Test
    void passwordFormChangesTheLoginPassword() throws Exception {
        String cookie = login("private");
        assertTrue(postForm("/configuration/password", cookie, "app.password=wrong&app.password_change=new&app.password_confirm=new")
                .contains(i18N.format("webui.config.current.password.errormessage")));
        assertTrue(postForm("/configuration/password", cookie, "app.password=private&app.password_change=new&app.password_confirm=other")
                .contains(i18N.format("webui.config.confirm.password.errormessage")));
        // The secret file is captured before the successful change so that a rewrite can be
        // detected afterwards.
        String secret = Files.readString(folder.resolve("secret.properties"));
        assertTrue(postForm("/configuration/password", cookie, "app.password=private&app.password_change=new&app.password_confirm=new")
                .contains(i18N.format("webui.config.password.changed.text")));
        assertNotEquals(secret, Files.readString(folder.resolve("secret.properties")));
        // login asserts the 303 redirect, so this line proves the new password now works.
        login("new");
    }

    @Test
    void everyStaticFileThePagesLinkIsServed() throws Exception {
        // Collects the links from the anonymous login page and from the help page behind the
        // login. The static files themselves are fetched without a cookie.
        String pages = get("/login", null).body() + get("/help", login("private")).body();
        Matcher link = Pattern.compile("(?:href|src)=\"(/static/[^\"]+)\"").matcher(pages);
        int links = 0;
        while (link.find()) {
            assertEquals(200, get(link.group(1), null).statusCode(), link.group(1));
            links++;
        }
        // Requiring more than twenty links keeps the test from passing when the pattern matches
        // nothing.
        assertTrue(links > 20);
    }
}
