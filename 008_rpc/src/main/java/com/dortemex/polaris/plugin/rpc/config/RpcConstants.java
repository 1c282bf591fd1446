/*
 * String constants that, for each supported HTTP and Dubbo integration, give a short plugin name
 * and the fully qualified names of its interceptor and advice listener classes.
 */
package com.dortemex.polaris.plugin.rpc.config;

public interface RpcConstants {
  /**
   * Each group of three shares a prefix: plugin name, interceptor class name and advice listener
   * class name. The class names are plain strings, so a renamed or moved class must be updated
   * here by hand; the compiler will not flag it.
   */
  String SPRINGMVC_SERVER_PLUGIN_NAME = "mvc";
  String SPRINGMVC_SERVER_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.HttpServerInterceptor";
  String SPRINGMVC_SERVER_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.rpc.advice.provider.SpringMvcAdviceListener";

  String SERVLET_FILTER_PLUGIN_NAME = "filter";
  String SERVLET_FILTER_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.WebFilterInterceptor";
  String SERVLET_FILTER_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.rpc.advice.provider.WebFilterAdviceListener";

  String FEIGN_HTTP_CLIENT_PLUGIN_NAME = "feign.http";
  String FEIGN_HTTP_CLIENT_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.FeignHttpClientInterceptor";
  String FEIGN_HTTP_CLIENT_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.rpc.advice.consumer.FeignHttpClientAdviceListener";

  String FEIGN_CLIENT_PLUGIN_NAME = "feign";
  String FEIGN_CLIENT_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.FeignClientInterceptor";
  String FEIGN_CLIENT_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.rpc.advice.consumer.FeignClientAdviceListener";

  String HTTP_CLIENT_PLUGIN_NAME = "httpclient";
  String HTTP_CLIENT_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.HttpClientInterceptor";
  String HTTP_CLIENT_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.rpc.advice.consumer.HttpClientAdviceListener";

  String HTTP_CLIENT_UTILS_PLUGIN_NAME = "httpclient.utils";
  String HTTP_CLIENT_UTILS_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.HttpClientUtilsInterceptor";
  String HTTP_CLIENT_UTILS_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.rpc.advice.consumer.HttpClientUtilsAdviceListener";

  /**
   * Server-side integrations (mvc, filter, Dubbo provider, Jersey) point to listeners in
   * advice.provider, and client-side ones to listeners in advice.consumer.
   */
  String DUBBO_PROVIDER_PLUGIN_NAME = "dubbo.provider";
  String DUBBO_PROVIDER_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.DubboProviderInterceptor";
  String DUBBO_PROVIDER_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.rpc.advice.provider.DubboProviderAdviceListener";

  /**
   * The one entry outside the plugin groups is a standard HTTP header name, not a class or plugin
   * name.
   */
  String META_X_FORWARDED_FOR_HEADER = "X-Forwarded-For";

  /**
   * Its value is "dubbo.producer", while the class names in this group refer to the consumer side.
   */
  String DUBBO_CONSUMER_PLUGIN_NAME = "dubbo.producer";
  String DUBBO_CONSUMER_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.DubboConsumerInterceptor";
  String DUBBO_CONSUMER_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.rpc.advice.consumer.DubboConsumerAdviceListener";

  String DUBBO_REGISTRY_PLUGIN_NAME = "dubbo.registry";
  String DUBBO_REGISTRY_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.DubboRegistryEnhanceInterceptor";
  /**
   * This listener sits directly in the advice package, not in the provider or consumer subpackage.
   */
  String DUBBO_REGISTRY_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.rpc.advice.RegistryEnhanceAdviceListener";

  String JERSEY_SERVER_PLUGIN_NAME = "jersey";
  String JERSEY_SERVER_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.JerseyServerInterceptor";
  String JERSEY_SERVER_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.rpc.advice.provider.JerseyAdviceListener";
}
