/*
 * Traces message sends made through a ProducerProxy. The before hook starts a span per send and
 * writes its trace context into the outgoing message headers. The afterReturning and afterThrowing
 * hooks record the send result or error on the span read back from Polaris.activeSpan() and flush
 * it. A send counts as asynchronous when its second argument is an ISendCallback; in that case a
 * separate DefaultSpan is built and stored on that argument. All three hooks skip sends to the
 * tracer's own data topic unless system info profiling is on, so they agree about which calls have
 * a span.
 */
package com.dortemex.polaris.plugin.mq.advice;

import com.dortemex.mercury.iface.MercuryMetaData;
import com.dortemex.mercury.message.Message;
import com.dortemex.mercury.producer.ISendCallback;
import com.dortemex.mercury.producer.ProducerProxy;
import com.dortemex.mercury.producer.SendResult;
import com.dortemex.mercury.producer.SendStatus;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.api.SpanType;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.context.SpanContext;
import com.dortemex.polaris.context.SpanContextHelper;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.mq.context.tags.MercuryHeaderTags;
import com.dortemex.polaris.plugin.mq.utils.MercuryClientId;
import com.dortemex.polaris.utils.StringUtils;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

@Plugin(name = "mercury.producer")
public class ProducerAdviceListener implements AdviceListener {

    public static final Logger logger = Logger.getLogger(ProducerAdviceListener.class);
    /**
     * Joins the intercepted method name, with "Async" appended for async sends, and the short
     * client id.
     */
    private static final String FORMAT = "{0}.{1}";

    private PluginConfig pluginConfig;

    /**
     * Besides marking async sends, this is the suffix added to the async span's name and type.
     */
    private static final String PRODUCER_ASYNC_FLAG = "Async";
    private static final String PRODUCER_SYNC_FLAG = "Sync";

    public PluginConfig getConfig() {
        return this.pluginConfig;
    }

    public void setConfig(PluginConfig config) {
        this.pluginConfig = config;
    }

    public boolean isWarpArguments() {
        return false;
    }

    public boolean isWarpResult() {
        return false;
    }

