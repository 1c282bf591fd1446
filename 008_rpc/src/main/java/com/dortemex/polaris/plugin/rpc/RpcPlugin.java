/*
 * Builds a fixed table that pairs each interceptor class name with a "key=listener class" string
 * naming the advice listener to attach, and mappings() hands that table out. In each listener
 * shown here, such as "dubbo.registry", "dubbo.producer" and "feign", the key before the equals
 * sign matches the @Plugin name on the listener class.
 */
package com.dortemex.polaris.plugin.rpc;

import com.dortemex.polaris.plugin.PreparePolarisPlugin;

import java.util.HashMap;
import java.util.Map;

public class RpcPlugin extends PreparePolarisPlugin {

    /**
     * Filled once in the constructor. Keys are interceptor class names, so putting the same
     * interceptor twice would keep only the later listener.
     */
    private final Map<String, String> mapping = new HashMap<>();

    public RpcPlugin() {

        mapping.put("com.dortemex.polaris.plugin.interceptor.HttpServerInterceptor", "mvc=com.dortemex.polaris.plugin.rpc.advice.provider.SpringMvcAdviceListener");
        mapping.put("com.dortemex.polaris.plugin.interceptor.WebFilterInterceptor", "filter=com.dortemex.polaris.plugin.generic.advice.OrionFilterAdviceListener");

        // Feign接口调用插件
        mapping.put("com.dortemex.polaris.plugin.interceptor.FeignClientInterceptor", "feign=com.dortemex.polaris.plugin.rpc.advice.consumer.FeignClientAdviceListener");

        mapping.put("com.dortemex.polaris.plugin.interceptor.FeignHttpClientInterceptor", "feign.http=com.dortemex.polaris.plugin.rpc.advice.consumer.FeignHttpClientAdviceListener");

        // HttpClient插件
        mapping.put("com.dortemex.polaris.plugin.interceptor.HttpClientInterceptor", "httpclient=com.dortemex.polaris.plugin.rpc.advice.consumer.HttpClientAdviceListener");
        mapping.put("com.dortemex.polaris.plugin.interceptor.HttpClientUtilsInterceptor", "httpclient.utils=com.dortemex.polaris.plugin.rpc.advice.consumer.HttpClientUtilsAdviceListener");

        //支持dubbo消费者调用
        mapping.put("com.dortemex.polaris.plugin.interceptor.DubboConsumerInterceptor", "dubbo.producer=com.dortemex.polaris.plugin.rpc.advice.consumer.DubboConsumerAdviceListener");

        //支持dubbo Provider注册过程中调用增强
        mapping.put("com.dortemex.polaris.plugin.interceptor.DubboRegistryEnhanceInterceptor", "dubbo.registry=com.dortemex.polaris.plugin.rpc.advice.RegistryEnhanceAdviceListener");

        mapping.put("com.dortemex.polaris.plugin.interceptor.DubboProviderInterceptor", "dubbo.provider=com.dortemex.polaris.plugin.rpc.advice.provider.DubboProviderAdviceListener");

        // Jersey插件
        mapping.put("com.dortemex.polaris.plugin.interceptor.JerseyServerInterceptor", "jersey=com.dortemex.polaris.plugin.rpc.advice.provider.JerseyAdviceListener");

    }

    @Override
    public Map<String, String> mappings() {
        // Returns the field itself rather than a copy, so a caller that changes the map also
        // changes this plugin's table.
        return this.mapping;
    }
}
