/*
 * Traces message consumption. The before hook opens a span when a consumer callback proxy is
 * invoked and attaches message headers and delivery metadata to it. The afterReturning and
 * afterThrowing hooks close it with a status, latency and count metrics, or the thrown error. The
 * span is not handed between the hooks directly: the closing hooks read it back from
 * Polaris.activeSpan() and only when the target is the same proxy type, so they rely on before
 * having left it active. The pluginConfig injected through setConfig decides which details are
 * recorded, and each of the three hooks catches and logs its own failures instead of rethrowing
 * them.
 */
package com.dortemex.polaris.plugin.mq.advice;

import com.rabbitmq.client.LongString;
import com.dortemex.mercury.consumer.ConsumeStatus;
import com.dortemex.mercury.consumer.ConsumerProxy;
import com.dortemex.mercury.enhance.kafka.consume.KafkaConsumeStatus;
import com.dortemex.mercury.iface.MercuryMetaData;
import com.dortemex.mercury.message.Message;
import com.dortemex.mercury.message.MessageExt;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.api.SpanType;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.mq.context.tags.MercuryHeaderTags;
import com.dortemex.polaris.plugin.mq.utils.MercuryClientId;
import com.dortemex.polaris.utils.JsonUtils;
import com.dortemex.polaris.utils.TypeNameUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

@Plugin(name = "mercury.consumer")
public class ConsumerAdviceListener implements AdviceListener {

    public static final Logger logger = Logger.getLogger(ConsumerAdviceListener.class);
    /**
     * MessageFormat pattern joining the intercepted method name and the short client id.
     */
    private static final String FORMAT = "{0}.{1}";

    /**
     * Must be set through setConfig before any hook runs, since the hooks read its profile flags
     * directly.
     */
    private PluginConfig pluginConfig;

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
            // Captured before starting so the consumer span can be placed under a real trace that
            // is already active.
            Span parentSpan = Polaris.activeSpan();
            // Stays the no-op span for any target other than a ConsumerCallbackProxy, which makes
            // the method return below without recording anything.
            Span mqSpan = NoopSpan.getInstance();
            if (target instanceof ConsumerProxy.ConsumerCallbackProxy) {
                String subscription = getTopicName(methodInfo, target, args);
                String clientId = getClientId(methodInfo, target);

                // The subscription falls back to a description of the intercepted call when the
                // proxy has no resource name; SpanType.MQ turns it into the span type.
                String subscriptionType = SpanType.MQ.getType(subscription);

                // A NoopSpan parent counts as no parent, so Polaris.start is used instead of
                // chaining under it.
                if (parentSpan != null && !(parentSpan instanceof NoopSpan)) {
                    mqSpan = Polaris.startWithParent(clientId, subscriptionType, parentSpan);
                } else {
                    mqSpan = Polaris.start(clientId, subscriptionType);
                }
            }
            // Also catches a no-op span returned by either start call.
            if (mqSpan instanceof NoopSpan) {
                return;
            }

