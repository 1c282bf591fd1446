/*
 * Reports renault cache activity to CAT. Each operation message becomes a transaction named
 * "<cacheName>:<action>" under "Cache.renault", together with a per-second count event, a bucketed
 * latency event and an update of the action type's CapacityBucket through StatusHolder. Multi-gets
 * also get a hit-ratio event. Latency, QPS and hit ratio are bucketed with lookup tables built
 * once from comma-separated thresholds, so finding a value's bucket label takes one array index.
 * Failures while reporting an operation are logged to CAT, set on the transaction and rethrown as
 * PolarisException, while the bucketed event helpers only log a warning.
 */
package com.dortemex.polaris.plugin.renault.monitor;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.dortemex.polaris.excption.PolarisException;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.renault.common.ActionType;
import com.dortemex.renault.message.CacheErrorMessage;
import com.dortemex.renault.message.CacheMessage;

import java.util.List;
import java.util.Map;

public final class MetricsReporter {

    private static final Logger logger = Logger.getLogger(MetricsReporter.class);
    public static final String CACHE_METRICS_PREFIX = "Cache.renault";

    private static final String qpsRangeConfig =
            "10,50,100,300,500,1000,2000,3000,4000,5000,6000,7000,8000,9000,10000,12000,14000,16000,18000,20000,25000,30000";
    /**
     * Table of 30000 entries where index n holds the smallest threshold at or above n; for example
     * qpsRangeArray[250] is 300.
     */
    private static int[] qpsRangeArray = initRangeArray(qpsRangeConfig);

    private static final String hitRatioRangeConfig = "1,5,10,20,30,40,50,60,70,80,90,100";
    private static int[] hitRatioRangeArray = initRangeArray(hitRatioRangeConfig);

    private static final String latencyRangeConfig =
            "5,10,20,30,40,50,60,70,80,90,100,120,150,200,500,1000,2000,5000,10000";
    private static int[] latencyRangeArray = initRangeArray(latencyRangeConfig);


    private MetricsReporter() {
        // no need to create any instance
    }

    public static void reportError(CacheErrorMessage msg) {
        if (msg == null || msg.getEx() == null) {
            logger.info("empty errorMessage received, ignore.");
            return;
        }
        String tsName = msg.getCacheName() + ":" + convertActionType(msg.getActionType());
        Transaction t = null;
        try {
            t = Cat.newTransaction(CACHE_METRICS_PREFIX, tsName);
            // The exception becomes the transaction's status and is also logged to CAT on its own.
            t.setStatus(msg.getEx());
            Cat.logError(msg.getEx());
        } catch (Throwable e) {
            PolarisException pe = new PolarisException(e.getMessage());
            Cat.logError(pe);
            if (t != null) {
                t.setStatus(pe);
            }
            throw pe;
        } finally {
            if (t != null) {
                t.complete();
            }
        }
    }

    /**
     * 上报缓存操作的耗时、按秒计数及批量读取命中率等指标
     */
    public static void reportMetrics(CacheMessage msg) {
        if (msg == null) {
            logger.info("empty cacheMessage received, ignore.");
            return;
        }
        String tsName = msg.getCacheName() + ":" + convertActionType(msg.getActionType());
        Transaction t = null;
        try {
            t = Cat.newTransaction(CACHE_METRICS_PREFIX, tsName);
            t.setStatus("0");
            t.setDurationInMillis(msg.getMillis());
            // Second of the start time shifted to the range 1 to 60; a start time of 125000 gives
            // 125000/1000 % 60 = 5, logged as "Sec 6".
            int second = (int) (msg.getStartTime() / 1000 % 60) + 1;
            Cat.logEvent(CACHE_METRICS_PREFIX + ".count", "Sec " + second);
            // The long duration is cast to int before reportLatency picks its bucket label.
            reportLatency((int) msg.getMillis(), "ms");
            // Adds the operation to the CapacityBucket for its action type.
            StatusHolder.flowIn(msg);
            // The message carries the action type as an int, so it is compared with the enum's
            // ordinal.
            if (msg.getActionType() == ActionType.MULTI_GET.ordinal()) {
                afterMultiGet(msg);
            }
        } catch (Throwable e) {
            PolarisException pe = new PolarisException(e.getMessage());
            Cat.logError(pe);
            if (t  != null) {
                t.setStatus(pe);
            }
            // Rethrown after the transaction status is set; the finally block still completes the
            // transaction.
            throw pe;
        } finally {
            if (t != null) {
                t.complete();
            }
        }
    }

