/*
 * Drives the Dubbo consumer and provider listeners around ConsumerContextFilter.invoke and
 * ContextFilter.invoke through HostCall, giving each side a fresh RpcContext. The consumer's Call
 * span writes its trace ids and app name into the RpcContext attachments; consume returns a copy,
 * and serve hands that copy to the provider, whose Service span then joins the same trace. Further
 * tests cover an incoming RequestID, how a result holding an exception is classed on each side,
 * the registry listener that adds the provider's app name and port to provider URLs, and the
 * exclude-path property.
 */
package com.dortemex.polaris.plugin.rpc;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.TimeoutException;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.filter.ConsumerContextFilter;
import com.alibaba.dubbo.rpc.filter.ContextFilter;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.plugin.rpc.advice.RegistryEnhanceAdviceListener;
import com.dortemex.polaris.plugin.rpc.advice.consumer.DubboConsumerAdviceListener;
import com.dortemex.polaris.plugin.rpc.advice.provider.DubboProviderAdviceListener;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DubboAdviceListenerTest {

    /**
     * Each map names the host class and method that a listener is attached to, as HostCall passes
     * them to the advice.
     */
    private static final Map<String, Object> CONSUMER_FILTER = HostCall.methodInfo("com.alibaba.dubbo.rpc.filter.ConsumerContextFilter", "invoke");
    private static final Map<String, Object> PROVIDER_FILTER = HostCall.methodInfo("com.alibaba.dubbo.rpc.filter.ContextFilter", "invoke");
    private static final Map<String, Object> REGISTER = HostCall.methodInfo("com.alibaba.dubbo.registry.support.FailbackRegistry", "register");

    /**
     * Collects the spans reported during this test instance; span(name) finds a line and field
     * reads a value from it.
     */
    private final RecordingAppender reported = RecordingAppender.install();

    /**
     * A call of OrderService.method as the consumer's filter sees it; returns the attachments the
     * call carries to the provider.
     */
    private Map<String, String> consume(String method, Object result) {
        // Removing the thread's context first keeps the attachments of an earlier call out of this
        // one.
        RpcContext.removeContext();
        RpcContext context = RpcContext.getContext();
        // The serverApplicationName and serverApplicationPort parameters are the ones the registry
        // listener adds to provider URLs; int-order becomes the Call.app point and the prefix of
        // the message id handed to the provider.
        context.setUrl(URL.valueOf("dubbo://127.0.0.1:20880/com.example.OrderService?interface=com.example.OrderService"
                + "&application=shop&side=consumer&serverApplicationName=int-order&serverApplicationPort=20880"));
        context.setMethodName(method);
        context.setRemoteAddress("127.0.0.1", 20880);
        // The invoker argument is null; the invocation carries one String argument.
        Object[] args = {null, new RpcInvocation(method, new Class<?>[] {String.class}, new Object[] {"42"})};
        HostCall.call(new DubboConsumerAdviceListener(), CONSUMER_FILTER, new ConsumerContextFilter(), args, result);
        // A copy is returned because the next consume or serve removes this context.
        return new HashMap<>(context.getAttachments());
    }

    private void serve(Map<String, String> attachments, Object result) {
        RpcContext.removeContext();
        RpcContext context = RpcContext.getContext();
        context.setUrl(URL.valueOf("dubbo://127.0.0.1:20880/com.example.OrderService?interface=com.example.OrderService"
                + "&application=int-order&side=provider&group=orders"));
        context.setMethodName("query");
        context.setRemoteAddress("127.0.0.1", 51234);
        // The attachments go both on the context and inside the invocation, so the provider
        // listener can read them from either.
        context.setAttachments(attachments);
        Object[] args = {null, new RpcInvocation("query", new Class<?>[] {String.class}, new Object[] {"42"}, attachments)};
        HostCall.call(new DubboProviderAdviceListener(), PROVIDER_FILTER, new ContextFilter(), args, result);
    }

    @Test
    void theConsumersCallSpanHandsItsIdsToTheProviderThroughTheAttachments() {
        Map<String, String> attachments = consume("query", new RpcResult("order 42"));
        String call = reported.span("OrderService.query");
        assertEquals("Call", field(call, "type"));
        assertEquals("0", field(call, "status"));
        assertTrue(call.contains("points=[{type=RPC, name=Dubbo, status=0}, {type=Dubbo.ConsumerStatus, name=DUBBO_SUCCESS, status=0}, "
                + "{type=Call.server, name=127.0.0.1, status=0}, {type=Call.port, name=20880, status=0}, "
                + "{type=Call.app, name=int-order, status=0}]"), call);
        // The consumer span's own messageId becomes the provider's parent id, and its rootId is
        // passed on unchanged.
        assertEquals(field(call, "messageId"), attachments.get("x-polaris-cat-parent-id"));
        assertEquals(field(call, "rootId"), attachments.get("x-polaris-cat-root-id"));
        assertTrue(attachments.get("x-polaris-cat-message-id").startsWith("int-order-"), attachments.toString());
        // The consumer app comes from the application parameter of the consumer URL.
        assertEquals("shop", attachments.get("x-polaris-consumer-app"));

        // Clearing lets span("OrderService.query") find the provider's line instead of the
        // consumer's.
        reported.clear();
        serve(attachments, new RpcResult("order 42"));
        String served = reported.span("OrderService.query");
        assertEquals("Service", field(served, "type"));
        assertEquals("0", field(served, "status"));
        // The provider's span takes the message id the consumer made for it, so the two spans link
        // as parent and child.
        assertEquals(attachments.get("x-polaris-cat-message-id"), field(served, "messageId"));
        assertEquals(field(call, "messageId"), field(served, "parentId"));
        assertEquals(field(call, "rootId"), field(served, "rootId"));
        // Service.app comes from the consumer-app attachment, client and port from the remote
        // address, and the group from the provider URL.
        assertTrue(served.contains("{type=Service.app, name=shop, status=0}, {type=Service.client, name=127.0.0.1, status=0}, "
                + "{type=Service.Port, name=51234, status=0}, {type=Dubbo.Group, name=orders, status=0}, {type=RPC, name=Dubbo, status=0}, "
                + "{type=Dubbo.ProviderStatus, name=DUBBO_SUCCESS, status=0}]"), served);
    }

    @Test
    void theRequestIdOfTheCallersTraceReachesTheProvider() {
        Map<String, Object> caller = new HashMap<>();
        caller.put("x-polaris-cat-root-id", "shop-root");
        caller.put("x-polaris-cat-message-id", "shop-child");
        caller.put("RequestID", "req-42");
        // The entry span's parent context holds a root id, a message id and a RequestID, as an
        // incoming request would.
        Span entry = Polaris.startWithParent("[GET]:/orders", "URL", new DefaultSpanContext(caller));
        Map<String, String> attachments = consume("query", new RpcResult("order 42"));
        // The entry is flushed once the consumer call has been made and before the provider serves
        // it.
        Polaris.flush(entry);

        serve(attachments, new RpcResult("order 42"));
        String served = reported.span("OrderService.query");
        // The provider keeps the root id and request id of the original caller, not ids made by
        // the consumer span.
        assertEquals("shop-root", field(served, "rootId"));
        assertEquals("req-42", field(served, "requestId"));
        assertTrue(served.contains("{type=Polaris.RequstId, name=req-42, status=0}"), served);
    }

    @Test
    void aResultHoldingAnExceptionIsClassedOnBothSides() {
        Map<String, Throwable> failures = new HashMap<>();
        // An RpcException wrapping a TimeoutException is classed as a timeout and a
        // RemotingException as a remoting error; any other exception counts as a business error.
        failures.put("DUBBO_TIMEOUT_ERROR", new RpcException(new TimeoutException(false, (Channel) null, "waited 3000 ms")));
        failures.put("DUBBO_REMOTING_ERROR", new RemotingException((Channel) null, "channel closed"));
        failures.put("DUBBO_BIZ_ERROR", new IllegalStateException("no stock"));
        for (Map.Entry<String, Throwable> failure : failures.entrySet()) {
            // The exception is held in the RpcResult rather than thrown, and the span is still
            // marked ERROR.
            consume("query", new RpcResult(failure.getValue()));
            String call = reported.span("OrderService.query");
            assertEquals("ERROR", field(call, "status"));
            assertTrue(call.contains("{type=Dubbo.ConsumerStatus, name=" + failure.getKey() + ", status=ERROR}"), call);
        }

        // The consumer side succeeds, but the provider's result holds an exception, so only the
        // provider is classed DUBBO_BIZ_ERROR.
        serve(consume("query", new RpcResult("order 42")), new RpcResult(new IllegalStateException("no stock")));
        String served = reported.span("OrderService.query");
        assertEquals("ERROR", field(served, "status"));
        assertTrue(served.contains("{type=Dubbo.ProviderStatus, name=DUBBO_BIZ_ERROR, status=ERROR}]"), served);
    }

    @Test
    void theRegistryListenerNamesTheApplicationAndPortOfProviderUrlsOnly() {
        // The port given to the provider comes from bind.port (20881), not from the URL's own port
        // 20880.
        Object[] provider = {URL.valueOf("dubbo://127.0.0.1:20880/com.example.OrderService?application=int-order&side=provider&bind.port=20881")};
        // The listener puts a new URL into the argument array, so the added parameters are read
        // back from provider[0].
        HostCall.call(new RegistryEnhanceAdviceListener(), REGISTER, null, provider, null);
        assertEquals("int-order", ((URL) provider[0]).getParameter("serverApplicationName"));
        assertEquals("20881", ((URL) provider[0]).getParameter("serverApplicationPort"));

        URL consumerUrl = URL.valueOf("consumer://127.0.0.1/com.example.OrderService?application=shop&side=consumer");
        Object[] consumer = {consumerUrl};
        HostCall.call(new RegistryEnhanceAdviceListener(), REGISTER, null, consumer, null);
        // A consumer URL is left in place, with no parameter added.
        assertSame(consumerUrl, consumer[0]);
        assertNull(consumerUrl.getParameter("serverApplicationName"));
    }

    @Test
    void aMethodTheExcludePathNamesIsNotTraced() {
        // The property holds the full interface and method name; the audit call gets no span and
        // puts no message id into the attachments.
        System.setProperty("polaris.profiler.exclude.path", "com.example.OrderService.audit");
        try {
            assertNull(consume("audit", new RpcResult("done")).get("x-polaris-cat-message-id"));
            consume("query", new RpcResult("order 42"));
            assertEquals(1, reported.spans().size());
            reported.span("OrderService.query");
        } finally {
            System.clearProperty("polaris.profiler.exclude.path");
        }
    }
}
