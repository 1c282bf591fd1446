/*
 * Traces asynchronous Mercury sends by turning a span stored on the intercepted target into a new
 * span when the callback starts, then filling it in and closing it when the callback ends.
 * before() reads the stored span from a SpanContextHelper target and starts a new span with its
 * type, name, start times, points and parent trace, but a fresh message id. afterReturning() and
 * afterThrowing() both read Polaris.activeSpan() and add details to it. Both flush that span and
 * then set the target's stored span to null in a finally block, so each stored span is consumed
 * once.
 */
package com.dortemex.polaris.plugin.mq.advice;

import com.dortemex.mercury.message.Message;
import com.dortemex.mercury.producer.SendResult;
import com.dortemex.mercury.producer.SendStatus;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.context.SpanContextHelper;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.mq.config.MQConstants;

import java.util.Map;

/**
 * @Title: MQ生产者监听
 */
@Plugin(name = MQConstants.PRODUCER_ASYNC_PLUGIN_NAME)
public class ProducerAsyncAdviceListener implements AdviceListener {

    public static final Logger logger = Logger.getLogger(ProducerAsyncAdviceListener.class);

    /**
     * Set through setConfig; its isProfileError and isProfileMetaInfo flags decide whether errors
     * and message metadata are recorded.
     */
    private PluginConfig pluginConfig;

    @Override
    public PluginConfig getConfig() {
        return pluginConfig;
    }

    @Override
    public void setConfig(PluginConfig config) {
        this.pluginConfig = config;
    }

    @Override
    public boolean isWarpArguments() {
        return false;
    }

    @Override
    public boolean isWarpResult() {
        return false;
    }

