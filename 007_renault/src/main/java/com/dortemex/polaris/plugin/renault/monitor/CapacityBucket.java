/*
 * Counts requests per second-of-minute in a ring of 60 counters keyed 0 to 59, which the
 * constructor fills once. flowIn adds one to the slot for a timestamp's second.
 * getRequestsInLastSecond reads the slot for the second before now. resetCountersOfSecond zeroes
 * older slots so that each slot is emptied before the clock comes round to it again.
 */
package com.dortemex.polaris.plugin.renault.monitor;

import com.dortemex.polaris.logging.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CapacityBucket {
    private static final Logger logger = Logger.getLogger(CapacityBucket.class);
    private Map<Integer, AtomicInteger> counterBySecond = new HashMap<Integer, AtomicInteger>();
    CapacityBucket() {
        preFillData();
    }
    private void preFillData() {
        for (int sec = 0; sec < 60; sec++) {
            counterBySecond.put(sec, new AtomicInteger(0));
        }
    }
    void flowIn(long timestamp) {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date(timestamp));
        // Only the second field picks the slot; a timestamp at 12:00:07.500 increments slot 7.
        updateCounterBySecond(now.get(Calendar.SECOND));
    }
    private void updateCounterBySecond(int second) {
        AtomicInteger counter = counterBySecond.get(second);
        if (counter != null) {
            counter.incrementAndGet();
        } else {
            // Every second from 0 to 59 is pre-filled, so this branch only logs an unexpected key
            // and never throws.
            logger.error("Request counter of second[" + second + "] is null.");
        }
    }
    int getRequestsInLastSecond() {
        int lastSecond = Calendar.getInstance().get(Calendar.SECOND) - 1;
        // At second 0 the previous second is -1, which wraps to 59.
        lastSecond = lastSecond >= 0 ? lastSecond : lastSecond + 60;
        AtomicInteger counter = counterBySecond.get(lastSecond);
        return counter != null ? counter.intValue() : 0;
    }
    void resetCountersOfSecond() {
        int curSec = Calendar.getInstance().get(Calendar.SECOND);
        // Example at second 5: tenSecsBefore is -5, and i from 1 to 30 gives -6 to -35, wrapped to
        // slots 54 down to 25. Slots 55 to 59 and 0 to 5 keep their recent counts.
        int tenSecsBefore = curSec - 10;
        for (int i = 1; i <= 30; i++) {
            // 重置当前秒之前第11到第40秒的计数，跨分钟时回绕
            int prevSec = tenSecsBefore - i;
            prevSec = prevSec >= 0 ? prevSec : prevSec + 60;
            AtomicInteger counter = counterBySecond.get(prevSec);
            if (counter != null && counter.intValue() != 0) {
                counter.set(0);
            }
        }
    }
    @Override
    public String toString() {
        return "requests in last second:" + getRequestsInLastSecond();
    }
}
