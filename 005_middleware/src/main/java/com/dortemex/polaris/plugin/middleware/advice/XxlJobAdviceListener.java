/*
 * Traces XXL-JOB handler runs as spans. before starts a span named after the handler's simple
 * class name, as a child of the active span when that span is real. It seeds the span context with
 * the three CAT message ids carried by the TriggerParam and can record the arguments.
 * afterReturning or afterThrowing then reads the active span, sets status "0" or "ERROR", can
 * record the result or throwable, and flushes the span. The only field they share is the plugin
 * config, so the after callbacks rely on the span from before still being the active one.
 */
package com.dortemex.polaris.plugin.middleware.advice;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.middleware.config.MiddlewareConstants;
import com.dortemex.polaris.utils.JsonUtils;
import com.xxl.job.core.biz.model.TriggerParam;

import java.util.HashMap;
import java.util.Map;

@Plugin(name = MiddlewareConstants.XXL_HANDLER_PLUGIN_NAME)
public class XxlJobAdviceListener implements AdviceListener {
    public static final Logger logger = Logger.getLogger(XxlJobAdviceListener.class);

    /**
     * Set through setConfig. Its profile flags decide whether arguments, results and throwables
     * are recorded on the span.
     */
    private PluginConfig pluginConfig ;

    @Override
    public PluginConfig getConfig() {
        return pluginConfig;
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


    @Override
    public void before(Map<String, Object> methodInfo, Object target, Object[] args) {
        try {
            //1. correct aspect or other
            if (isUnCorrectAspect(target,args))
                return ;
            Span parentSpan = Polaris.activeSpan();
            Span genericSpan = NoopSpan.getInstance();
            String handlerName = target.getClass().getSimpleName();
            String frameworkType = "XXL-JOB.Handler";
            // A noop active span is treated like no parent at all, so a fresh span is started
            // instead of a child of the noop.
            if(parentSpan!=null && !(parentSpan instanceof NoopSpan)){
                genericSpan = Polaris.startWithParent(handlerName, frameworkType, parentSpan);
            }else{
                genericSpan = Polaris.start(handlerName, frameworkType);
            }
            // When tracing hands back a noop span there is nothing to enrich, so the TriggerParam
            // is never read.
            if (genericSpan instanceof NoopSpan) {
                return;
            }
            // The cast holds because isUnCorrectAspect returns false only when args[0] is a
            // TriggerParam.
            TriggerParam param = (TriggerParam)args[0];
            Map<String,Object> traceIdMap = new HashMap<>();

            // The root, parent and current CAT ids sent by the triggering side go under these
            // keys, so initRpcProvider builds the span context from the incoming ids and not from
            // fresh ones.
            traceIdMap.put("x-polaris-cat-root-id",param.getRootMessageId());
            traceIdMap.put("x-polaris-cat-parent-id",param.getParentMessageId());
            traceIdMap.put("x-polaris-cat-message-id",param.getCurrentMessageId());

            genericSpan.context().initRpcProvider(traceIdMap);

            // With argument profiling on, the arguments are recorded twice: as span data when
            // their JSON is non-empty, and as an "Event.methodInfo" trace point when there is at
            // least one argument.
            if (pluginConfig.isProfileArgs()) {

                String kvs =  JsonUtils.toJson(args);
                if (kvs!=null && kvs.length() > 0) {
                    genericSpan.withData("method.arguments" ,kvs);
                }
                if (args!=null && args.length > 0) {
                    Point tagEvent = Point.trace()
                            .data(JsonUtils.toJson(args))
                            .type("")
                            .name("Event.methodInfo")
                            .status("0")
                            .build();
                    genericSpan.withPoint(tagEvent);
                }
            }
        }catch (Exception e){
            // The failure is logged and swallowed, so a tracing error does not propagate into the
            // job handler call.
            logger.error("XxlJobAdviceListener.before Error : ",e);
        }
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {

        // This must be the span that before started. The after callback only finds it because it
        // is still the active span.
        Span genericSpan = Polaris.activeSpan();

        try {
            // A skipped call started no span, so the caller's active span is not flushed.
            if (isUnCorrectAspect(target,args)) {
                genericSpan = null;
                return returnObject;
            }
            // A missing or noop span gets no status or result. The finally block still flushes
            // whatever was read.
            if (genericSpan != null && !(genericSpan instanceof NoopSpan)) {
                // profile result
                if (pluginConfig.isProfileResult()){
                    // The return value is serialized to JSON only when result profiling is on.
                    // Status "0" is set either way.
                    Point result = Point.trace()
                            .data(JsonUtils.toJson(returnObject))
                            .type("")
                            .name("method.result")
                            .status("0")
                            .build();
                    genericSpan.withPoint(result);
                }
                genericSpan.status("0");
            }
        } catch (Throwable e) {
            logger.error("XxlJobAdviceListener.afterReturning Error : ",e);
            // The handler's return value passes through unchanged on every path, including when
            // tracing fails.
            return returnObject;
        } finally {
            Polaris.flush(genericSpan);
        }
        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {

        Span genericSpan = Polaris.activeSpan();

        try {
            // This uses the same skip rule as before, so a call that started no span also flushes
            // none.
            if (isUnCorrectAspect(target,args)) {
                genericSpan = null;
                return ;
            }
            if (genericSpan != null && !(genericSpan instanceof NoopSpan)) {
                // profile error
                if (pluginConfig.isProfileError()){
                    // The throwable is attached only when error profiling is on. Status "ERROR" is
                    // set either way.
                    genericSpan.withLog(throwable);
                }
                genericSpan.status("ERROR");
            }
        } catch (Throwable e) {
            logger.error("XxlJobAdviceListener.afterThrowing Error: ",e);
        } finally {
            Polaris.flush(genericSpan);
        }
    }


    // only the non-proxy handler call taking a TriggerParam is traced
    private boolean isUnCorrectAspect(Object target,Object[] args){
        // A simple name containing "CGLIB" marks the proxy class, and the call on that proxy is
        // skipped.
        String handlerName = target.getClass().getSimpleName();
        if (null!=handlerName && handlerName.contains("CGLIB"))
            return true;

        // With no arguments there is no TriggerParam to take ids from.
        if (args.length==0){
            return true;
        }
        if (args[0] instanceof TriggerParam){
            return false;
        }else {
            return true;
        }
    }
}
