/*
 * Holds the names that tie each middleware to its tracing: the plugin name given in @Plugin, the
 * interceptor class name used as the mapping key, and the advice listener class name loaded for
 * it.
 */
package com.dortemex.polaris.plugin.middleware.config;

public class MiddlewareConstants {

    public static final String XXL_HANDLER_PLUGIN_NAME = "xxljob";
    public static final String XXL_HANDLER_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.XxlJobInterceptor";
    public static final String XXL_HANDLER_ADVICE_LISTENER_CLAZZ ="com.dortemex.polaris.plugin.middleware.advice.XxlJobAdviceListener";

    public static final String ZOO_HANDLER_PLUGIN_NAME = "zookeeper";
    public static final String ZOO_HANDLER_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.ZookeeperInterceptor";
    public static final String ZOO_HANDLER_ADVICE_LISTENER_CLAZZ ="com.dortemex.polaris.plugin.middleware.advice.ZookeeperAdviceListener";

}
