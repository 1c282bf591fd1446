/*
 * Runs ConsumerAdviceListener around consume calls on a Mercury ConsumerCallbackProxy and checks
 * the span it reports. The trace continues from headers a ProducerAdviceListener wrote into a sent
 * message. The status follows the consume status of either transport. A plain ConsumerProxy target
 * records nothing. consume wraps each message in a MessageExt with ack index 7 and the given
 * produce time, then looks the span up by a name built from the consumer's client id.
 */
package com.dortemex.polaris.plugin.mq.advice;

import com.dortemex.mercury.consumer.ConsumeStatus;
import com.dortemex.mercury.consumer.ConsumerProxy;
import com.dortemex.mercury.enhance.kafka.consume.KafkaConsumeStatus;
import com.dortemex.mercury.iface.MercuryMetaData;
import com.dortemex.mercury.message.Message;
import com.dortemex.mercury.message.MessageExt;
import com.dortemex.mercury.producer.SendResult;
import com.dortemex.mercury.producer.SendStatus;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;
import com.rabbitmq.client.impl.LongStringHelper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConsumerAdviceListenerTest {

    private final RecordingAppender reported = RecordingAppender.install();
    private final ConsumerAdviceListener listener = new ConsumerAdviceListener();
    /**
     * The client id ends in pid 4242, host and index 2; MercuryClientIdTest shows this form
     * shortening to "4242.2", which appears in the span name "consume.4242.2".
     */
    private final ConsumerProxy.ConsumerCallbackProxy consumer = new ConsumerProxy.ConsumerCallbackProxy(
            new MercuryMetaData("orders.created", "billing_orders.created_4242_host-7_2"));

    ConsumerAdviceListenerTest() {
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        // Set in the constructor, so the result property is on for every test of this class.
        System.setProperty("polaris.profiler.result.enable", "true");
    }

    private String consume(Message delivered, long produceTime, Object status) {
        // The 7 is the ack index, which shows up as the Mercury.AckIdx point.
        Object[] args = {new MessageExt(delivered, 7, produceTime)};
        listener.before(HostCall.methodInfo("com.example.OrderCreatedListener", "consume"), consumer, args);
        listener.afterReturning(consumer, args, status);
        return reported.span("consume.4242.2");
    }

    @Test
    void theConsumerSpanContinuesTheProducersTraceFromTheHeaders() {
        ProducerAdviceListener producerListener = new ProducerAdviceListener();
        producerListener.setConfig(PolarisAgentConfig.INSTANCE);
        Message sent = new Message("msg-1");
        Object[] send = {sent};
        producerListener.before(HostCall.methodInfo(MercuryHost.PRODUCER, "send"), MercuryHost.producer("orders.created"), send);
        producerListener.afterReturning(MercuryHost.producer("orders.created"), send, new SendResult(SendStatus.SEND_OK, null));
        String produced = reported.span("send.3158.1");

        // the transport hands the headers over as LongString, the request id as raw bytes
        Message delivered = new Message("msg-1");
        // Rebuilds the producer's headers in the forms the transport delivers: REQUESTID as UTF-8
        // bytes, every other header as a LongString. The listener must turn both back into the
        // same strings for the ids to match.
        for (Map.Entry<String, Object> header : sent.getInnerProperties().entrySet()) {
            String value = String.valueOf(header.getValue());
            delivered.getInnerProperties().put(header.getKey(), "REQUESTID".equals(header.getKey())
                    ? value.getBytes(StandardCharsets.UTF_8) : LongStringHelper.asLongString(value));
        }
        // A produce time 250 ms in the past, so the reported AvgTime latency must be at least 250.
        long produceTime = System.currentTimeMillis() - 250;
        String span = consume(delivered, produceTime, ConsumeStatus.CONSUME_SUCCESS);

        assertEquals("Mercury.orders.created", field(span, "type"));
        assertEquals("0", field(span, "status"));
        // The producer span's message id becomes the consumer span's parent, and the id the
        // producer put into X-POLARIS-CAT-MESSAGE-ID becomes the consumer span's own message id.
        assertEquals(field(produced, "messageId"), field(span, "parentId"));
        assertEquals(field(produced, "requestId"), field(span, "requestId"));
        assertEquals(sent.getInnerProperties().get("X-POLARIS-CAT-MESSAGE-ID"), field(span, "messageId"));
        assertTrue(span.contains("name=Mercury.RequestMeta, status=0, data={"), span);
        assertTrue(span.contains("{type=, name=Mercury.AckIdx, status=0, data=7}, "
                + "{type=, name=Mercury.ProduceTime, status=0, data=" + produceTime + "}, "
                + "{type=Mercury.ConsumeStatus, name=CONSUME_SUCCESS, status=0}, "
                + "{type=null, name=null, status=null, fields={orders.created-AvgTime="), span);
        // Pulls the digits after "orders.created-AvgTime=" out of the span line.
        long latency = Long.parseLong(span.replaceAll(".*orders\\.created-AvgTime=(\\d+).*", "$1"));
        assertTrue(latency >= 250, span);
        assertTrue(span.contains("fields={orders.created-Count=1}"), span);
    }

    @Test
    void theStatusFollowsTheConsumeStatusOfEitherTransport() {
        assertEquals("ERROR", field(consume(new Message("msg-2"), 0, ConsumeStatus.CONSUME_FAILED), "status"));
        // Kafka's CONSUME_RETRY_LATER still yields status 0; of these two cases, only
        // CONSUME_FAILED gives ERROR.
        assertEquals("0", field(consume(new Message("msg-3"), 0, KafkaConsumeStatus.CONSUME_RETRY_LATER), "status"));
    }

    @Test
    void aTargetThatIsNoCallbackProxyLeavesTheCallersSpanOpen() {
        Span caller = Polaris.start("OrderJob.poll", "Method");
        Object[] args = {new MessageExt(new Message("msg-4"), 8, 0)};
        Map<String, Object> methodInfo = HostCall.methodInfo(ConsumerProxy.class.getName(), "consume");
        // A bare ConsumerProxy rather than a callback proxy: neither the returning nor the
        // throwing path opens a span, so the caller stays active.
        HostCall.call(listener, methodInfo, new ConsumerProxy(), args, ConsumeStatus.CONSUME_SUCCESS);
        assertSame(caller, Polaris.activeSpan());
        HostCall.fail(listener, methodInfo, new ConsumerProxy(), args, new IllegalStateException("rebalance"));
        assertSame(caller, Polaris.activeSpan());
        assertTrue(reported.spans().isEmpty(), reported.spans().toString());
        Polaris.flush(caller);
    }
}
