/*
 * Registers the XXL-JOB and ZooKeeper tracing listeners. mappings() hands the plugin base a fixed
 * table that pairs each interceptor class name with a plugin name and the advice listener class to
 * load for it. The entries are filled once, in the constructor.
 */
package com.dortemex.polaris.plugin.middleware;

import com.dortemex.polaris.plugin.PreparePolarisPlugin;
import com.dortemex.polaris.plugin.middleware.config.MiddlewareConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * <p> 扩展
 */
public class MiddlewarePlugin extends PreparePolarisPlugin {
    private final Map<String,String> mapping = new HashMap<>();

    /**
     * Each key is an interceptor class name and each value is "pluginName=listenerClass", e.g.
     * "xxljob=com.dortemex.polaris.plugin.middleware.advice.XxlJobAdviceListener".
     */
    public MiddlewarePlugin(){
        mapping.put(MiddlewareConstants.XXL_HANDLER_INTERCEPTOR_DUMP,
                "xxljob="+ MiddlewareConstants.XXL_HANDLER_ADVICE_LISTENER_CLAZZ);
        mapping.put(MiddlewareConstants.ZOO_HANDLER_INTERCEPTOR_DUMP,
                "zookeeper="+ MiddlewareConstants.ZOO_HANDLER_ADVICE_LISTENER_CLAZZ);
    }

    /**
     * Returns the field itself rather than a copy, so a caller that changes the map changes this
     * plugin's mappings.
     */
    @Override
    public Map<String,String> mappings() {
        return mapping;
    }
}