    public void before(Map<String, Object> methodInfo, Object target, Object[] args) {
        try {
            Span parentSpan = Polaris.activeSpan();
            Span mqSpan = NoopSpan.getInstance();

            // A send is sync unless args[1] is an ISendCallback.
            String producerAsyncFlag = getProducerAsyncFlag(args);
            boolean sync = true;
            if (producerAsyncFlag.contains(PRODUCER_ASYNC_FLAG)) {
                sync = false;
            }

            // Returns before any span exists; the after hooks repeat this check so they do not
            // flush an unrelated active span.
            if (!this.pluginConfig.isProfileSysinfo()) {
                if (isSystemQueue(target)) {
                    return;
                }
            }

            MercuryMetaData mercuryMetaData = ((ProducerProxy) target).getMercuryMetaData();
            // The resource name decides the span type, and the client id becomes the span name.
            String topicType = SpanType.MQ.getType(mercuryMetaData.getResourceName());
            String name = getClientId(methodInfo, mercuryMetaData, sync);

            if (target instanceof ProducerProxy) {
                // A NoopSpan parent is treated as absent, so Polaris.start is used instead.
                if (parentSpan != null && !(parentSpan instanceof NoopSpan)) {
                    mqSpan = Polaris.startWithParent(name, topicType, parentSpan);
                } else {
                    mqSpan = Polaris.start(name, topicType);
                }
                // If starting yields nothing real, no headers are injected and no async span is
                // built.
                if (null == mqSpan || mqSpan instanceof NoopSpan) {
                    return;
                }
            }
            // Sync send: the new span's context, extended by initRpcConsumerMap, is written into
            // the message headers, where the consumer listener reads them.
            if (sync) {
                DefaultSpanContext spanContext = (DefaultSpanContext) mqSpan.context();
                Map<String, Object> extract = spanContext.extract();
                extract = spanContext.initRpcConsumerMap(extract);
                if (extract != null && extract.size() > 0) {
                    // args[0] may be one Message or a List; every message in a list gets the same
                    // headers.
                    if (args[0] instanceof Message) {
                        Message message = (Message) args[0];
                        MercuryHeaderTags.INSTANCE.injectTags(message, extract);
                    }
                    if (args[0] instanceof List) {
                        List<Message> messages = (List<Message>) args[0];
                        for (Message message : messages) {
                            MercuryHeaderTags.INSTANCE.injectTags(message, extract);
                        }
                    }
                }
            } else {
                // Async send: hand a detached span to the callback so it can be finished there
                SpanContext context = mqSpan.context();
                Map<String, Object> extract = context.extract();
                // The new context starts from the extracted carry items, and copyParentTrace adds
                // the parent trace data when the live context is a DefaultSpanContext.
                DefaultSpanContext extractedContext = new DefaultSpanContext(extract);
                if (context instanceof DefaultSpanContext) {
                    DefaultSpanContext defaultContext = (DefaultSpanContext) context;
                    extractedContext.copyParentTrace(defaultContext);
                }
                DefaultSpan tempSpan = new DefaultSpan(extractedContext);
                tempSpan.setSpanName(name);
                tempSpan.setType(topicType + "." + PRODUCER_ASYNC_FLAG);
                // The start is stamped at send time as both a wall-clock timestamp and a
                // System.nanoTime reading.
                tempSpan.withStartTimestamp(System.currentTimeMillis());
                tempSpan.setStartTimeMicroseconds(System.nanoTime());

                // args[1] is an ISendCallback here and must also implement SpanContextHelper;
                // otherwise the cast throws and the error is only logged.
                SpanContextHelper contextHelper = (SpanContextHelper) args[1];
                contextHelper.setSpan(tempSpan);

                // As in the sync branch, the header items come from mqSpan's context, not from
                // tempSpan.
                DefaultSpanContext spanContext = (DefaultSpanContext) mqSpan.context();
                Map<String, Object> carryItemMap = spanContext.extract();
                carryItemMap = spanContext.initRpcConsumerMap(carryItemMap);
                if (carryItemMap != null && carryItemMap.size() > 0) {
                    // In this branch only a single Message receives headers, and the same items
                    // also set tempSpan's provider side.
                    if (args[0] instanceof Message) {
                        Message message = (Message) args[0];
                        MercuryHeaderTags.INSTANCE.injectTags(message, carryItemMap);
                        tempSpan.context().initRpcProvider(carryItemMap);
                    }
                }
                // Marks the async send on the caller's span as a trace point named after tempSpan;
                // this is skipped when there was no active span.
                Point mercuryProduce = Point.trace().type(tempSpan.getType()).name(tempSpan.getSpanName()).status("0").build();
                if (parentSpan != null) {
                    parentSpan.withPoint(mercuryProduce);
                }
            }
        } catch (Throwable throwable) {
            logger.error("ProducerAdviceListener.before Error : ", throwable);
        }
    }

    /**
     * With one argument, or a second that is not an ISendCallback, the send is treated as sync.
     */
    private String getProducerAsyncFlag(Object[] args) {
        String syncFlag = PRODUCER_SYNC_FLAG;
        if (args.length > 1) {
            if (args[1] instanceof ISendCallback) {
                syncFlag = PRODUCER_ASYNC_FLAG;
            }
        }
        return syncFlag;
    }

