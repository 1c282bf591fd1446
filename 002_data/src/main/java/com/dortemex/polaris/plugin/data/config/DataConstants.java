/*
 * Names four plugin groups (`jdbc`, `mybatis`, `hubble` and `hubble.async`) as plain strings. Each
 * group has a plugin name, an interceptor dump class name and an advice listener class name. The
 * mybatis entries equal the `@Plugin` name and the fully qualified name of
 * `SqlSessionOperationAdviceListener`.
 */
package com.dortemex.polaris.plugin.data.config;

public interface DataConstants {

    // jdbc 定义
    String JDBC_PLUGIN_NAME = "jdbc";
    String JDBC_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.JdbcInterceptor";
    String JDBC_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.data.advice.JdbcAdviceListener";

    // mybatis 定义
    String MYBATIS_PLUGIN_NAME = "mybatis";
    String MYBATIS_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.MybatisInterceptor";
    String MYBATIS_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.data.advice.SqlSessionOperationAdviceListener";

    // hubble 定义
    String HUBBLE_PLUGIN_NAME = "hubble";
    String HUBBLE_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.HubbleInterceptor";
    String HUBBLE_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.data.advice.HubbleAdviceListener";

    // hubble async请求
    String HUBBLE_ASYNC_PLUGIN_NAME = "hubble.async";
    String HUBBLE_ASYNC_INTERCEPTOR_DUMP = "com.dortemex.polaris.plugin.interceptor.HubbleAsyncInterceptor";
    String HUBBLE_ASYNC_ADVICE_LISTENER_CLAZZ = "com.dortemex.polaris.plugin.data.advice.HubbleAsyncAdviceListener";

}
