/*
 * Registers the renault advice listeners with the plugin framework. It returns a map from
 * interceptor class name to a "pluginName=listenerClass" string. The constructor fills the map
 * once, with one entry for the synchronous listener and one for the asynchronous listener.
 */
package com.dortemex.polaris.plugin.renault;

import com.dortemex.polaris.plugin.PreparePolarisPlugin;

import java.util.HashMap;
import java.util.Map;

public class RenaultPlugin extends PreparePolarisPlugin {

    private Map<String, String> mapping = new HashMap<>();

    public RenaultPlugin () {

        // Maps an interceptor class name to "pluginName=listenerClass", for example
        // "renault=com.dortemex.polaris.plugin.renault.advice.RenaultAdviceListener".
        mapping.put(RenaultConstants.RENAULT_INTERCEPTOR_DUMP, RenaultConstants.RENAULT_PLUGIN_NAME+"="+RenaultConstants.RENAULT_ADVICE_LISTENER_CLAZZ);
        mapping.put(RenaultConstants.RENAULT_ASYNC_INTERCEPTOR_DUMP, RenaultConstants.RENAULT_ASYNC_PLUGIN_NAME+"="+RenaultConstants.RENAULT_ASYNC_ADVICE_LISTENER_CLAZZ);
    }

    @Override
    public Map<String, String> mappings() {
        // Returns the field itself, so a caller that changes the map changes this plugin's
        // mappings.
        return mapping;
    }
}
