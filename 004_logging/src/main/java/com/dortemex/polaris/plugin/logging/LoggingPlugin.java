/*
 * Registers one mapping from the interceptor class name to a "pluginName=listenerClass" string
 * built from LoggingConstants, which mappings() hands back to the PreparePolarisPlugin base.
 */
package com.dortemex.polaris.plugin.logging;

import com.dortemex.polaris.plugin.PreparePolarisPlugin;
import com.dortemex.polaris.plugin.logging.config.LoggingConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志插件
 */
public class LoggingPlugin extends PreparePolarisPlugin {

    private Map<String, String> mapping = new HashMap<>();

    public LoggingPlugin() {
        // The value reads "slf4j=" followed by the listener's class name, joined with '='.
        mapping.put(LoggingConstants.SLF4J_INTERCEPTOR_DUMP,
                LoggingConstants.SLF4J_PLUGIN_NAME + "=" + LoggingConstants.SLF4J_ADVICE_LISTENER_CLAZZ);

    }

    @Override
    public Map<String, String> mappings() {
        return mapping;
    }

}
