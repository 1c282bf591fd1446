/*
 * Stand-in for Renault (the maker's cache client), which no registry serves: the metrics of one
 * cache call (cache, action type code, duration, start time, keys with their sizes, failed keys).
 */
package com.dortemex.renault.message;

import java.util.List;
import java.util.Map;

public class CacheMessage {

    private final String cacheName;
    private final int actionType;
    private final long millis;
    private final long startTime;
    private final Map<Object, Long> keyAndSize;
    private final List<Object> failedKey;

    public CacheMessage(String cacheName, int actionType, long millis, long startTime,
                        Map<Object, Long> keyAndSize, List<Object> failedKey) {
        this.cacheName = cacheName;
        this.actionType = actionType;
        this.millis = millis;
        this.startTime = startTime;
        this.keyAndSize = keyAndSize;
        this.failedKey = failedKey;
    }

    public String getCacheName() {
        return cacheName;
    }

    public int getActionType() {
        return actionType;
    }

    public long getMillis() {
        return millis;
    }

    public long getStartTime() {
        return startTime;
    }

    public Map<Object, Long> getKeyAndSize() {
        return keyAndSize;
    }

    public List<Object> getFailedKey() {
        return failedKey;
    }
}
