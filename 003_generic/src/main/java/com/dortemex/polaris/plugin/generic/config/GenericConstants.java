/*
 * Holds the strings GenericPlugin pairs up. For each plugin there is a name matching its
 * listener's @Plugin value, an interceptor class name used as the mapping key, and the listener
 * class name.
 */
package com.dortemex.polaris.plugin.generic.config;

public interface GenericConstants {
    //polaris
    String GENERIC_PLUGIN_NAME = "generic";
    String GENERIC_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.PolarisInterceptor";
    String GENERIC_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.generic.advice.GenericAdviceListener";

    //thread
    String THREAD_PLUGIN_NAME = "thread";
    String THREAD_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.ThreadInterceptor";
    String THREAD_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.generic.advice.ThreadAdviceListener";

    String FILTER_PLUGIN_NAME = "filter";
    // the servlet filter interceptor, the same one the rpc plugin's web filter listener is under
    String FILTER_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.WebFilterInterceptor";
    String FILTER_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.generic.advice.OrionFilterAdviceListener";
}
