/*
 * Stand-in for Orion (the maker's request-context library), which no registry serves: a
 * per-thread carrier of string values, with only the members Polaris calls.
 */
package com.dortemex.orion.api.context;

import java.util.HashMap;
import java.util.Map;

public class OrionTracer {

    private final ThreadLocal<Map<String, String>> values = ThreadLocal.withInitial(HashMap::new);

    public void put(String key, String value) {
        values.get().put(key, value);
    }

    public String get(String key) {
        return values.get().get(key);
    }
}