            if (this.pluginConfig.isProfileMetaInfo()) {
                // Only a MessageExt carries the ack index and produce time read below, so other
                // argument types record no metadata.
                if (args[0] instanceof MessageExt) {
                    MessageExt eventArgs = (MessageExt) args[0];
                    Message message = eventArgs.getMessage();
                    Map<String, String> stringHeaders = new HashMap<>();

                    // Header values arrive as LongString or raw bytes; convert them to plain strings
                    Map<String, Object> map = MercuryHeaderTags.INSTANCE.extractTags(message);
                    // Only LongString and byte[] values are copied into stringHeaders. Values of
                    // other types still reach initRpcProvider but do not appear in the RequestMeta
                    // point.
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        if (entry.getValue() instanceof LongString) {
                            stringHeaders.put(entry.getKey(), entry.getValue().toString());
                            map.put(entry.getKey(), entry.getValue().toString());
                        } else if (entry.getValue() instanceof byte[]) {
                            byte[] arr = (byte[]) entry.getValue();
                            String val = new String(arr);
                            stringHeaders.put(entry.getKey(), val);
                            map.put(entry.getKey(), val);
                        }
                    }
                    // Called after the loop, so for converted keys the context receives the plain
                    // string rather than the LongString or byte[] object.
                    mqSpan.context().initRpcProvider(map);
                    // All string headers go into a single trace point as one JSON object.
                    Point requestMeta = Point.trace()
                            .data(JsonUtils.toJson(stringHeaders))
                            .type("")
                            .name("Mercury.RequestMeta")
                            .status("0")
                            .build();
                    mqSpan.withPoint(requestMeta);

                    Point ackIdx = Point.trace()
                            .data(String.valueOf(eventArgs.getAckIdx()))
                            .type("")
                            .name("Mercury.AckIdx")
                            .status("0")
                            .build();
                    mqSpan.withPoint(ackIdx);

                    // The produce time is read again in afterReturning to compute consumption
                    // latency.
                    Point produceTime = Point.trace()
                            .data(String.valueOf(eventArgs.getProduceTime()))
                            .type("")
                            .name("Mercury.ProduceTime")
                            .status("0")
                            .build();
                    mqSpan.withPoint(produceTime);
                }
            }
        } catch (Throwable throwable) {
            // Any failure, such as a bad cast or an empty args array, is logged here and not
            // rethrown.
            logger.error("ConsumerAdviceListener.before Error : ", throwable);
        }
    }

    /**
     * Keeps only LongString headers, as strings; byte[] and other values are left out, unlike the
     * inline conversion in before.
     */
    private Map<String, String> extractTags(Message message) {
        Map<String, String> tagByStr = new HashMap<>(10);
        Map<String, Object> originTags = MercuryHeaderTags.INSTANCE.extractTags(message);
        for (Map.Entry<String, Object> entry : originTags.entrySet()) {
            if (entry.getValue() instanceof LongString) {
                LongString longString = (LongString) entry.getValue();
                tagByStr.put(entry.getKey(), longString.toString());
            }
        }
        return tagByStr;
    }

    /**
     * The resource name from the proxy metadata wins; TypeNameUtils supplies a description of the
     * intercepted call only when that name is null.
     */
    private String getTopicName(Map<String, Object> methodInfo, Object target, Object[] args) {
        String topicName = null;

        MercuryMetaData mercuryMetaData = getMercuryMetaData(target);
        if (mercuryMetaData != null) {
            topicName = mercuryMetaData.getResourceName();
        }
        if (topicName == null) {
            topicName = TypeNameUtils.getCurrentMethodInfo(methodInfo, target, args);
        }
        return topicName;
    }

    /**
     * Returns null for any target that is not a ConsumerCallbackProxy.
     */
    private MercuryMetaData getMercuryMetaData(Object target) {
        if (target instanceof ConsumerProxy.ConsumerCallbackProxy) {
            ConsumerProxy.ConsumerCallbackProxy callbackProxy = (ConsumerProxy.ConsumerCallbackProxy) target;
            return callbackProxy.getMetaData();
        }
        return null;
    }

    /**
     * Builds "<method>.<shortId>", for example method "onMessage" and short id "c1" give
     * "onMessage.c1". If the join point key is absent, String.valueOf makes the method part
     * "null". A thrown exception, missing metadata or a null short id all fall back to the
     * tracer's agent id.
     */
    private String getClientId(Map<String, Object> methodInfo, Object target) {
        String clientId = null;

        try {
            MercuryMetaData mercuryMetaData = getMercuryMetaData(target);
            if (mercuryMetaData != null) {
                String originClientId = mercuryMetaData.getClientId();
                MercuryClientId parsedClientId = MercuryClientId.parse(originClientId);
                clientId = parsedClientId.getShortClientId();
                if (clientId != null) {
                    String method = String.valueOf(methodInfo.get("polaris.join.point.method"));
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
        // Only a ConsumerCallbackProxy call started a span; any other leaves the active one alone.
        Span mqSpan = target instanceof ConsumerProxy.ConsumerCallbackProxy ? Polaris.activeSpan() : null;
        try {
            if (mqSpan != null && !(mqSpan instanceof NoopSpan)) {
                // The status is only set when result profiling is on; otherwise the span keeps the
                // status it already had.
                if (this.pluginConfig.isProfileResult()) {

                    if (returnObject instanceof ConsumeStatus) {
                        ConsumeStatus consumeStatus = (ConsumeStatus) returnObject;

                        // The consume status name is recorded as an event point before the span
                        // status is chosen.
                        Point status = Point.event()
                                .type("Mercury.ConsumeStatus")
                                .name(consumeStatus.name())
                                .status("0")
                                .build();
                        mqSpan.withPoint(status);

                        // Only CONSUME_SUCCESS gives status "0"; every other ConsumeStatus marks
                        // the span ERROR.
                        if (ConsumeStatus.CONSUME_SUCCESS.equals(consumeStatus)) {
                            mqSpan.status("0");
                        } else {
                            mqSpan.status("ERROR");
                        }
                    } else if (returnObject.getClass().getName().equals("com.dortemex.mercury.enhance.kafka.consume.KafkaConsumeStatus")) {
                        KafkaConsumeStatus kafkaConsumeStatus = (KafkaConsumeStatus) returnObject;

                        // DISCARD, REBALANCED and RETRY_LATER set status "0"; any other Kafka
                        // status sets ERROR.
                        if (KafkaConsumeStatus.CONSUME_DISCARD.equals(kafkaConsumeStatus) ||
                                KafkaConsumeStatus.CONSUME_REBALANCED.equals(kafkaConsumeStatus) ||
                                KafkaConsumeStatus.CONSUME_RETRY_LATER.equals(kafkaConsumeStatus)) {
                            mqSpan.status("0");
                        } else {
                            mqSpan.status("ERROR");
                        }
                    }
                }

                // Metrics do not depend on the result-profiling flag, only on a MessageExt
                // argument and a DefaultSpan.
                if (args != null) {
                    if ((args[0] instanceof MessageExt) && (mqSpan instanceof DefaultSpan)) {
                        MessageExt messageEventArgs = (MessageExt) args[0];

                        // Latency is now minus the produce time: a message produced at 1000 ms and
                        // handled at 1250 ms records 250 under "<resource>-AvgTime", for example
                        // "orders-AvgTime".
                        long currentTimestamp = System.currentTimeMillis();
                        long produceTime = messageEventArgs.getProduceTime();

                        MercuryMetaData mercuryMetaData = getMercuryMetaData(target);
                        String resourceName = mercuryMetaData.getResourceName();

                        String avgTimeName = MessageFormat.format("{0}-AvgTime", resourceName);
                        Point topicMetric = Point.metric()
                                .duration(avgTimeName, currentTimestamp - produceTime)
                                .build();
                        mqSpan.withPoint(topicMetric);

                        // Each handled message adds a count of 1 under "<resource>-Count".
                        String countName = MessageFormat.format("{0}-Count", resourceName);
                        Point countMetric = Point.metric()
                                .count(countName, 1)
                                .build();
                        mqSpan.withPoint(countMetric);
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("ConsumerAdviceListener.afterReturning Error : ", e);
        } finally {
            // Runs on every exit from this hook, including when mqSpan is null or a no-op.
            Polaris.flush(mqSpan);
        }
        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {
        // Same span lookup as afterReturning. The throwable is attached only when error profiling
        // is on, but any real span is always marked ERROR.
        Span mqSpan = target instanceof ConsumerProxy.ConsumerCallbackProxy ? Polaris.activeSpan() : null;
        try {
            if (mqSpan != null && !(mqSpan instanceof NoopSpan)) {
                if (this.pluginConfig.isProfileError()) {
                    mqSpan.withLog(throwable);
                }
                mqSpan.status("ERROR");
            }
        } catch (Throwable e) {
            logger.error("ConsumerAdviceListener.afterThrowing Error: ", e);
        } finally {
            Polaris.flush(mqSpan);
        }
    }
}
