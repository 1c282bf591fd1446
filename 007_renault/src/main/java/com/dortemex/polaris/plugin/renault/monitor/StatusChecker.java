package com.dortemex.polaris.plugin.renault.monitor;

import java.util.Map;

/**
 * Started by {@link StatusHolder#init()}: about once a second, reports the last second's request
 * count of every action type and clears the counters of older seconds.
 */
class StatusChecker implements Runnable {

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
            for (Map.Entry<Integer, CapacityBucket> entry : StatusHolder.getCapacityBuckets().entrySet()) {
                // Example event name: "Cache.renault.get.qps".
                String eventName = MetricsReporter.CACHE_METRICS_PREFIX + "."
                        + MetricsReporter.convertActionType(entry.getKey()) + ".qps";
                MetricsReporter.reportQps(eventName, entry.getValue().getRequestsInLastSecond());
                entry.getValue().resetCountersOfSecond();
            }
        }
    }
}
