/*
 * Holds the plugin names and class names for the Mercury producer, async producer and consumer
 * instrumentation. Each group pairs a plugin name with an interceptor class name and an advice
 * listener class name, all kept as strings.
 */
package com.dortemex.polaris.plugin.mq.config;

public interface MQConstants {
    // 生产者
    String PRODUCER_PLUGIN_NAME = "mercury.producer";
    String PRODUCER_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.MqProducerInterceptor";
    String PRODUCER_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.mq.advice.ProducerAdviceListener";

    // 异步生产者
    String PRODUCER_ASYNC_PLUGIN_NAME = "mercury.producer.async";
    String PRODUCER_ASYNC_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.MqProducerAsyncInterceptor";
    /**
     * This is a plain string, so the compiler does not catch a rename or move of
     * ProducerAsyncAdviceListener.
     */
    String PRODUCER_ASYNC_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.mq.advice.ProducerAsyncAdviceListener";

    // 消费者
    String CONSUMER_PLUGIN_NAME = "mercury.consumer";
    String CONSUMER_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.MqConsumerInterceptor";
    String CONSUMER_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.mq.advice.ConsumerAdviceListener";
}
