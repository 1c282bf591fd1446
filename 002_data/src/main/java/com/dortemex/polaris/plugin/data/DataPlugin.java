/*
 * Supplies the plugin framework with a map from interceptor class names to "key=listener class"
 * strings, which ties each of the four interceptors to the advice listener that handles its calls.
 */
package com.dortemex.polaris.plugin.data;

import com.dortemex.polaris.plugin.PreparePolarisPlugin;

import java.util.HashMap;
import java.util.Map;

public class DataPlugin extends PreparePolarisPlugin {

    private Map<String, String> mapping = new HashMap<String, String>();

    public DataPlugin() {
        // The text before "=" is the same name that the shown listeners declare in their @Plugin
        // annotation, for example "jdbc" on JdbcAdviceListener.
        mapping.put("com.dortemex.polaris.plugin.interceptor.JdbcInterceptor", "jdbc=" + "com.dortemex.polaris.plugin.data.advice.JdbcAdviceListener");
        mapping.put("com.dortemex.polaris.plugin.interceptor.MybatisInterceptor", "mybatis=" + "com.dortemex.polaris.plugin.data.advice.SqlSessionOperationAdviceListener");
        mapping.put("com.dortemex.polaris.plugin.interceptor.HubbleInterceptor", "hubble=" + "com.dortemex.polaris.plugin.data.advice.HubbleAdviceListener");
        mapping.put("com.dortemex.polaris.plugin.interceptor.HubbleAsyncInterceptor", "hubble.async=" + "com.dortemex.polaris.plugin.data.advice.HubbleAsyncAdviceListener");
    }

    /**
     * Returns the very map the constructor filled, so any change a caller makes is seen by later
     * callers.
     */
    public Map<String, String> mappings() {
        return mapping;
    }
}
