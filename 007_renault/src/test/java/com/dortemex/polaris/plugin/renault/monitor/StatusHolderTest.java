/*
 * Checks that StatusHolder counts calls per second for each action type in a CapacityBucket, keyed
 * by the call's start time. The tests read the last second's count, reset seconds that are stale,
 * and inspect a bucket's private counterBySecond map by reflection, keyed by the second of the
 * minute. init must start exactly one daemon thread named Renault-Status-Checker. That thread
 * sends each type's qps through CAT and performs the same reset, which the second test observes
 * through CatRecorder.SENT.
 */
package com.dortemex.polaris.plugin.renault.monitor;

import com.dianping.cat.message.Message;
import com.dianping.cat.message.spi.MessageTree;
import com.dortemex.polaris.plugin.renault.CatRecorder;
import com.dortemex.renault.common.ActionType;
import com.dortemex.renault.message.CacheMessage;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StatusHolderTest {

    /**
     * Only the action type and the start time matter here; the bucket counts by start time.
     */
    private static void flowIn(ActionType type, long startTime) {
        StatusHolder.flowIn(new CacheMessage("user", type.ordinal(), 1, startTime, null, null));
    }

    /**
     * Now, moved to the start of a second when this one is nearly over, so that "the last second"
     * does not change under the test.
     */
    private static long earlyInASecond() throws InterruptedException {
        // If more than 700 ms of the current second are gone, it sleeps to the start of the next
        // one: at 850 ms past it sleeps 150 ms. This leaves at least 300 ms in which now - 1000
        // stays "the last second".
        long now = System.currentTimeMillis();
        if (now % 1000 > 700) {
            Thread.sleep(1000 - now % 1000);
            now = System.currentTimeMillis();
        }
        return now;
    }

    @SuppressWarnings("unchecked")
    private static int countOfSecond(CapacityBucket bucket, long timestamp) throws Exception {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timestamp);
        Field counters = CapacityBucket.class.getDeclaredField("counterBySecond");
        counters.setAccessible(true);
        return ((Map<Integer, AtomicInteger>) counters.get(bucket)).get(time.get(Calendar.SECOND)).get();
    }

    @Test
    void eachActionTypeCountsItsCallsPerSecondAndOldSecondsAreReset() throws Exception {
        long now = earlyInASecond();
        // Only the two GETs one second back count for the last second; the call at now and the one
        // 20 s back do not.
        flowIn(ActionType.GET, now - 1000);
        flowIn(ActionType.GET, now - 1000);
        flowIn(ActionType.GET, now);
        flowIn(ActionType.GET, now - 20000);
        flowIn(ActionType.SET, now - 1000);
        CapacityBucket gets = StatusHolder.getCapacityBuckets().get(ActionType.GET.ordinal());
        assertEquals(2, gets.getRequestsInLastSecond());
        assertEquals(1, StatusHolder.getCapacityBuckets().get(ActionType.SET.ordinal()).getRequestsInLastSecond());

        // Resetting zeroes the stale second but keeps both the last second (2) and the current one
        // (1).
        gets.resetCountersOfSecond();
        assertEquals(0, countOfSecond(gets, now - 20000));
        assertEquals(2, gets.getRequestsInLastSecond());
        assertEquals(1, countOfSecond(gets, now));
    }

    @Test
    void initStartsOneCheckerThatReportsTheQpsOfEveryActionTypeAndResetsOldSeconds() throws Exception {
        // This MULTI_DELETE, 20 s old, must be zeroed by the checker's own reset.
        long stale = System.currentTimeMillis() - 20000;
        flowIn(ActionType.MULTI_DELETE, stale);
        // Calling init twice must still leave one checker thread, which is counted below.
        StatusHolder.init();
        StatusHolder.init();
        List<String> qps = new ArrayList<>();
        long end = System.currentTimeMillis() + 5000;
        // a second report also shows the first round's reset done
        while (qps.size() < 2 && System.currentTimeMillis() < end) {
            flowIn(ActionType.MULTI_DELETE, System.currentTimeMillis());
            MessageTree sent = CatRecorder.SENT.poll(50, TimeUnit.MILLISECONDS);
            Message message = sent == null ? null : sent.getMessage();
            if (message != null && "Cache.renault.mDel.qps".equals(message.getType()) && !"0".equals(message.getData())) {
                qps.add(CatRecorder.describe(message) + " " + sent.getThreadName());
            }
        }
        assertEquals(2, qps.size(), "qps reported: " + qps);
        for (String report : qps) {
            assertTrue(report.matches("Cache\\.renault\\.mDel\\.qps <=\\d+ 0 \\d+ Renault-Status-Checker"), report);
        }
        int checkers = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("Renault-Status-Checker".equals(thread.getName()) && thread.isDaemon()) {
                checkers++;
            }
        }
        assertEquals(1, checkers);
        assertEquals(0, countOfSecond(StatusHolder.getCapacityBuckets().get(ActionType.MULTI_DELETE.ordinal()), stale));
    }
}
