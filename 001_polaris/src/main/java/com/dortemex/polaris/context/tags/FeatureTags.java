/*
 * Holds string feature tags in a ConcurrentHashMap, so several threads can put, read and remove
 * them at once; getTags returns that live map itself, not a snapshot.
 */
package com.dortemex.polaris.context.tags;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 特征标记
 */
public class FeatureTags {
    private Map<String, String> tags = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap rejects null, so a null key or value throws NullPointerException here and
     * in putAll.
     */
    public void put(String key, String value) {
        tags.put(key, value);
    }

    public void putAll(Map<String, String> passthoughTags) {
        tags.putAll(passthoughTags);
    }


    public String get(String key) {
        return tags.get(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }


    public Map<String, String> getTags() {
        return tags;
    }


}
