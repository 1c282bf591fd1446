/*
 * Registers three interceptor class names, each mapped to a string that pairs a plugin name with
 * the advice listener class it uses, and exposes that table through mappings().
 */
package com.dortemex.polaris.plugin.mq;

import com.dortemex.polaris.plugin.PreparePolarisPlugin;

import java.util.HashMap;
import java.util.Map;

public class MQPlugin extends PreparePolarisPlugin {

    private Map<String, String> mapping = new HashMap<>();

    public MQPlugin() {
        this.mapping.put("com.dortemex.polaris.plugin.interceptor.MqProducerInterceptor", "mercury.producer=com.dortemex.polaris.plugin.mq.advice.ProducerAdviceListener");

        this.mapping.put("com.dortemex.polaris.plugin.interceptor.MqProducerAsyncInterceptor", "mercury.producer.async=com.dortemex.polaris.plugin.mq.advice.ProducerAsyncAdviceListener");

        this.mapping.put("com.dortemex.polaris.plugin.interceptor.MqConsumerInterceptor", "mercury.consumer=com.dortemex.polaris.plugin.mq.advice.ConsumerAdviceListener");
    }

    @Override
    public Map<String, String> mappings() {
        return this.mapping;
    }
}
