/*
 * Registers three interceptor-to-listener pairs with the plugin base class, keyed by interceptor
 * class name, each value joining a plugin name and a listener class name with "=". The map is
 * filled once in the constructor, and mappings() returns that same live map.
 */
package com.dortemex.polaris.plugin.generic;

import com.dortemex.polaris.plugin.PreparePolarisPlugin;
import com.dortemex.polaris.plugin.generic.config.GenericConstants;

import java.util.HashMap;
import java.util.Map;

public class GenericPlugin extends PreparePolarisPlugin {

    private Map<String, String> mapping = new HashMap<>();

    public GenericPlugin() {
        super();
        // For example, this value is "generic=" followed by the GenericAdviceListener class name.
        mapping.put(GenericConstants.GENERIC_INTERCEPTOR_DUMP, GenericConstants.GENERIC_PLUGIN_NAME + "=" + GenericConstants.GENERIC_ADVICE_LISTENER_CLAZZ);
        mapping.put(GenericConstants.THREAD_INTERCEPTOR_DUMP, GenericConstants.THREAD_PLUGIN_NAME + "=" + GenericConstants.THREAD_ADVICE_LISTENER_CLAZZ);
        mapping.put(GenericConstants.FILTER_INTERCEPTOR_DUMP, GenericConstants.FILTER_PLUGIN_NAME + "=" + GenericConstants.FILTER_ADVICE_LISTENER_CLAZZ);
    }

    @Override
    public Map<String, String> mappings() {
        return mapping;
    }

}
