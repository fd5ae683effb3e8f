/*
 * Makes and checks cookie values that cannot be changed without the key. makeCookie appends a
 * URL-safe, unpadded Base64 HMAC-SHA256 of the value. readCookie recomputes that HMAC over
 * everything before the last dot and compares the two, so values may contain dots. Each call gets
 * its own Mac, so one instance can serve several threads.
 */
package de.fenreren.opcdaproxy.http.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs cookie values with an HMAC keyed by the app secret: a cookie is "value.signature".
 */
public class LoginCookieCheck {
    private static final String ALGORITHM = "HmacSHA256";

    private final SecretKeySpec key;

    public LoginCookieCheck(String appSecret) {
        this.key = new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), ALGORITHM);
    }

    public String makeCookie(String value) {
        return value + "." + sign(value);
    }

    /**
     * The value, only when its signature holds.
     */
    public Optional<String> readCookie(String cookie) {
        // A null cookie, or one with no dot, yields an empty Optional.
        int dot = cookie == null ? -1 : cookie.lastIndexOf('.');
        if (dot < 0) {
            return Optional.empty();
        }
        String value = cookie.substring(0, dot);
        byte[] given = cookie.substring(dot + 1).getBytes(StandardCharsets.US_ASCII);
        // MessageDigest.isEqual does not stop at the first differing byte, and a signature of the
        // wrong length simply fails.
        return MessageDigest.isEqual(given, sign(value).getBytes(StandardCharsets.US_ASCII)) ? Optional.of(value) : Optional.empty();
    }

    private String sign(String value) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(key);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
