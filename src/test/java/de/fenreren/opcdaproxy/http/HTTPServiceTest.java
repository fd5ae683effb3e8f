package de.fenreren.opcdaproxy.http;

import de.fenreren.opcdaproxy.config.ConfigurationManager;
import de.fenreren.opcdaproxy.config.HTTPConfig;
import de.fenreren.opcdaproxy.da.DaServerDiscovery;
import de.fenreren.opcdaproxy.http.util.AppLogAppender;
import de.fenreren.opcdaproxy.http.util.LoginCookieCheck;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.*;

class HTTPServiceTest {
    @TempDir
    Path folder;
    ConfigurationManager configurationManager;
    HTTPService httpService;
    String base;
    final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeEach
    void start() throws Exception {
        AppLogAppender.initAppLogAppender();
        DaServerDiscovery discovery = new DaServerDiscovery();
        configurationManager = new ConfigurationManager(folder, discovery);
        configurationManager.init();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        configurationManager.updateHttpConfig(new HTTPConfig("127.0.0.1", port));
        httpService = new HTTPService(Optional::empty, configurationManager, discovery);
        httpService.init();
        httpService.start();
        base = "http://127.0.0.1:" + port;
    }

    @AfterEach
    void stop() {
        httpService.stop();
    }

    HttpResponse<String> get(String path, String cookie) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> login(String password) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("app.password=" + password)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void logsPageNeedsTheLogin() throws Exception {
        HttpResponse<String> anonymous = get("/logs", null);
        assertEquals(303, anonymous.statusCode());
        assertEquals(base + "/login", anonymous.headers().firstValue("Location").orElseThrow());

        assertTrue(login("wrong").body().contains("is-invalid"));

        HttpResponse<String> loggedIn = login("private");
        assertEquals(303, loggedIn.statusCode());
        String cookie = loggedIn.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];

        LoggerFactory.getLogger(HTTPServiceTest.class).info("a line for the logs page");
        HttpResponse<String> logs = get("/logs", cookie);
        assertEquals(200, logs.statusCode());
        assertTrue(logs.body().contains("a line for the logs page"));
    }

    @Test
    void tamperedCookieIsRefused() throws Exception {
        LoginCookieCheck check = new LoginCookieCheck("secret");
        String cookie = check.makeCookie("1700000000");
        assertEquals(Optional.of("1700000000"), check.readCookie(cookie));
        assertEquals(Optional.empty(), check.readCookie("1800000000" + cookie.substring(10)));
        assertEquals(Optional.empty(), new LoginCookieCheck("other").readCookie(cookie));
    }
}
