/*
 * Holds the names for two plugins, renault and renault.async. Each pairs a plugin name with an
 * interceptor class name and an advice listener class name, and RenaultPlugin joins each pair into
 * its mappings.
 */
package com.dortemex.polaris.plugin.renault;

public interface RenaultConstants {

    public static final String RENAULT_PLUGIN_NAME = "renault";
    public static final String RENAULT_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.RenaultInterceptor";
    public static final String RENAULT_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.renault.advice.RenaultAdviceListener";

    public static final String RENAULT_ASYNC_PLUGIN_NAME = "renault.async";
    public static final String RENAULT_ASYNC_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.RenaultAsyncInterceptor";
    public static final String RENAULT_ASYNC_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.renault.advice.RenaultAsyncAdviceListener";
}
