/*
 * Before a Dubbo call whose first argument is a provider-side URL, adds serverApplicationName and
 * serverApplicationPort parameters, taken from the URL's "application" and "bind.port" values, and
 * writes the new URL back into the argument array. DubboConsumerAdviceListener later reads both
 * parameters from its call URL.
 */
package com.dortemex.polaris.plugin.rpc.advice;

import com.alibaba.dubbo.common.URL;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;

import java.util.Map;

@Plugin(name = "dubbo.registry")
public class RegistryEnhanceAdviceListener implements AdviceListener {

    public static final Logger logger = Logger.getLogger(RegistryEnhanceAdviceListener.class);

    private PluginConfig config;

    @Override
    public PluginConfig getConfig() {
        return config;
    }

    @Override
    public void setConfig(PluginConfig config) {
        this.config = config;
    }

    @Override
    public boolean isWarpArguments() {
        return true;
    }

    @Override
    public boolean isWarpResult() {
        return false;
    }

    @Override
    public void before(Map<String, Object> methodInfo, Object target, Object[] args) {

        try {
            // 第一个参数是URL
            if (null != args && args.length > 0 && args[0] instanceof URL) {
                URL url = (URL)args[0];
                String side = url.getParameter("side");
                // Only URLs whose "side" parameter is "provider" are changed. Consumer URLs pass
                // through as given.
                if ("provider".equals(side)) {
                    // addParameterIfAbsent keeps any value already present and returns a URL
                    // object, so the result has to be reassigned each time.
                    url = url.addParameterIfAbsent("serverApplicationName", url.getParameter("application"));
                    url = url.addParameterIfAbsent("serverApplicationPort", url.getParameter("bind.port"));
                    // The enriched URL reaches the intercepted call only through args[0]. This
                    // listener's isWarpArguments returns true.
                    args[0] = url;
                }
            }
        } catch (Throwable throwable) {
            logger.error("RegistryEnhanceAdviceListener.afterReturning Error : ", throwable);
        }
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {
        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {

    }
}