    public static void afterMultiGet(CacheMessage msg) {
        Map<Object, Long> all = msg.getKeyAndSize();
        List<Object> failed = msg.getFailedKey();
        if (all == null || all.size() <= 0) {
            return;
        }
        // A missing failed-key list counts as zero failures.
        int failedCnt = (failed == null ? 0 : failed.size());
        int hit = all.size() - failedCnt;
        // hit is negative only when more keys failed than were requested, and then no ratio is
        // reported.
        if (hit >= 0) {
            // Float math, then truncation: 2 hits of 3 keys gives 66, labeled "<=70" with data
            // "66%, 2 of 3 hit".
            int ratio = (int) (100f * hit / all.size());
            reportHitRatio(ratio, String.format("%s of %s hit", hit, all.size()));
        }
    }

    /**
     * With ascending thresholds, builds a table whose length is the last threshold and whose entry
     * i is the first threshold at or above i. For "1,5,10" the table is [1,1,5,5,5,5,10,10,10,10].
     */
    private static int[] initRangeArray(String rangeConfig) {
        String[] range = rangeConfig.split(",");
        int end = Integer.parseInt(range[range.length - 1]);
        int[] rangeArray = new int[end];
        int rangeIndex = 0;
        for (int i = 0; i < end; i++) {
            if (range.length > rangeIndex) {
                int value = Integer.parseInt(range[rangeIndex]);
                // value was read before the index advances, so an index equal to a threshold still
                // maps to that threshold: index 10 gives 10, and index 11 gives 50.
                if (i >= value) {
                    rangeIndex++;
                }
                rangeArray[i] = value;
            }
        }
        return rangeArray;
    }

    static void reportQps(String eventName, int count) {
        try {
            if (qpsRangeArray != null && qpsRangeArray.length > 0) {
                String value = ">=" + qpsRangeArray[qpsRangeArray.length - 1];
                // Counts at or above the table length, such as 30000, are logged as ">=30000". A
                // negative count throws here; the exception is caught and only logged.
                if (qpsRangeArray.length > count) {
                    // For example, a count of 250 is logged as "<=300".
                    value = "<=" + qpsRangeArray[count];
                }
                Cat.logEvent(eventName, value, "0", String.valueOf(count));
            }
        } catch (Throwable t) {
            logger.warn("error while logging qps:" + t.getMessage());
        }
    }

    private static void reportHitRatio(int hitRatio, String desc) {
        try {
            if (hitRatioRangeArray != null && hitRatioRangeArray.length > 0) {
                String type = CACHE_METRICS_PREFIX + ".mGet.hitRatio";
                String value = "=" + hitRatioRangeArray[hitRatioRangeArray.length - 1];
                // A ratio of 100 is past the table's last index, 99, so it is labeled "=100".
                if (hitRatio < hitRatioRangeArray.length) {
                    value = "<=" + hitRatioRangeArray[hitRatio];
                }
                Cat.logEvent(type, value, "0", hitRatio + "%, " + desc);
            }
        } catch (Throwable t) {
            logger.warn("error while logging key hit ratio:" + t.getMessage());
        }
    }

    public static void reportLatency(int time, String desc) {
        try {
            if (latencyRangeArray != null && latencyRangeArray.length > 0) {
                String type = CACHE_METRICS_PREFIX + ".latency";
                String value = ">=" + latencyRangeArray[latencyRangeArray.length - 1];
                // For example, 130 is labeled "<=150" with data "130#ms", and 10000 or more is
                // labeled ">=10000"; a negative time throws here and is only logged.
                if (latencyRangeArray.length > time) {
                    value = "<=" + latencyRangeArray[time];
                }
                Cat.logEvent(type, value, "0", (desc != null ? (time + "#" + desc) : time + ""));
            }
        } catch (Throwable t) {
            logger.warn("error while logging time:" + t.getMessage());
        }
    }

    /**
     * Maps an ActionType ordinal to the label used in transaction names; SET becomes "add" and
     * DELETE becomes "remove", and any other ordinal gives "undefined" with a warning.
     */
    public static String convertActionType(int actType) {
        if (actType == ActionType.GET.ordinal()) {
            return "get";
        } else if (actType == ActionType.MULTI_GET.ordinal()) {
            return "mGet";
        } else if (actType == ActionType.SET.ordinal()) {
            return "add";
        } else if (actType == ActionType.MULTI_SET.ordinal()) {
            return "mSet";
        } else if (actType == ActionType.DELETE.ordinal()) {
            return "remove";
        } else if (actType == ActionType.MULTI_DELETE.ordinal()) {
            return "mDel";
        }
        logger.warn("unrecognized cache type: " + actType);
        return "undefined";
    }


}
