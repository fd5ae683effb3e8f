package de.fenreren.opcdaproxy.http;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The web UI's texts, read from the English message bundle and formatted with MessageFormat.
 */
public final class I18N {
    private static final I18N DEFAULT = new I18N(ResourceBundle.getBundle("de.fenreren.opcdaproxy.http.messages", Locale.ENGLISH));

    private final ResourceBundle bundle;

    private I18N(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public static I18N getDefaultInstance() {
        return DEFAULT;
    }

    public String format(String key, Object... args) {
        return new MessageFormat(bundle.getString(key), Locale.ENGLISH).format(args);
    }
}
