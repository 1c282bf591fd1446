/*
 * Stand-in for Renault (the maker's cache client), which no registry serves: the failure of one
 * cache call (cache, action type code, exception).
 */
package com.dortemex.renault.message;

public class CacheErrorMessage {

    private final String cacheName;
    private final int actionType;
    private final Throwable ex;

    public CacheErrorMessage(String cacheName, int actionType, Throwable ex) {
        this.cacheName = cacheName;
        this.actionType = actionType;
        this.ex = ex;
    }

    public String getCacheName() {
        return cacheName;
    }

    public int getActionType() {
        return actionType;
    }

    public Throwable getEx() {
        return ex;
    }
}