    /**
     * Builds "<method>.<shortId>" with "Async" appended to the method for async sends, for example
     * "send" and "p1" give "sendAsync.p1". A thrown exception or a null short id falls back to the
     * tracer's agent id.
     */
    private String getClientId(Map<String, Object> methodInfo, MercuryMetaData mercuryMetaData, boolean sync) {
        String clientId = null;

        try {
            if (mercuryMetaData != null) {
                String originClientId = mercuryMetaData.getClientId();
                MercuryClientId parsedClientId = MercuryClientId.parse(originClientId);
                clientId = parsedClientId.getShortClientId();
                if (clientId != null) {
                    String method = String.valueOf(methodInfo.get("polaris.join.point.method"));
                    if (!sync) {
                        method += PRODUCER_ASYNC_FLAG;
                    }
                    clientId = MessageFormat.format(FORMAT, method, clientId);
                }
            }
        }catch (Exception e){
            clientId = Polaris.getTracer().getAgentId();
        }

        if(clientId == null){
            clientId = Polaris.getTracer().getAgentId();
        }

        return clientId;
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {
        // Must match the check in before, because a skipped system send has no span of its own to
        // flush.
        if (!this.pluginConfig.isProfileSysinfo()) {
            if (isSystemQueue(target)) {
                return returnObject;
            }
        }

        // The flush in finally runs whatever the profiling flags are, so the span is flushed even
        // when nothing is recorded on it.
        Span mqSpan = Polaris.activeSpan();
        try {
            if (mqSpan != null && !(mqSpan instanceof NoopSpan) && this.pluginConfig.isProfileMetaInfo()) {
                // Async sends only get status "0" here; the message id and send result are not
                // recorded for them.
                if (args.length > 1 && args[1] instanceof ISendCallback) {
                    mqSpan.status("0");
                } else {
                    if (args[0] instanceof Message) {
                        Message message = (Message) args[0];
                        Point messageId = Point.trace()
                                .data(String.valueOf(message.getMessageId()))
                                .type("")
                                .name("Mercury.MessageId")
                                .status("0")
                                .build();
                        mqSpan.withPoint(messageId);
                    }

                    // The send status name is recorded as an event point for every SendResult.
                    if (returnObject instanceof SendResult) {
                        SendResult result = (SendResult) returnObject;
                        SendStatus sendStatus = result.getSendStatus();
                        Point status = Point.event()
                                .type("Mercury.SendStatus")
                                .name(sendStatus.name())
                                .status("0")
                                .build();
                        mqSpan.withPoint(status);

                        String lastError = result.getLastError();
                        // Only SEND_FAILED with a non-null lastError fails the span, and the
                        // status becomes the error text itself rather than "ERROR". Any other
                        // result, including SEND_FAILED with no lastError, sets "0".
                        if (SendStatus.SEND_FAILED.equals(sendStatus) && lastError != null) {

                            Point error = Point.trace()
                                    .data(lastError)
                                    .type("")
                                    .name("Mercury.LastError")
                                    .status("ERROR")
                                    .build();
                            mqSpan.withPoint(error);

                            mqSpan.status(lastError);
                        } else {
                            mqSpan.status("0");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logged and swallowed; the original result is still returned unchanged.
            logger.error("ProducerAdviceListener.afterReturning Error : ", e);
        } finally {
            Polaris.flush(mqSpan);
        }
        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {
        if (!this.pluginConfig.isProfileSysinfo()) {
            if (isSystemQueue(target)) {
                return;
            }
        }

        Span mqSpan = Polaris.activeSpan();
        try {
            // The throwable is attached only when error profiling is on, but any real span is
            // marked ERROR.
            if (mqSpan != null && !(mqSpan instanceof NoopSpan)) {
                if (this.pluginConfig.isProfileError()) {
                    mqSpan.withLog(throwable);
                }
                mqSpan.status("ERROR");
            }
        } catch (Throwable e) {
            logger.error("ProducerAdviceListener.afterThrowing Error: ", e);
        } finally {
            Polaris.flush(mqSpan);
        }
    }

    // The tracer's own data queue is not traced unless system info profiling is on
    private boolean isSystemQueue(Object target) {

        // A null target or one that is not a ProducerProxy is never treated as a system queue.
        if (null != target && target instanceof ProducerProxy) {
            MercuryMetaData mercuryMetaData = ((ProducerProxy) target).getMercuryMetaData();
            String topicType = SpanType.MQ.getType(mercuryMetaData.getResourceName());

            if (StringUtils.isNotEmpty(topicType)) {
                // Matched by substring, so any span type containing this name counts as the system
                // queue.
                if (topicType.contains("SYS.MERCURY.TRACE.DATA")) {
                    return true;
                }
            }
        }
        return false;
    }
}
