/*
 * Checks the listener that ends an asynchronous cache call. A RenaultAdviceListener call stores a
 * prepared span in the ResultData, and the caller's span is flushed before the cache completes. A
 * later complete call, seen through RenaultAsyncAdviceListener, restarts that stored span in the
 * caller's trace, reports it and clears it from the ResultData. A FAIL code, a Throwable argument
 * or a throwing complete mark the span as an error. A completion that finds no stored span leaves
 * the caller's active span alone and reports nothing.
 */
package com.dortemex.polaris.plugin.renault.advice;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;
import com.dortemex.renault.CacheResultCode;
import com.dortemex.renault.ResultData;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicReference;

import static com.dortemex.polaris.plugin.renault.advice.CacheHost.call;
import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RenaultAsyncAdviceListenerTest {

    /**
     * Collects the lines reported during this test instance; each assertion finds a span line in
     * it by name and reads fields from it.
     */
    private final RecordingAppender reported = RecordingAppender.install();
    /**
     * Listener for the cache call itself; callUnder uses it to prepare the span that the async
     * listener completes later.
     */
    private final RenaultAdviceListener callListener = new RenaultAdviceListener();
    private final RenaultAsyncAdviceListener listener = new RenaultAsyncAdviceListener();

    /**
     * The cache call under the caller's span, which is flushed before the cache completes.
     */
    private ResultData callUnder(Span caller, String action) {
        ResultData resultData = new ResultData();
        // The "k1:10" entry reappears as the Renault.KeyAndSize point of the completed span, and
        // "user" as the Cache.user type.
        call(callListener, new Object(), action, "user:42", "user", action, resultData, new String[] {"k1:10"});
        // Flushing here means the caller can no longer end the cache span, so only the completion
        // can report it.
        Polaris.flush(caller);
        return resultData;
    }

    @Test
    void theCompletionRestartsTheCacheSpanInTheCallersTraceAndFlushesIt() throws Exception {
        Span caller = Polaris.start("UserService.find", "Method");
        ResultData resultData = callUnder(caller, "get");
        DefaultSpan prepared = (DefaultSpan) resultData.getSpan();
        AtomicReference<Span> activeAfter = new AtomicReference<>();
        // Completing on another thread shows that the span travels with the ResultData, not with
        // the thread; activeAfter holds what that thread has active once complete returns.
        Thread completion = new Thread(() -> {
            call(listener, resultData, "complete", CacheResultCode.SUCCESS);
            activeAfter.set(Polaris.activeSpan());
        });
        completion.start();
        completion.join();

        String callerLine = reported.span("UserService.find");
        String cacheLine = reported.span("get");
        assertEquals("Cache.user", field(cacheLine, "type"));
        assertEquals("0", field(cacheLine, "status"));
        // Matching rootId and requestId show the restarted span joins the caller's trace, although
        // the caller was already flushed.
        assertEquals(field(callerLine, "rootId"), field(cacheLine, "rootId"));
        assertEquals(field(callerLine, "requestId"), field(cacheLine, "requestId"));
        // The reported timestamp is the one taken when the span was prepared, not the time of
        // completion.
        assertEquals(String.valueOf(prepared.getTimestamp()), field(cacheLine, "timestamp"));
        assertTrue(cacheLine.contains(" points=[{type=Renault.KeyAndSize, name=k1:10, status=0}, "
                + "{type=Renault.ResultCode, name=SUCCESS, status=0}] "), cacheLine);
        // After completion the ResultData no longer holds the span, and the completing thread is
        // left with a NoopSpan active.
        assertNull(resultData.getSpan());
        assertInstanceOf(NoopSpan.class, activeAfter.get());
    }

    @Test
    void aFailCodeOrAThrowableMarksTheCacheSpanAsAnError() {
        // Error marking depends on this system property, so it is set before any span is made.
        System.setProperty("polaris.profiler.error.enable", "true");
        ResultData failed = callUnder(Polaris.start("find", "Method"), "get");
        call(listener, failed, "complete", CacheResultCode.FAIL);
        ResultData broken = callUnder(Polaris.start("save", "Method"), "set");
        call(listener, broken, "complete", new IllegalStateException("timeout"));
        ResultData thrown = callUnder(Polaris.start("drop", "Method"), "delete");
        Object[] args = {CacheResultCode.SUCCESS};
        // The third case drives the before advice by hand and then afterThrowing, as when complete
        // itself throws; that exception becomes the span's log.
        HostCall.before(listener, HostCall.methodInfo(thrown.getClass().getName(), "complete"), thrown, args);
        listener.afterThrowing(thrown, args, new IllegalArgumentException("bad code"));

        String failedLine = reported.span("get");
        assertEquals("ERROR", field(failedLine, "status"));
        // A FAIL code marks the span ERROR while its ResultCode point keeps status 0, and no log
        // is written.
        assertTrue(failedLine.contains("{type=Renault.ResultCode, name=FAIL, status=0}] logs=[]"), failedLine);
        assertEquals("ERROR", field(reported.span("set"), "status"));
        assertTrue(reported.span("set").endsWith("logs=[java.lang.IllegalStateException: timeout]"));
        assertEquals("ERROR", field(reported.span("delete"), "status"));
        assertTrue(reported.span("delete").endsWith("logs=[java.lang.IllegalArgumentException: bad code]"));
        assertNull(failed.getSpan());
        assertNull(broken.getSpan());
        assertNull(thrown.getSpan());
        assertInstanceOf(NoopSpan.class, Polaris.activeSpan());
    }

    @Test
    void aCompletionWithNoStoredSpanLeavesTheCallersSpanOpen() {
        Span caller = Polaris.start("UserService.find", "Method");
        ResultData resultData = new ResultData();
        // The ResultData was never passed to the cache call, so it holds no span and complete has
        // nothing to restart.
        call(listener, resultData, "complete", CacheResultCode.SUCCESS);
        assertSame(caller, Polaris.activeSpan());
        Object[] args = {CacheResultCode.SUCCESS};
        HostCall.fail(listener, HostCall.methodInfo(ResultData.class.getName(), "complete"), resultData, args, new IllegalStateException("closed"));
        assertSame(caller, Polaris.activeSpan());
        assertTrue(reported.spans().isEmpty(), reported.spans().toString());
        // The caller is flushed only after the emptiness check, so its own line never shows in
        // reported.
        Polaris.flush(caller);
    }
}
