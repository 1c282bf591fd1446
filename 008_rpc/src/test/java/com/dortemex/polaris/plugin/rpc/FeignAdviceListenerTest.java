/*
 * Checks the two Feign listeners. FeignClientAdviceListener wraps the handler's invoke and opens a
 * Call span named after the client interface and method. It hands the trace ids and the
 * @FeignClient name to the Orion tracer as x-polaris headers. FeignHttpClientAdviceListener wraps
 * Client$Default.execute and reports an http span named [METHOD]:path, with app, server, port and
 * status points. That span adds Call.Url to an enclosing call span; under any other span, it
 * replaces the request with a copy carrying the trace headers. Object methods on the client are
 * never traced.
 */
package com.dortemex.polaris.plugin.rpc;

import com.dortemex.orion.OrionTracerFactory;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.plugin.rpc.advice.consumer.FeignClientAdviceListener;
import com.dortemex.polaris.plugin.rpc.advice.consumer.FeignHttpClientAdviceListener;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;

import feign.Request;
import feign.Response;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FeignAdviceListenerTest {

    private static final Map<String, Object> INVOKE = HostCall.methodInfo("feign.ReflectiveFeign$FeignInvocationHandler", "invoke");
    private static final Map<String, Object> EXECUTE = HostCall.methodInfo("feign.Client$Default", "execute");

    /**
     * One client sets a name and a path, the other only a value; the listener uses either as the
     * provider app.
     */
    @FeignClient(name = "int-order", path = "/api")
    interface OrderClient {
        @PostMapping("/orders")
        String create(String order);
    }

    @FeignClient("int-stock")
    interface StockClient {
        @PostMapping("/stock")
        String reserve(String sku);
    }

    private final RecordingAppender reported = RecordingAppender.install();

    /**
     * The handler returns null; the proxy is passed as the first invoke argument, as Feign's
     * handler receives it.
     */
    private final Object proxy = Proxy.newProxyInstance(OrderClient.class.getClassLoader(), new Class<?>[] {OrderClient.class},
            (target, method, args) -> null);

    /**
     * Builds the execute arguments: a request with no headers and an empty body, plus default
     * options.
     */
    private static Object[] execute(String method, String url) {
        Request request = Request.create(method, url, new LinkedHashMap<>(), new byte[0], StandardCharsets.UTF_8);
        return new Object[] {request, new Request.Options()};
    }

    /**
     * Builds a response tied to the request at execute[0], with the given status and headers.
     */
    private static Response response(Object[] execute, int status, Map<String, Collection<String>> headers) {
        return Response.builder().status(status).reason("").request((Request) execute[0]).headers(headers).build();
    }

    @Test
    void aFeignClientCallIsACallSpanAndItsHttpRequestIsNamedAfterItsUrl() throws Exception {
        Object[] invoke = {proxy, OrderClient.class.getMethod("create", String.class), new Object[] {"{sku: 1}"}};
        FeignClientAdviceListener client = new FeignClientAdviceListener();
        // Only the before advice runs here, so the call span stays active while the http request
        // executes under it; afterReturning ends it later.
        HostCall.before(client, INVOKE, null, invoke);
        Span call = Polaris.activeSpan();

        Object[] execute = execute("POST", "http://localhost:8080/api/orders");
        Request request = (Request) execute[0];
        HostCall.call(new FeignHttpClientAdviceListener(), EXECUTE, null, execute, response(execute, 201, Collections.emptyMap()));
        client.afterReturning(null, invoke, "created");

        String callSpan = reported.span("OrderClient.create");
        assertEquals("Call", field(callSpan, "type"));
        assertEquals("0", field(callSpan, "status"));
        // The Call.Url point holds the method and path of the request executed under the call
        // span, so execute adds it to that span.
        assertTrue(callSpan.contains("points=[{type=Call.Url, name=[POST]:/api/orders, status=0}, {type=RPC, name=Rest, status=0}]"), callSpan);
        assertEquals("[POST]:/api/orders", String.valueOf(call.context().tags().get("Call.Url")));
        // the routing tag names the provider of the ids handed on through Orion
        assertEquals("int-order", OrionTracerFactory.getTracer().get("x-polaris-provider-app"));
        assertEquals(call.context().getMessageId(), OrionTracerFactory.getTracer().get("x-polaris-cat-parent-id"));
        assertTrue(OrionTracerFactory.getTracer().get("x-polaris-cat-message-id").startsWith("int-order-"));

        Object stock = Proxy.newProxyInstance(StockClient.class.getClassLoader(), new Class<?>[] {StockClient.class}, (target, method, a) -> null);
        // A client whose annotation sets only a value gives int-stock as the provider app.
        HostCall.call(client, INVOKE, null, new Object[] {stock, StockClient.class.getMethod("reserve", String.class), new Object[] {"1"}}, "reserved");
        assertEquals("int-stock", OrionTracerFactory.getTracer().get("x-polaris-provider-app"));

        // The http span is a child of the call span; it takes its app from the client and its
        // server, port and status from the URL and the response.
        Host.httpCall(reported, "[POST]:/api/orders", call, "points=[{type=Call.app, name=int-order, status=0}, "
                + "{type=Call.server, name=localhost, status=0}, {type=Call.port, name=8080, status=0}, {type=URL.status, name=201, status=0}");
        // Under a call span, the request object is left as it is.
        assertSame(request, execute[0]);
    }

    @Test
    void underAnotherSpanTheRequestIsNamedByItsPathAndCarriesTheTrace() {
        Span entry = Polaris.start("[GET]:/shop", "URL");
        Object[] execute = execute("GET", "http://localhost:8080/api/orders/42?fields=all");
        Request sent = (Request) execute[0];
        // With no call span active, the app point comes from the x-polaris-provider-app header of
        // the response.
        HostCall.call(new FeignHttpClientAdviceListener(), EXECUTE, null, execute,
                response(execute, 200, Collections.<String, Collection<String>>singletonMap("x-polaris-provider-app", singletonList("order"))));
        Polaris.flush(entry);

        // The query string is dropped from the span name; the returned line is the http span whose
        // ids the headers must carry.
        String http = Host.httpCall(reported, "[GET]:/api/orders/42", entry, "points=[{type=Call.app, name=order, status=0}, "
                + "{type=Call.server, name=localhost, status=0}, {type=Call.port, name=8080, status=0}, {type=URL.status, name=200, status=0}");

        // Under a span that is not a call, execute replaces the request with a copy that carries
        // the trace headers.
        assertNotSame(sent, execute[0]);
        Map<String, Collection<String>> headers = ((Request) execute[0]).headers();
        assertEquals(singletonList(field(http, "rootId")), headers.get("x-polaris-cat-root-id"));
        assertEquals(singletonList(field(http, "messageId")), headers.get("x-polaris-cat-parent-id"));
        // The consumer app and address headers come from the agent configuration.
        assertEquals(singletonList(PolarisAgentConfig.INSTANCE.getAppId()), headers.get("x-polaris-consumer-app"));
        assertEquals(singletonList(PolarisAgentConfig.INSTANCE.getAgentId()), headers.get("x-polaris-consumer-addr"));
    }

    @Test
    void objectMethodsOfTheClientAreNotTraced() throws Exception {
        Span entry = Polaris.start("[GET]:/shop", "URL");
        FeignClientAdviceListener client = new FeignClientAdviceListener();
        // For equals, hashCode and toString, neither the returning path nor the throwing path
        // makes a span, so the entry stays active.
        for (Method method : new Method[] {Object.class.getMethod("equals", Object.class), Object.class.getMethod("hashCode"),
                Object.class.getMethod("toString")}) {
            Object[] invoke = {proxy, method, new Object[method.getParameterCount()]};
            HostCall.call(client, INVOKE, null, invoke, null);
            HostCall.fail(client, INVOKE, null, invoke, new IllegalStateException());
        }
        assertSame(entry, Polaris.activeSpan());
        assertEquals(0, reported.spans().size());
    }
}
