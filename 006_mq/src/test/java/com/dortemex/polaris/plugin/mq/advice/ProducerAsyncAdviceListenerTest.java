/*
 * Follows an asynchronous Mercury send from producer to callback. ProducerAdviceListener first
 * hands a span to the SendCallback. ProducerAsyncAdviceListener then intercepts onSuccess on
 * another thread, restores that span under a new message id, records the outcome and clears it
 * from the callback. The producer pair must run first, or the callback holds no span.
 */
package com.dortemex.polaris.plugin.mq.advice;

import com.dortemex.mercury.message.Message;
import com.dortemex.mercury.producer.SendResult;
import com.dortemex.mercury.producer.SendStatus;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;

import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProducerAsyncAdviceListenerTest {

    private final RecordingAppender reported = RecordingAppender.install();

    @Test
    void theCallbackRestoresTheHandedOverSpanWithANewMessageIdAndRecordsTheOutcome() throws Exception {
        ProducerAdviceListener producerListener = new ProducerAdviceListener();
        producerListener.setConfig(PolarisAgentConfig.INSTANCE);
        ProducerAsyncAdviceListener listener = new ProducerAsyncAdviceListener();
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        Message message = new Message("msg-1");
        MercuryHost.SendCallback callback = new MercuryHost.SendCallback();
        Object[] send = {message, callback};
        producerListener.before(HostCall.methodInfo(MercuryHost.PRODUCER, "send"), MercuryHost.producer("orders.created"), send);
        producerListener.afterReturning(MercuryHost.producer("orders.created"), send, null);
        // Kept because the callback's span is cleared once the callback has run.
        Span handed = callback.getSpan();

        // onSuccess arguments in the order the listener reads them: the send result, then the
        // message.
        Object[] outcome = {new SendResult(SendStatus.SEND_OK, null), message};
        // The callback runs on its own thread, so the span can only reach it through the callback
        // object, not through the sending thread's state.
        Thread ioThread = new Thread(() -> {
            listener.before(HostCall.methodInfo("com.example.OrderSendCallback", "onSuccess"), callback, outcome);
            listener.afterReturning(callback, outcome, null);
        });
        ioThread.start();
        ioThread.join();

        assertNull(callback.getSpan());
        // Index 1 skips the span the producer call reported first.
        String span = reported.spans().get(1);
        assertTrue(span.startsWith("name=sendAsync.3158.1 type=Mercury.orders.created.Async status=0 "), span);
        // The restored span gets a fresh message id but keeps the handed span's parent.
        assertNotEquals(handed.context().getMessageId(), field(span, "messageId"));
        assertEquals(handed.context().getParentMessageId(), field(span, "parentId"));
        // The timestamp is taken from the message's born time, not from when the callback ran.
        assertEquals(String.valueOf(message.getBornTime()), field(span, "timestamp"));
        assertTrue(span.contains("points=[{type=, name=Mercury.MessageId, status=0, data=msg-1}, "
                + "{type=Mercury.SendStatus, name=SEND_OK, status=0}]"), span);
    }
}
