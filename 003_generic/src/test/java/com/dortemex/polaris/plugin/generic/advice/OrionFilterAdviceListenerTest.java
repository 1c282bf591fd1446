/*
 * Runs OrionFilterAdviceListener around a pass-through servlet Filter for mock GET /orders
 * requests. It checks what the listener writes to the Orion tracer's
 * "single_current_polaris_message_id" entry. A request that carries the x-polaris-cat-root-id
 * header gets nothing written. Without that header, the listener writes the active span's message
 * id when a span is active. Otherwise it writes an id that the span started next then reports as
 * its own messageId.
 */
package com.dortemex.polaris.plugin.generic.advice;

import com.dortemex.orion.OrionTracerFactory;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.testing.RecordingAppender;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class OrionFilterAdviceListenerTest {

    private final RecordingAppender reported = RecordingAppender.install();
    private final OrionFilterAdviceListener listener = new OrionFilterAdviceListener();
    /**
     * The filter only hands on to the chain, so every span or carrier entry comes from the
     * listener.
     */
    private final Filter filter = (request, response, chain) -> chain.doFilter(request, response);

    /**
     * Builds the arguments and join-point map the agent would pass for Filter.doFilter. It then
     * runs before, the filter and afterReturning in that order.
     */
    private void doFilter(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        Object[] args = {request, response, chain};
        Map<String, Object> methodInfo = new HashMap<>();
        methodInfo.put("polaris.join.point.class", Filter.class.getName());
        methodInfo.put("polaris.join.point.method", "doFilter");
        listener.before(methodInfo, filter, args);
        filter.doFilter(request, response, chain);
        listener.afterReturning(filter, args, null);
    }

    @Test
    void onlyARequestWithoutTheCatRootHeaderPutsTheCurrentMessageIdIntoTheOrionCarrier() throws Exception {
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        MockHttpServletRequest traced = new MockHttpServletRequest("GET", "/orders");
        // Only the header's presence is relied on here.
        traced.addHeader("x-polaris-cat-root-id", "caller-0a000001-492310-1");
        doFilter(traced);
        // Null shows that the listener wrote no message id for a request that carries the header.
        assertNull(OrionTracerFactory.getTracer().get("single_current_polaris_message_id"));

        // The filter runs before the provider listener starts the request's root span.
        doFilter(new MockHttpServletRequest("GET", "/orders"));
        // No span is active here, so this is the id the listener handed on ahead of the request's
        // span.
        String handedOn = OrionTracerFactory.getTracer().get("single_current_polaris_message_id");
        Span span = Polaris.start("GET /orders", "URL");
        doFilter(new MockHttpServletRequest("GET", "/orders"));
        assertEquals(span.context().getMessageId(), OrionTracerFactory.getTracer().get("single_current_polaris_message_id"));
        Polaris.flush(span);
        // The span started after that filter call reports the handed-on id as its own messageId.
        assertEquals(handedOn, field(reported.span("GET /orders"), "messageId"));

        doFilter(new MockHttpServletRequest("GET", "/orders"));
        // Once that span has been flushed, a new request without a span gets a fresh id rather
        // than the one handed on before.
        assertNotEquals(handedOn, OrionTracerFactory.getTracer().get("single_current_polaris_message_id"));
    }
}
