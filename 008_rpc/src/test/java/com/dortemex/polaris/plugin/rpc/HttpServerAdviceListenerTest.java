/*
 * Runs the Spring MVC and Jersey provider listeners against one mock POST /orders request and
 * response, then reads back the reported "[POST]:/orders" span. serve picks the argument layout
 * and method info by listener type, and ends the call either normally or with a throwable.
 * callerIds adds the three trace id headers a calling service would send. Request and response are
 * per-instance fields, so headers added within one test accumulate across its serve calls.
 */
package com.dortemex.polaris.plugin.rpc;

import com.dortemex.orion.OrionTracerFactory;
import com.dortemex.orion.api.context.OrionTracer;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.plugin.advice.rpc.ProviderAdviceListener;
import com.dortemex.polaris.plugin.rpc.advice.provider.JerseyAdviceListener;
import com.dortemex.polaris.plugin.rpc.advice.provider.SpringMvcAdviceListener;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;

import java.net.URI;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Spring MVC and Jersey provider listeners: request and response at args 0/1 (Spring MVC) or
 * 2/3 (Jersey).
 */
class HttpServerAdviceListenerTest {

    /**
     * Both intercepted methods are named service and only the class differs, so serve chooses
     * between them by listener type.
     */
    private static final Map<String, Object> MVC = HostCall.methodInfo("org.springframework.web.servlet.FrameworkServlet", "service");
    private static final Map<String, Object> JERSEY = HostCall.methodInfo("org.glassfish.jersey.servlet.ServletContainer", "service");

    private final RecordingAppender reported = RecordingAppender.install();

    private final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/orders");

    private final MockHttpServletResponse response = new MockHttpServletResponse();

    static Stream<ProviderAdviceListener> listeners() {
        return Stream.of(new SpringMvcAdviceListener(), new JerseyAdviceListener());
    }

    private void serve(ProviderAdviceListener listener, Throwable thrown) {
        boolean jersey = listener instanceof JerseyAdviceListener;
        // Jersey's arguments start with the base URI and the request URI, ahead of the servlet
        // request and response.
        Object[] args = jersey ? new Object[] {URI.create("http://localhost:8080/"), URI.create("http://localhost:8080/orders"), request, response}
                : new Object[] {request, response};
        // A null thrown ends the call with a normal return and a null result; otherwise
        // HostCall.fail ends it with thrown.
        if (thrown == null) {
            HostCall.call(listener, jersey ? JERSEY : MVC, null, args, null);
        } else {
            HostCall.fail(listener, jersey ? JERSEY : MVC, null, args, thrown);
        }
    }

    /**
     * The prefix "shop" gives "shop-root", "shop-parent" and "shop-child"; the provider span must
     * adopt "shop-child" as its own message id.
     */
    private void callerIds(String prefix) {
        request.addHeader("x-polaris-cat-root-id", prefix + "-root");
        request.addHeader("x-polaris-cat-parent-id", prefix + "-parent");
        request.addHeader("x-polaris-cat-message-id", prefix + "-child");
    }

    @ParameterizedTest
    @MethodSource("listeners")
    void aRequestCarryingTheCallersIdsContinuesItsTrace(ProviderAdviceListener listener) {
        callerIds("shop");
        request.addHeader("RequestID", "req-42");
        request.addHeader("x-polaris-consumer-app", "shop");
        request.addHeader("x-polaris-consumer-addr", "shop.local:8080");

        serve(listener, null);

        String span = reported.span("[POST]:/orders");
        assertEquals("URL", field(span, "type"));
        assertEquals("0", field(span, "status"));
        assertEquals("shop-child", field(span, "messageId"));
        assertEquals("shop-parent", field(span, "parentId"));
        assertEquals("shop-root", field(span, "rootId"));
        assertEquals("req-42", field(span, "requestId"));
        // The consumer-addr "shop.local:8080" becomes Service.client "shop.local" without the
        // port. Status 200 is the mock response's default status.
        assertTrue(span.contains("points=[{type=RequestID, name=req-42, status=0}, {type=Service.app, name=shop, status=0}, "
                + "{type=Service.client, name=shop.local, status=0}, {type=URL.status, name=200, status=0}]"), span);
        // The listener stamps the response with this agent's app and agent id, which a consumer
        // reads back as the provider app.
        assertEquals(PolarisAgentConfig.INSTANCE.getAppId(), response.getHeader("x-polaris-provider-app"));
        assertEquals(PolarisAgentConfig.INSTANCE.getAgentId(), response.getHeader("x-polaris-provider-addr"));
    }

    @ParameterizedTest
    @MethodSource("listeners")
    void withoutIdsARootOpensADoNotTraceFlagRecordsNothingAndAThrowIsAnError(ProviderAdviceListener listener) {
        // Without id headers the span is a root: field gives the string "null" for its parent, and
        // its root id equals its message id. The client falls back to the mock request's remote
        // address 127.0.0.1.
        serve(listener, null);
        String root = reported.span("[POST]:/orders");
        assertEquals("null", field(root, "parentId"));
        assertEquals(field(root, "messageId"), field(root, "rootId"));
        assertTrue(root.contains("{type=Service.client, name=127.0.0.1, status=0}"), root);

        // The appender is cleared between phases so that reported.span finds only the span of the
        // next call; a thrown exception must give status ERROR.
        reported.clear();
        serve(listener, new IllegalStateException("no stock"));
        assertEquals("ERROR", field(reported.span("[POST]:/orders"), "status"));

        reported.clear();
        callerIds("shop");
        // With this flag, neither the normal nor the failed call reports a span, even though
        // caller ids are present.
        request.addHeader("x-polaris-do-not-trace", "1");
        serve(listener, null);
        serve(listener, new IllegalStateException("no stock"));
        assertEquals(0, reported.spans().size());
    }

    @Test
    void withOrionTheCarriersIdsAreTakenOnlyWhenAllThreeAreThere() {
        // The flag is a system property, so it is cleared in finally; otherwise later tests would
        // run with Orion enabled. The tracer holds its values per thread, and serve runs on this
        // thread.
        System.setProperty("polaris.orion.flag", "true");
        try {
            callerIds("header");
            OrionTracer orion = OrionTracerFactory.getTracer();
            orion.put("x-polaris-cat-root-id", "orion-root");
            orion.put("x-polaris-cat-parent-id", "orion-parent");
            orion.put("x-polaris-cat-message-id", "orion-child");
            serve(new SpringMvcAdviceListener(), null);
            assertEquals("orion-child", field(reported.span("[POST]:/orders"), "messageId"));
            assertEquals("orion-parent", field(reported.span("[POST]:/orders"), "parentId"));

            // Once the parent id is null the Orion carrier is incomplete, so all three ids come
            // from the headers added earlier instead.
            orion.put("x-polaris-cat-parent-id", null);
            serve(new SpringMvcAdviceListener(), null);
            assertEquals("header-child", field(reported.span("[POST]:/orders"), "messageId"));
            assertEquals("header-root", field(reported.span("[POST]:/orders"), "rootId"));
        } finally {
            System.clearProperty("polaris.orion.flag");
        }
    }
}
