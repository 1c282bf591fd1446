/*
 * Checks ProducerAdviceListener around ProducerProxy.send. A send of a message alone becomes a
 * "send" span typed after the resource; it writes trace headers into the message and records
 * message-id and send-status points. A failed result puts its last error into the status and an
 * ERROR point. A send with a callback becomes "sendAsync" and hands a prepared async span to the
 * callback. Every producer comes from MercuryHost, whose client id shortens to "3158.1".
 */
package com.dortemex.polaris.plugin.mq.advice;

import com.dortemex.mercury.message.Message;
import com.dortemex.mercury.producer.ProducerProxy;
import com.dortemex.mercury.producer.SendResult;
import com.dortemex.mercury.producer.SendStatus;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProducerAdviceListenerTest {

    /**
     * One successful result shared by the tests that expect SEND_OK.
     */
    private static final SendResult SENT = new SendResult(SendStatus.SEND_OK, null);

    private final RecordingAppender reported = RecordingAppender.install();
    private final ProducerAdviceListener listener = new ProducerAdviceListener();
    private final ProducerProxy producer = MercuryHost.producer("orders.created");

    /**
     * JUnit builds a new instance for each test, so every test gets a freshly configured listener.
     */
    ProducerAdviceListenerTest() {
        listener.setConfig(PolarisAgentConfig.INSTANCE);
    }

    /**
     * The argument array decides the span: one message means "send"; a message plus a callback
     * means "sendAsync".
     */
    private void send(ProducerProxy target, Object[] args, SendResult result) {
        listener.before(HostCall.methodInfo(MercuryHost.PRODUCER, "send"), target, args);
        listener.afterReturning(target, args, result);
    }

    @Test
    void aSyncSendPutsTheTraceHeadersIntoTheMessageAndRecordsItsIdAndStatus() {
        Span caller = Polaris.start("OrderService.place", "Method");
        Message message = new Message("msg-1");
        send(producer, new Object[] {message}, SENT);
        Polaris.flush(caller);

        String span = reported.span("send.3158.1");
        assertEquals("Mercury.orders.created", field(span, "type"));
        assertEquals("0", field(span, "status"));
        assertEquals(caller.context().getMessageId(), field(span, "parentId"));
        assertTrue(span.contains("points=[{type=, name=Mercury.MessageId, status=0, data=msg-1}, "
                + "{type=Mercury.SendStatus, name=SEND_OK, status=0}]"), span);
        Map<String, Object> headers = message.getInnerProperties();
        // The headers carry the trace: the root id, the send span's own message id as the
        // consumer's parent, the request id, and a new message id for the consumer span.
        assertEquals(field(span, "rootId"), headers.get("X-POLARIS-CAT-ROOT-ID"));
        assertEquals(field(span, "messageId"), headers.get("X-POLARIS-CAT-PARENT-ID"));
        assertEquals(field(span, "requestId"), headers.get("REQUESTID"));
        assertTrue(headers.containsKey("X-POLARIS-CAT-MESSAGE-ID"), headers.toString());
    }

    @Test
    void aFailedSendRecordsItsLastErrorAsAnErrorPoint() {
        // No span is active here, yet the send span is still reported on its own.
        send(producer, new Object[] {new Message("msg-1")}, new SendResult(SendStatus.SEND_FAILED, "broker unreachable"));

        String span = reported.span("send.3158.1");
        // The status field carries the last error text instead of 0 or ERROR.
        assertTrue(span.contains(" status=broker unreachable "), span);
        assertTrue(span.contains("{type=Mercury.SendStatus, name=SEND_FAILED, status=0}, "
                + "{type=, name=Mercury.LastError, status=ERROR, data=broker unreachable}]"), span);
    }

    @Test
    void anAsyncSendHandsASpanToTheCallback() {
        Span caller = Polaris.start("OrderService.place", "Method");
        Message message = new Message("msg-2");
        MercuryHost.SendCallback callback = new MercuryHost.SendCallback();
        // The result is null because the outcome arrives later through the callback.
        send(producer, new Object[] {message, callback}, null);
        Polaris.flush(caller);

        String producerSpan = reported.span("sendAsync.3158.1");
        assertEquals("0", field(producerSpan, "status"));
        // Cast so the type can be read; the handed span's type appends ".Async", its parent is the
        // producer span, and its message id is the one written into the header.
        DefaultSpan handed = (DefaultSpan) callback.getSpan();
        assertEquals("Mercury.orders.created.Async", handed.getType());
        assertEquals(field(producerSpan, "messageId"), handed.context().getParentMessageId());
        assertEquals(message.getInnerProperties().get("X-POLARIS-CAT-MESSAGE-ID"), handed.context().getMessageId());
        // The caller also records the async send as a point typed after the handed span.
        assertTrue(reported.span("OrderService.place").contains("points=[{type=Mercury.orders.created.Async, name=sendAsync.3158.1, status=0}]"));
    }

    @Test
    void theTraceDataQueueIsSkippedUnlessSysInfoProfilingIsOn() {
        ProducerProxy traceQueue = MercuryHost.producer("SYS.MERCURY.TRACE.DATA");
        Span caller = Polaris.start("Reporter.flush", "Method");
        // Changed after setConfig ran in the constructor, so the listener must check this property
        // at send time.
        System.setProperty("polaris.profiler.sysinfo.enable", "false");
        send(traceQueue, new Object[] {new Message("trace-1")}, SENT);
        // With profiling off, the trace-data queue opens no span and the caller stays active.
        assertSame(caller, Polaris.activeSpan());
        assertEquals(0, reported.spans().size());

        System.setProperty("polaris.profiler.sysinfo.enable", "true");
        send(traceQueue, new Object[] {new Message("trace-1")}, SENT);
        assertSame(caller, Polaris.activeSpan());
        // With it on, the send is traced like any resource, and the caller is active again once
        // the send returns.
        assertEquals("Mercury.SYS.MERCURY.TRACE.DATA", field(reported.span("send.3158.1"), "type"));
    }
}
