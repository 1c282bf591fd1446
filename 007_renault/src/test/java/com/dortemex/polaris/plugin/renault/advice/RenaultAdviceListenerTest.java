/*
 * Checks RenaultAdviceListener around a cache client's get. With a span active, it prepares a
 * "Cache." plus group span in the ResultData argument and records the call as a point on the
 * active span. When afterReturning finds no span in the ResultData, it logs a cacheFinishFirst
 * failure event into the open CAT transaction instead. Each test opens a CAT transaction first, so
 * openChildren can read what was logged.
 */
package com.dortemex.polaris.plugin.renault.advice;

import com.dianping.cat.Cat;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;
import com.dortemex.renault.ResultData;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;

import static com.dortemex.polaris.plugin.renault.CatRecorder.openChildren;
import static com.dortemex.polaris.plugin.renault.advice.CacheHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RenaultAdviceListenerTest {

    private final RecordingAppender reported = RecordingAppender.install();
    private final RenaultAdviceListener listener = new RenaultAdviceListener();
    /**
     * Any object will do as target; only its class name enters the method info.
     */
    private final Object cacheClient = new Object();

    @Test
    void aCallUnderAnActiveSpanPreparesTheCacheSpanInTheResultDataAndRecordsTheCallOnTheActiveSpan() {
        Cat.newTransaction("Test", "renault");
        Span caller = Polaris.start("UserService.find", "Method");
        ResultData resultData = new ResultData();
        // Arguments: key, group "user", action "get", the ResultData, and key-and-size strings
        // that are joined with commas in the points.
        call(listener, cacheClient, "get", "user:42", "user", "get", resultData, new String[] {"k1:10", "k2:20"});
        assertSame(caller, Polaris.activeSpan());
        Polaris.flush(caller);

        DefaultSpan prepared = assertInstanceOf(DefaultSpan.class, resultData.getSpan());
        assertEquals("get", prepared.getSpanName());
        assertEquals("Cache.user", prepared.getType());
        assertEquals("[{type=Renault.KeyAndSize, name=k1:10,k2:20, status=0}]", prepared.getPoints().toString());
        // The prepared span joins the caller's trace through the same root id.
        assertEquals(caller.context().getRootMessageId(), prepared.context().getRootMessageId());
        String callerLine = reported.span("UserService.find");
        assertTrue(callerLine.contains(" points=[{type=Cache.user, name=get, status=0, data=k1:10,k2:20}] "), callerLine);
        assertEquals(1, reported.spans().size());
        // The prepared path logs nothing into the CAT transaction.
        assertEquals(Collections.emptyList(), openChildren());
    }

    @Test
    void withNoSpanInTheResultDataAfterReturningLogsTheCacheFinishFirstEventToCat() {
        Cat.newTransaction("Test", "renault");
        ResultData unprepared = new ResultData();
        // No span is active, so nothing is prepared and the ResultData's span stays null.
        call(listener, cacheClient, "get", "user:42", "user", "get", unprepared, new String[] {"k1:10"});
        assertNull(unprepared.getSpan());

        // the completion cleared the span before the call returned
        Span caller = Polaris.start("UserService.find", "Method");
        ResultData completed = new ResultData();
        Object[] args = {"user:42", "user", "get", completed, null};
        // before prepares the span, which is then cleared to stand for a completion that finished
        // before the call returned; afterReturning then finds none.
        HostCall.before(listener, HostCall.methodInfo(cacheClient.getClass().getName(), "get"), cacheClient, args);
        completed.setSpan(null);
        listener.afterReturning(cacheClient, args, null);
        Polaris.flush(caller);

        // Each entry reads type, name, status, data; the data is "type", followed by the active
        // span's type and name when one exists, so the first, spanless call has nothing after it.
        assertEquals(Arrays.asList("System cacheFinishFirst failed type",
                "System cacheFinishFirst failed typeMethod.UserService.find"), openChildren());
        // These failures add no points to any span.
        assertTrue(reported.points().isEmpty());
    }
}
