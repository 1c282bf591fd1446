/*
 * For filter calls whose first argument is an HttpServletRequest, before() stores the current
 * Polaris message id in the Orion tracer under a fixed key, unless the request already carries an
 * "x-polaris-cat-root-id" header. The after methods do nothing and return the result unchanged, so
 * this listener never opens, closes or flushes a span.
 */
package com.dortemex.polaris.plugin.generic.advice;

import com.dortemex.orion.OrionTracerFactory;
import com.dortemex.orion.api.context.OrionTracer;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.utils.StringUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

@Plugin(name = "filter")
public class OrionFilterAdviceListener implements AdviceListener {

    public static final Logger logger = Logger.getLogger(OrionFilterAdviceListener.class);

    /**
     * Obtained once for each listener instance and shared by all its calls.
     */
    protected final OrionTracer orionTracer = OrionTracerFactory.getTracer();

    private PluginConfig pluginConfig;

    public OrionFilterAdviceListener() {
    }

    @Override
    public PluginConfig getConfig() {
        return this.pluginConfig;
    }

    @Override
    public void setConfig(PluginConfig config) {
        this.pluginConfig = config;
    }

    @Override
    public boolean isWarpArguments() {
        return false;
    }

    @Override
    public boolean isWarpResult() {
        return false;
    }

    public void before(Map<String, Object> methodInfo, Object target, Object[] args) {
        try {
            // Calls with no arguments, or whose first argument is not a request, are ignored.
            if (args.length > 0 && args[0] instanceof HttpServletRequest) {
                HttpServletRequest request = (HttpServletRequest) args[0];
                String traceId = request.getHeader("x-polaris-cat-root-id");
                // When the header is present, nothing is stored, and the header value is not used
                // further.
                if (!StringUtils.isEmpty(traceId)) {
                    //如果使用过cat的拦截器，直接复用
                } else {
                    traceId = Polaris.getCurrentMessageId();
                    //复用polaris的messageId
                    if (StringUtils.isNotEmpty(traceId)) {
                        orionTracer.put("single_current_polaris_message_id", traceId);
                    }

                }
            }
        } catch (Throwable e) {
            logger.error("OrionFilterAdviceListener.before Error : ", e);
        }
    }

    public Object afterReturning(Object target, Object[] args, Object returnObject) {
        return returnObject;
    }

    public void afterThrowing(Object target, Object[] args, Throwable throwable) {

    }
}
