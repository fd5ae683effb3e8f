/*
 * Holds the secret that login cookies are built with and the bcrypt hash of the login password,
 * and checks passwords and cookie ages against them.
 */
package de.fenreren.opcdaproxy.config;

import at.favre.lib.crypto.bcrypt.BCrypt;

import de.fenreren.opcdaproxy.http.util.LoginCookieCheck;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Properties;
import java.util.UUID;

public record LoginConfig(String appSecret, String passwordHash) {
    public static final String APP_SECRET = "app.secret";
    public static final String PASSWORD = "app.password";
    public static final String NEW_PASSWORD = "app.password_change";
    public static final String CONFIRM_PASSWORD = "app.password_confirm";

    /**
     * A missing password key yields the hash of a fixed built-in password. A missing secret yields
     * a fresh random UUID, so each call on empty properties gives a different secret, and
     * firstTimeInit saves the first one it gets.
     */
    public static LoginConfig fromProperties(Properties properties) {
        String pwHash = properties.getProperty(PASSWORD);
        if (pwHash == null) {
            pwHash = BCrypt.withDefaults().hashToString(7, "private".toCharArray());
        }

        return new LoginConfig(
                properties.getProperty(APP_SECRET, UUID.randomUUID().toString()),
                pwHash
        );
    }

    public Properties toProperties() {
        final Properties properties = new Properties();
        properties.setProperty(APP_SECRET, appSecret);
        properties.setProperty(PASSWORD, passwordHash);
        return properties;
    }

    public boolean checkPassword(String candidate) {
        return BCrypt.verifyer().verify(candidate.toCharArray(), passwordHash.toCharArray()).verified;
    }

    /**
     * Hashes with bcrypt cost 7, the same cost as the default. The app secret is kept, so cookies
     * already issued stay valid.
     */
    public LoginConfig withChangedPassword(String newPassword) {
        return new LoginConfig(appSecret, BCrypt.withDefaults().hashToString(7, newPassword.toCharArray()));
    }

    public String makeCookie() {
        return new LoginCookieCheck(appSecret).makeCookie(String.valueOf(Instant.now().getEpochSecond()));
    }

    /**
     * The cookie payload is the issue time in epoch seconds, written by makeCookie. It is accepted
     * only within 6 hours of issue: a cookie issued at 1000 fails once the current time reaches
     * 22600.
     */
    public boolean checkCookie(String value) {
        return new LoginCookieCheck(appSecret)
                .readCookie(value)
                .map(Long::parseLong)
                .map(Instant::ofEpochSecond)
                .filter(then -> then.plus(6, ChronoUnit.HOURS).isAfter(Instant.now()))
                .isPresent();
    }
}
