/*
 * Holds the names that LoggingPlugin joins into its mapping entry and that SentryAdviceListener's
 * @Plugin annotation uses.
 */
package com.dortemex.polaris.plugin.logging.config;

/**
 * 日志插件常量
 */
public interface LoggingConstants {

    String SLF4J_PLUGIN_NAME = "slf4j";

    String SLF4J_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.SentryInterceptor";

    String SLF4J_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.logging.advice.SentryAdviceListener";
}
