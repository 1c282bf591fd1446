/*
 * Keeps one CapacityBucket per action type in a static concurrent map shared across the process,
 * and feeds each cache message's start time into the bucket for its type. init starts the daemon
 * thread running StatusChecker; the synchronized flag check means repeated calls start it at most
 * once.
 */
package com.dortemex.polaris.plugin.renault.monitor;

import com.dortemex.renault.message.CacheMessage;

import java.util.concurrent.ConcurrentHashMap;

public final class StatusHolder{
    private static ConcurrentHashMap<Integer, CapacityBucket> capacityBuckets
            = new ConcurrentHashMap<Integer, CapacityBucket>();
    private static volatile boolean initialized = false;

    public static synchronized void init() {
        if (!initialized) {
            initialized = true;
            Thread t = new Thread(new StatusChecker());
            t.setName("Renault-Status-Checker");
            t.setDaemon(true);
            t.start();
        }
    }
    static ConcurrentHashMap<Integer, CapacityBucket> getCapacityBuckets() {
        return capacityBuckets;
    }
    public static void flowIn(CacheMessage cacheMessage) {
        CapacityBucket bucket = retrieveCapacityBucket(cacheMessage.getActionType());
        bucket.flowIn(cacheMessage.getStartTime());
    }
    /**
     * Two threads may both build a bucket, but putIfAbsent keeps only the first one and the other
     * thread uses the stored bucket, so each type's counts land in a single bucket.
     */
    private static CapacityBucket retrieveCapacityBucket(Integer opType) {
        CapacityBucket bucket = capacityBuckets.get(opType);
        if (bucket == null) {
            CapacityBucket newBucket = new CapacityBucket();
            bucket = capacityBuckets.putIfAbsent(opType, newBucket);
            if (bucket == null) {
                bucket = newBucket;
            }
        }
        return bucket;
    }

}
