package com.dortemex.polaris.plugin.mq.advice;

import com.dortemex.mercury.iface.MercuryMetaData;
import com.dortemex.mercury.message.Message;
import com.dortemex.mercury.producer.ProducerProxy;
import com.dortemex.mercury.producer.SendResult;
import com.dortemex.mercury.producer.SendStatus;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.testing.RecordingAppender;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProducerAdviceListenerTest {

    private final RecordingAppender reported = RecordingAppender.install();
    private final ProducerAdviceListener listener = new ProducerAdviceListener();
    private final ProducerProxy producer = HostCall.producer("orders.created");
    private final Map<String, Object> send = HostCall.methodInfo(HostCall.PRODUCER, "send");

    ProducerAdviceListenerTest() {
        listener.setConfig(PolarisAgentConfig.INSTANCE);
    }

    @Test
    void aSyncSendPutsTheTraceHeadersIntoTheMessageAndRecordsItsIdAndStatus() {
        Span caller = Polaris.start("OrderService.place", "Method");
        Message message = new Message("msg-1");
        Object[] args = {message};
        listener.before(send, producer, args);
        listener.afterReturning(producer, args, new SendResult(SendStatus.SEND_OK, null));
        Polaris.flush(caller);

        String span = reported.span("send.3158.1");
        assertEquals("Mercury.orders.created", field(span, "type"));
        assertEquals("0", field(span, "status"));
        assertEquals(caller.context().getMessageId(), field(span, "parentId"));
        assertTrue(span.contains("points=[{type=, name=Mercury.MessageId, status=0, data=msg-1}, "
                + "{type=Mercury.SendStatus, name=SEND_OK, status=0}]"), span);
        Map<String, Object> headers = message.getInnerProperties();
        assertEquals(field(span, "rootId"), headers.get("X-POLARIS-CAT-ROOT-ID"));
        assertEquals(field(span, "messageId"), headers.get("X-POLARIS-CAT-PARENT-ID"));
        assertEquals(field(span, "requestId"), headers.get("REQUESTID"));
        assertTrue(String.valueOf(headers.get("X-POLARIS-CAT-MESSAGE-ID")).startsWith("Unknown-"), headers.toString());
    }

    @Test
    void aFailedSendRecordsItsLastErrorAsAnErrorPoint() {
        Object[] args = {new Message("msg-1")};
        listener.before(send, producer, args);
        listener.afterReturning(producer, args, new SendResult(SendStatus.SEND_FAILED, "broker unreachable"));

        String span = reported.span("send.3158.1");
        assertTrue(span.contains(" status=broker unreachable "), span);
        assertTrue(span.contains("{type=Mercury.SendStatus, name=SEND_FAILED, status=0}, "
                + "{type=, name=Mercury.LastError, status=ERROR, data=broker unreachable}]"), span);
    }

    @Test
    void anAsyncSendHandsASpanToTheCallback() {
        Span caller = Polaris.start("OrderService.place", "Method");
        Message message = new Message("msg-2");
        HostCall.SendCallback callback = new HostCall.SendCallback();
        Object[] args = {message, callback};
        listener.before(send, producer, args);
        listener.afterReturning(producer, args, null);
        Polaris.flush(caller);

        String producerSpan = reported.span("sendAsync.3158.1");
        assertEquals("0", field(producerSpan, "status"));
        DefaultSpan handed = (DefaultSpan) callback.getSpan();
        assertEquals("sendAsync.3158.1", handed.getSpanName());
        assertEquals("Mercury.orders.created.Async", handed.getType());
        assertEquals(field(producerSpan, "messageId"), handed.context().getParentMessageId());
        assertEquals(message.getInnerProperties().get("X-POLARIS-CAT-MESSAGE-ID"), handed.context().getMessageId());
        assertTrue(reported.span("OrderService.place").contains("points=[{type=Mercury.orders.created.Async, name=sendAsync.3158.1, status=0}]"));
    }

    @Test
    void theTraceDataQueueIsSkippedUnlessSysInfoProfilingIsOn() {
        ProducerProxy traceQueue = HostCall.producer("SYS.MERCURY.TRACE.DATA");
        Message message = new Message("trace-1");
        Object[] args = {message};
        System.setProperty("polaris.profiler.sysinfo.enable", "false");
        Span caller = Polaris.start("Reporter.flush", "Method");
        listener.before(send, traceQueue, args);
        listener.afterReturning(traceQueue, args, new SendResult(SendStatus.SEND_OK, null));
        assertSame(caller, Polaris.activeSpan());
        assertTrue(message.getInnerProperties().isEmpty());

        System.setProperty("polaris.profiler.sysinfo.enable", "true");
        listener.before(send, traceQueue, args);
        listener.afterReturning(traceQueue, args, new SendResult(SendStatus.SEND_OK, null));
        assertSame(caller, Polaris.activeSpan());
        assertEquals("Mercury.SYS.MERCURY.TRACE.DATA", field(reported.span("send.3158.1"), "type"));
    }

    @Test
    void aClientIdThatDoesNotParseNamesTheSpanByTheAgentId() {
        ProducerProxy unnamed = new ProducerProxy(new MercuryMetaData("orders.created", "order-service"));
        Object[] args = {new Message("msg-3")};
        listener.before(send, unnamed, args);
        listener.afterReturning(unnamed, args, new SendResult(SendStatus.SEND_OK, null));

        assertEquals("Mercury.orders.created", field(reported.span(Polaris.getTracer().getAgentId()), "type"));
    }
}
