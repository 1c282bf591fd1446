/*
 * Checks that MetricsReporter turns cache messages into CAT messages. A multi-get becomes a
 * Cache.renault transaction named cache:action, with count, latency and hit-ratio children. An
 * error becomes a transaction whose status is the exception class, with the exception logged under
 * it; messages without an exception are ignored. Latency, qps and hit ratio are sorted into named
 * ranges: values past the top range are capped, and negative or inconsistent values report
 * nothing. Each test opens a transaction first, so that the reported messages have a parent whose
 * children can be read back.
 */
package com.dortemex.polaris.plugin.renault.monitor;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.dortemex.renault.common.ActionType;
import com.dortemex.renault.message.CacheErrorMessage;
import com.dortemex.renault.message.CacheMessage;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.dortemex.polaris.plugin.renault.CatRecorder.describe;
import static com.dortemex.polaris.plugin.renault.CatRecorder.openChildren;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricsReporterTest {

    /**
     * Builds count keys, k0 up to k(count-1), each mapped to 10; the key lists passed after them
     * name some of these keys.
     */
    private static Map<Object, Long> keys(int count) {
        Map<Object, Long> keys = new HashMap<>();
        for (int i = 0; i < count; i++) {
            keys.put("k" + i, 10L);
        }
        return keys;
    }

    /**
     * Renders each child as one string through CatRecorder.describe; assertInstanceOf also fails
     * the test if the message is not a Transaction.
     */
    private static List<String> childrenOf(Message message) {
        List<String> children = new ArrayList<>();
        for (Message child : assertInstanceOf(Transaction.class, message).getChildren()) {
            children.add(describe(child));
        }
        return children;
    }

    @Test
    void aMultiGetIsReportedAsACacheTransactionWithItsCountLatencyAndHitRatio() {
        Transaction test = Cat.newTransaction("Test", "metrics");
        // Eight keys with two of them listed give 6 of 8 hits, or 75%, which falls in the <=80
        // range; the 12 ms duration falls in the <=20 latency range.
        MetricsReporter.reportMetrics(new CacheMessage("user", ActionType.MULTI_GET.ordinal(), 12, 125000L,
                keys(8), Arrays.<Object>asList("k0", "k1")));

        List<Message> reported = test.getChildren();
        assertEquals(1, reported.size());
        Transaction cache = (Transaction) reported.get(0);
        // The MULTI_GET ordinal is named mGet, so the transaction is named user:mGet and its
        // status is "0".
        assertEquals("Cache.renault user:mGet 0", cache.getType() + " " + cache.getName() + " " + cache.getStatus());
        assertEquals(12, cache.getDurationInMillis());
        assertEquals(Arrays.asList("Cache.renault.count Sec 6 0 ",
                "Cache.renault.latency <=20 0 12#ms",
                "Cache.renault.mGet.hitRatio <=80 0 75%, 6 of 8 hit"), childrenOf(cache));
    }

    @Test
    void anErrorIsReportedAsAFailedCacheTransactionAndAMessageWithoutExceptionIsIgnored() {
        Transaction test = Cat.newTransaction("Test", "errors");
        // Neither this message without an exception nor the null that follows produces output;
        // only the third call does.
        MetricsReporter.reportError(new CacheErrorMessage("user", ActionType.DELETE.ordinal(), null));
        MetricsReporter.reportError(null);
        MetricsReporter.reportError(new CacheErrorMessage("user", ActionType.DELETE.ordinal(),
                new IllegalStateException("down")));

        // DELETE is named remove, and the failed transaction takes the exception's class name as
        // its status.
        assertEquals(Collections.singletonList("Cache.renault user:remove java.lang.IllegalStateException "), openChildren());
        // The single child of the cache transaction is the logged exception, with ERROR status and
        // the exception's message.
        List<String> logged = childrenOf(test.getChildren().get(0));
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).startsWith("RuntimeException java.lang.IllegalStateException ERROR "
                + "java.lang.IllegalStateException: down"), logged.get(0));
    }

    @Test
    void latencyQpsAndHitRatioFallIntoTheirRangesAndOutOfRangeValuesAreCappedOrDropped() {
        Cat.newTransaction("Test", "ranges");
        // Latency 10 falls in <=10 with a "#ms" suffix, 11 with a null unit falls in <=20 with no
        // suffix, 10000 goes to >=10000, and -1 reports nothing.
        MetricsReporter.reportLatency(10, "ms");
        MetricsReporter.reportLatency(11, null);
        MetricsReporter.reportLatency(10000, "ms");
        MetricsReporter.reportLatency(-1, "ms");
        // Qps 0 falls in <=10, 29999 in <=30000, 30000 in >=30000, and -1 reports nothing.
        MetricsReporter.reportQps("qps", 0);
        MetricsReporter.reportQps("qps", 29999);
        MetricsReporter.reportQps("qps", 30000);
        MetricsReporter.reportQps("qps", -1);
        // Three keys with a null list give 100% (=100); two keys with both listed give 0 of 2
        // (<=1); one key with a two-entry list and an empty map report nothing.
        MetricsReporter.afterMultiGet(new CacheMessage("user", 1, 1, 0, keys(3), null));
        MetricsReporter.afterMultiGet(new CacheMessage("user", 1, 1, 0, keys(2), Arrays.<Object>asList("k0", "k1")));
        MetricsReporter.afterMultiGet(new CacheMessage("user", 1, 1, 0, keys(1), Arrays.<Object>asList("k0", "x")));
        MetricsReporter.afterMultiGet(new CacheMessage("user", 1, 1, 0, Collections.emptyMap(), null));

        assertEquals(Arrays.asList("Cache.renault.latency <=10 0 10#ms",
                "Cache.renault.latency <=20 0 11",
                "Cache.renault.latency >=10000 0 10000#ms",
                "qps <=10 0 0",
                "qps <=30000 0 29999",
                "qps >=30000 0 30000",
                "Cache.renault.mGet.hitRatio =100 0 100%, 3 of 3 hit",
                "Cache.renault.mGet.hitRatio <=1 0 0%, 0 of 2 hit"), openChildren());
    }

    @Test
    void actionTypeCodesAreNamedByTheirOrdinal() {
        // The six ordinals map to get, mGet, add, mSet, remove and mDel, and a code one past the
        // last gives "undefined".
        List<String> names = new ArrayList<>();
        for (ActionType type : ActionType.values()) {
            names.add(MetricsReporter.convertActionType(type.ordinal()));
        }
        names.add(MetricsReporter.convertActionType(ActionType.values().length));
        assertEquals(Arrays.asList("get", "mGet", "add", "mSet", "remove", "mDel", "undefined"), names);
    }
}
