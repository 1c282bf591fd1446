package com.dortemex.polaris.plugin;

import java.util.Map;

/**
 * A plugin module's entry, registered in META-INF/services for the agent: each mapping ties an
 * interceptor class name to "pluginName=listenerClass".
 */
public abstract class PreparePolarisPlugin {

    public abstract Map<String, String> mappings();
}
