/*
 * Drives HubbleAdviceListener by hand with before and afterReturning calls, as the agent does
 * around a client call. Each call passes method info for the client class and a one-element
 * argument array holding a search request. The tests cover three paths: doExecute, whose response
 * decides the status; another method whose name gets the ".ASYNC" suffix and which returns a
 * future; and an index that the exclude-path property filters out. Reported spans are read back as
 * text lines.
 */
package com.dortemex.polaris.plugin.data.advice;

import com.dortemex.hubble.api.ElasticSearchRequest;
import com.dortemex.hubble.api.response.HubbleResponse;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HubbleAdviceListenerTest {

    private static final String CLIENT = "com.dortemex.hubble.HubbleClient";

    private final RecordingAppender reported = RecordingAppender.install();
    private final HubbleAdviceListener listener = new HubbleAdviceListener();
    /**
     * Join-point info for doExecute, shared by the two tests that take the synchronous path.
     */
    private final Map<String, Object> doExecute = HostCall.methodInfo(CLIENT, "doExecute");

    HubbleAdviceListenerTest() {
        listener.setConfig(PolarisAgentConfig.INSTANCE);
    }

    /**
     * Each call builds a fresh array: index, type "order", SEARCH, no body, and version. So before
     * and afterReturning receive equal but distinct arguments.
     */
    private static Object[] search(String index) {
        return new Object[] {new ElasticSearchRequest(index, "order", ElasticSearchRequest.OperateType.SEARCH, null, "7.10.2")};
    }

    @Test
    void aDoExecuteRequestNestsUnderTheActiveSpanAndItsResponseGivesTheStatus() {
        // Nothing clears this property, so it stays set for later tests in the same JVM.
        System.setProperty("polaris.profiler.result.enable", "true");
        Span parent = Polaris.start("OrderSearch.find", "Method");
        // Two requests run one after the other under the same parent. The first response is a
        // success with 200 and the second a failure with 404.
        listener.before(doExecute, null, search("orders"));
        listener.afterReturning(null, search("orders"), new HubbleResponse(true, 200, null));
        listener.before(doExecute, null, search("orders"));
        listener.afterReturning(null, search("orders"), new HubbleResponse(false, 404, "no such index"));
        // The parent is flushed last, so spans 0 and 1 are the two requests in call order.
        Polaris.flush(parent);

        List<String> spans = reported.spans();
        String found = spans.get(0);
        // The span name is the operate type, SEARCH. Its type is "Hubble." followed by the index,
        // here "Hubble.orders".
        assertTrue(found.startsWith("name=SEARCH "), found);
        assertEquals("Hubble.orders", field(found, "type"));
        assertEquals("0", field(found, "status"));
        assertEquals(parent.context().getMessageId(), field(found, "parentId"));
        assertTrue(found.contains("points=[{type=Hubble.ResponseCode, name=200, status=0}]"), found);
        String missing = spans.get(1);
        assertEquals("ERROR", field(missing, "status"));
        // A response marked unsuccessful makes the span ERROR and adds its message as a
        // Hubble.errorMessage data point after the response code.
        assertTrue(missing.contains("points=[{type=Hubble.ResponseCode, name=404, status=0}, "
                + "{type=, name=Hubble.errorMessage, status=0, data=no such index}]"), missing);
    }

    @Test
    void anyOtherMethodGetsTheAsyncNameAndItsFutureLeavesTheSpanIncomplete() {
        // executeAsync is not doExecute, so the span is named "SEARCH.ASYNC". No parent is active
        // in this test.
        listener.before(HostCall.methodInfo(CLIENT, "executeAsync"), null, search("orders"));
        // The future is never completed, so the span is reported with complete=false and status 0.
        listener.afterReturning(null, search("orders"), new CompletableFuture<HubbleResponse>());

        String span = reported.span("SEARCH.ASYNC");
        assertEquals("0", field(span, "status"));
        assertEquals("false", field(span, "complete"));
    }

    @Test
    void anIndexExcludedByThePathFilterRecordsNothing() {
        // The pattern "logs-*" matches the index "logs-2024". The property is left set for the
        // rest of the JVM.
        System.setProperty("polaris.profiler.exclude.path", "logs-*");
        Span parent = Polaris.start("LogSearch.find", "Method");
        listener.before(doExecute, null, search("logs-2024"));
        listener.afterReturning(null, search("logs-2024"), new HubbleResponse(true, 200, null));
        // The parent is still active, which shows the listener opened no span for the excluded
        // index.
        assertSame(parent, Polaris.activeSpan());
        Polaris.flush(parent);

        // Only the parent's span is reported.
        assertEquals(1, reported.spans().size());
    }
}