    @Override
    public void before(Map<String, Object> method, Object target, Object[] args) {
        // Every Throwable is caught and logged, so a tracing failure never reaches the send
        // callback.
        try {

            Span parentSpan = Polaris.activeSpan();
            Span genericSpan = NoopSpan.getInstance();
            // These defaults apply when the stored span has an empty or null name or type; for
            // example, a type of "" gives "Async".
            String methodInfo = "Mercury.sendAsync";
            String frameworkType = "Async";
            if (target instanceof SpanContextHelper) {
                SpanContextHelper contextHelper = (SpanContextHelper) target;
                parentSpan = contextHelper.getSpan();

                // A null or NoopSpan means no trace was captured for this send, so no span is
                // started.
                if (parentSpan != null && !(parentSpan instanceof NoopSpan)) {
                    DefaultSpan span = (DefaultSpan) parentSpan;
                    String type = span.getType();
                    if (type != null && type.length() > 0) {
                        frameworkType = type;
                    }
                    String spanName = span.getSpanName();
                    if (spanName != null && spanName.length() > 0) {
                        methodInfo = spanName;
                    }

                    genericSpan = Polaris.start(methodInfo, frameworkType);

                    if (null != genericSpan && !(genericSpan instanceof NoopSpan)) {
                        DefaultSpan defaultSpan = (DefaultSpan) genericSpan;
                        // The start time, microsecond start and points are copied so that the new
                        // span covers the time since the stored span began, not just the callback.
                        defaultSpan.withStartTimestamp(span.getTimestamp());
                        defaultSpan.setStartTimeMicroseconds(span.getStartTimeMicroseconds());
                        defaultSpan.withPoints(span.getPoints());

                        DefaultSpanContext spanContext = (DefaultSpanContext) defaultSpan.context();
                        // The new span is linked to the stored span's trace, then given its own
                        // message id so it does not repeat the stored span's id.
                        spanContext.copyParentTrace(span.getSpanContext());
                        // 为异步发送生成新的消息ID
                        spanContext.getMessageTree().setMessageId(Polaris.createMessageId());
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("ProducerAsyncAdviceListener.before Error : ", e);
        }
    }

    // 正常退出
    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {
        // This is read outside the try so that the finally block can still flush it when recording
        // fails.
        Span producerSpan = Polaris.activeSpan();
        try {
            if (producerSpan != null && !(producerSpan instanceof NoopSpan)) {
                // Which details are recorded depends on the argument shape: two arguments with a
                // Message second get metadata, and three arguments with a Throwable third get the
                // error.
                if (args.length == 2 && args[1] instanceof Message) {
                    logMqMetaInfo(args, producerSpan);
                }
                if (args.length == 3 && args[2] instanceof Throwable) {
                    logMqErrInfo(args, producerSpan);
                }
                // The message born time then overrides the start time copied in before().
                logMqBornTime(args, producerSpan);
            }
        } catch (Exception e) {
            logger.error("ProducerAsyncAdviceListener.afterReturning Error : ", e);
        } finally {
            Polaris.flush(producerSpan);
            if (target instanceof SpanContextHelper) {
                SpanContextHelper contextHelper = (SpanContextHelper) target;
                // Clearing the stored span stops a later call on the same target from reusing it.
                contextHelper.setSpan(null);
            }
        }

        return returnObject;
    }

    private void logMqErrInfo(Object[] args, Span producerSpan) {
        if (pluginConfig.isProfileError()) {
            if (args[2] instanceof Throwable) {
                Throwable throwable = (Throwable) args[2];
                producerSpan.withLog(throwable);
            }
        }
    }

    /**
     * This records the message id as a trace point and, when the first argument is a SendResult,
     * the send status.
     */
    private void logMqMetaInfo(Object[] args, Span producerSpan) {
        if (pluginConfig.isProfileMetaInfo()) {
            if (args.length > 1) {
                if (args[1] instanceof Message) {
                    Message message = (Message) args[1];
                    Point messageId = Point.trace().data(String.valueOf(message.getMessageId())).type("").name("Mercury.MessageId")
                            .status("0").build();
                    producerSpan.withPoint(messageId);
                }
                if (args[0] instanceof SendResult) {
                    SendResult result = (SendResult) args[0];
                    logReturnMetrics(producerSpan, result);
                }
            }
        }
    }

    /**
     * The timing is changed only for a positive born time; for example, bornTime 1000 with a
     * current time of 1250 gives start 1000 and duration 250 ms.
     */
    private void logMqBornTime(Object[] args, Span producerSpan) {
        if (args[1] instanceof Message) {
            Message message = (Message) args[1];
            long bornTime = message.getBornTime();
            if (bornTime > 0) {
                long time = System.currentTimeMillis() - bornTime;
                producerSpan.withStartTimestamp(bornTime);
                producerSpan.withDuration(time);
            }
        }
    }

    /**
     * The status name is always recorded as an event. The span status becomes the error text only
     * for SEND_FAILED with a non-null lastError; otherwise it is "0", even for SEND_FAILED with no
     * error text.
     */
    private void logReturnMetrics(Span producerSpan, SendResult result) {
        SendStatus sendStatus = result.getSendStatus();
        Point status = Point.event().type("Mercury.SendStatus").name(sendStatus.name()).status("0").build();
        producerSpan.withPoint(status);
        String lastError = result.getLastError();
        if (SendStatus.SEND_FAILED.equals(sendStatus) && lastError != null) {
            Point error = Point.trace().data(lastError).type("").name("Mercury.LastError").status("ERROR").build();
            producerSpan.withPoint(error);
            producerSpan.status(lastError);
        } else {
            producerSpan.status("0");
        }
    }

    // 异常退出
    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {
        Span producerSpan = Polaris.activeSpan();
        try {
            // The span is marked "ERROR" whatever the config says; the throwable is logged on it
            // only when isProfileError is set.
            if (args.length > 0) {
                if (producerSpan != null && !(producerSpan instanceof NoopSpan)) {
                    if (pluginConfig.isProfileError()) {
                        producerSpan.withLog(throwable);
                    }
                    producerSpan.status("ERROR");
                }
            }

        } catch (Throwable e) {
            logger.error("ProducerAsyncAdviceListener.afterThrowing Error: ", e);
        } finally {
            Polaris.flush(producerSpan);
            if (target instanceof SpanContextHelper) {
                SpanContextHelper contextHelper = (SpanContextHelper) target;
                contextHelper.setSpan(null);
            }
        }
    }
}
