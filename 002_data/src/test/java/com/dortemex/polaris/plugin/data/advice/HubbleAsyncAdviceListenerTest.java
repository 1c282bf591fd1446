/*
 * Exercises HubbleAsyncAdviceListener across the two phases of an asynchronous search, with one
 * HostCall.Helped object standing in for the response listener. request() starts a "SEARCH.ASYNC"
 * span, runs the performRequestAsync advice, which stores a span on that object, and flushes the
 * search span, so spans.get(0) is the request. callback(method, outcome) runs the onSuccess or
 * onFailure advice on a new thread and waits for it. spans.get(1) is then the span that callback
 * reports, a child of the search span. The last test calls the callback advice with nothing stored
 * and checks that the caller's span stays active.
 */
package com.dortemex.polaris.plugin.data.advice;

import com.dortemex.hubble.api.ElasticSearchRequest;
import com.dortemex.hubble.remote.esclient.Response;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicStatusLine;
import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HubbleAsyncAdviceListenerTest {

    private static final String LISTENER = "com.dortemex.hubble.remote.esclient.ResponseListener";

    private final RecordingAppender reported = RecordingAppender.install();
    private final HubbleAsyncAdviceListener listener = new HubbleAsyncAdviceListener();
    /**
     * The same object is the target in both phases. getSpan() exposes what the request phase
     * stored and whether the callback cleared it.
     */
    private final HostCall.Helped callback = new HostCall.Helped();

    HubbleAsyncAdviceListenerTest() {
        listener.setConfig(PolarisAgentConfig.INSTANCE);
    }

    // the request phase, under the span of the async search
    private Span request() {
        Object[] args = {new ElasticSearchRequest("orders", "order", ElasticSearchRequest.OperateType.SEARCH,
                "{\"query\":{\"match_all\":{}}}".getBytes(StandardCharsets.UTF_8), "7.10.2")};
        Span search = Polaris.start("SEARCH.ASYNC", "Hubble.orders");
        listener.before(HostCall.methodInfo(LISTENER, "performRequestAsync"), callback, args);
        listener.afterReturning(callback, args, null);
        // The request-phase advice leaves the active span unchanged.
        assertSame(search, Polaris.activeSpan());
        // Flushing here reports the search span before any callback runs, which fixes its index at
        // 0.
        Polaris.flush(search);
        return search;
    }

    private void callback(String method, Object outcome) throws InterruptedException {
        Object[] args = {outcome};
        // The callback runs on another thread, as the client's IO thread would, so the span can
        // only reach it through the callback object. join() makes the callback's span reported
        // before the assertions.
        Thread ioThread = new Thread(() -> {
            listener.before(HostCall.methodInfo(LISTENER, method), callback, args);
            listener.afterReturning(callback, args, null);
        });
        ioThread.start();
        ioThread.join();
    }

    @Test
    void theCallbackRestoresTheStoredSpanInTheSameTraceAndRecordsTheResponseCode() throws Exception {
        // Nothing clears this property, so it stays set for later tests in the same JVM.
        System.setProperty("polaris.profiler.args.enable", "true");
        Span search = request();
        // After the request phase, the callback object holds a DefaultSpan.
        assertInstanceOf(DefaultSpan.class, callback.getSpan());
        callback("onSuccess", new Response(new BasicStatusLine(HttpVersion.HTTP_1_1, 503, "Service Unavailable")));

        // The callback clears the stored span once it has reported.
        assertNull(callback.getSpan());
        List<String> spans = reported.spans();
        assertTrue(spans.get(0).contains("data={Hubble.RequestBody={\"query\":{\"match_all\":{}}}} tags={} "
                + "points=[{type=Hubble.Version, name=7.10.2, status=0}, {type=Hubble.IndexType, name=order, status=0}]"), spans.get(0));
        String restored = spans.get(1);
        assertTrue(restored.startsWith("name=SEARCH.ASYNC "), restored);
        assertEquals("Hubble.orders", field(restored, "type"));
        // The 503 response makes the restored span ERROR and is recorded as a Hubble.ResponseCode
        // point.
        assertEquals("ERROR", field(restored, "status"));
        // The restored span is a child of the search span and shares its root, even though it was
        // reported on another thread.
        assertEquals(search.context().getMessageId(), field(restored, "parentId"));
        assertEquals(search.context().getRootMessageId(), field(restored, "rootId"));
        assertTrue(restored.contains("points=[{type=Hubble.ResponseCode, name=503, status=0}]"), restored);
    }

    @Test
    void aFailedCallbackRecordsTheException() throws Exception {
        request();
        // The failure outcome is an exception rather than a Response, so it is logged on the
        // restored span instead of adding a response-code point.
        callback("onFailure", new IOException("listener timeout"));

        String restored = reported.spans().get(1);
        assertEquals("ERROR", field(restored, "status"));
        assertTrue(restored.endsWith("logs=[java.io.IOException: listener timeout]"), restored);
        assertNull(callback.getSpan());
    }

    @Test
    void aCallbackWithNoStoredSpanLeavesTheCallersSpanOpen() {
        // Nothing was stored on this test's callback object, so the callback advice has no span to
        // restore.
        Span caller = Polaris.start("OrderSearch.refresh", "Method");
        Object[] args = {new IOException("listener timeout")};
        HostCall.call(listener, HostCall.methodInfo(LISTENER, "onFailure"), callback, args, null);
        assertSame(caller, Polaris.activeSpan());
        // Here the callback advice runs with an exception passed in, and the caller's span must
        // remain active afterwards too.
        HostCall.fail(listener, HostCall.methodInfo(LISTENER, "onFailure"), callback, args, new IllegalStateException("closed"));
        assertSame(caller, Polaris.activeSpan());
        // No span was reported by either callback call before the caller is flushed.
        assertTrue(reported.spans().isEmpty(), reported.spans().toString());
        Polaris.flush(caller);
    }
}
