/*
 * Serializes objects to JSON with one shared default Gson, which is thread-safe.
 */
package de.fenreren.opcdaproxy.http.util;

import com.google.gson.Gson;

public final class JsonTool {
    private static final Gson GSON = new Gson();

    private JsonTool() {
    }

    public static String json(Object value) {
        return GSON.toJson(value);
    }
}
