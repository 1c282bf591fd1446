package com.dortemex.polaris.plugin.advice;

import com.dortemex.polaris.config.PluginConfig;

import java.util.Map;

/**
 * What the agent calls around an intercepted method: before, then afterReturning or
 * afterThrowing. methodInfo carries the polaris.join.point.* keys.
 */
public interface AdviceListener {

    PluginConfig getConfig();

    void setConfig(PluginConfig config);

    /**
     * Whether the agent passes the listener's changes of the arguments on to the method.
     */
    boolean isWarpArguments();

    /**
     * Whether the agent returns what afterReturning gives instead of the method's result.
     */
    boolean isWarpResult();

    void before(Map<String, Object> methodInfo, Object target, Object[] args);

    Object afterReturning(Object target, Object[] args, Object returnObject);

    void afterThrowing(Object target, Object[] args, Throwable throwable);
}
