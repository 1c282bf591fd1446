package com.dortemex.polaris.utils;

import com.google.gson.Gson;

public class JsonUtils {

    private static final Gson GSON = new Gson();

    /**
     * Any object, arrays included, as JSON; null when it cannot be written, so tracing never
     * fails the traced call.
     */
    public static String toJson(Object value) {
        try {
            return GSON.toJson(value);
        } catch (Throwable e) {
            return null;
        }
    }
}
