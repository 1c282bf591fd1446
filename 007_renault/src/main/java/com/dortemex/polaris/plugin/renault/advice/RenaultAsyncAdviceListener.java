/*
 * Turns the span that RenaultAdviceListener left in a ResultData into a started span, and
 * completes it when the intercepted ResultData method returns or throws. The intercepted target is
 * the ResultData itself. before starts a span through Polaris.start with the stored span's name
 * and type, then copies its start times, points and parent trace onto it. afterReturning and
 * afterThrowing set the status from the result code or exception, clear the stored span and flush
 * the active span. Both after-methods act only while the ResultData still holds a DefaultSpan, so
 * a call whose before found no stored span leaves the thread's active span alone.
 */
package com.dortemex.polaris.plugin.renault.advice;

import com.dianping.cat.Cat;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.renault.RenaultConstants;
import com.dortemex.renault.CacheResultCode;
import com.dortemex.renault.ResultData;

import java.util.Map;

@Plugin(name = RenaultConstants.RENAULT_ASYNC_PLUGIN_NAME)
public class RenaultAsyncAdviceListener implements AdviceListener {
    private static final Logger logger = Logger.getLogger(RenaultAsyncAdviceListener.class);

    private PluginConfig pluginConfig;

    private static final String ERROR_NAME_FORMAT = "{0}:{1}:{2}";

    @Override
    public PluginConfig getConfig() {
        return this.pluginConfig;
    }

    @Override
    public void setConfig(PluginConfig pluginConfig) {
        this.pluginConfig = pluginConfig;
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
            Span cacheSpan = NoopSpan.getInstance();
            // The intercepted object must be the ResultData; any other target fails this cast, the
            // error is logged, and no span is started.
            ResultData resultData = (ResultData)target;
            Object dataSpan = resultData.getSpan();
            if (dataSpan==null || dataSpan instanceof NoopSpan){ //搜不到上一步操作中的span
                return;
            }
            // Anything stored that is neither null nor a NoopSpan must be a DefaultSpan, or this
            // cast throws and is only logged.
            DefaultSpan tempSpan = (DefaultSpan)dataSpan; //取出span
            // The after-methods do not keep a reference to this span; they look it up again
            // through Polaris.activeSpan.
            cacheSpan = Polaris.start(tempSpan.getSpanName(),tempSpan.getType());
            if(cacheSpan!=null && cacheSpan instanceof DefaultSpan){ //copy时间戳和节点数据
                DefaultSpan defaultCacheSpan = (DefaultSpan) cacheSpan;
                // Copying the stored timestamps makes the span's duration run from
                // RenaultAdviceListener.before on the synchronous side, not from when this step
                // began.
                defaultCacheSpan.withStartTimestamp(tempSpan.getTimestamp());
                defaultCacheSpan.setStartTimeMicroseconds(tempSpan.getStartTimeMicroseconds());
                // Points added on the synchronous side, such as the Renault.KeyAndSize point, are
                // carried over to this span.
                defaultCacheSpan.withPoints(tempSpan.getPoints());
                DefaultSpanContext spanContext = defaultCacheSpan.context(); //复制老上下文
                // The new context takes the parent trace saved in the stored span, so the span
                // joins the caller's trace.
                spanContext.copyParentTrace(tempSpan.getSpanContext());
            }
        } catch (Throwable t) {
            logger.error("RenaultAsyncAdviceListener.before Error : ", t);
        }
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {
        // args[0] is either a CacheResultCode or a Throwable. Any other value fails the cast; that
        // failure is logged and the span is still flushed. Without a stored span before started
        // none, so the active span is left alone.
        Span currentSpan = ((ResultData) target).getSpan() instanceof DefaultSpan ? Polaris.activeSpan() : null;
        ResultData resultData =  (ResultData) target;
        try {
            if(currentSpan!=null && !(currentSpan instanceof NoopSpan)){
                if(args[0] instanceof CacheResultCode){ // 返回信息
                    CacheResultCode resultCode = (CacheResultCode) args[0];
                    // Only CacheResultCode.FAIL counts as an error; every other code sets status
                    // "0".
                    if(CacheResultCode.FAIL.equals(resultCode)){
                        currentSpan.status("ERROR");
                    }else{
                        currentSpan.status("0");
                    }
                    if(pluginConfig.isProfileMetaInfo()){
                        // With meta-info profiling on, the code's enum name, for example FAIL, is
                        // recorded as a Renault.ResultCode event point.
                        Point returnCode =  Point.event().type("Renault.ResultCode").name(resultCode.name()).status("0").build();
                        currentSpan.withPoint(returnCode);
                    }
                }else{ // 报错信息
                    Throwable throwable = (Throwable) args[0];
                    if (pluginConfig.isProfileError()) {
                        currentSpan.withLog(throwable);
                    }
                    currentSpan.status("ERROR");
                }
                // Clearing the stored span makes a later before on the same ResultData return
                // early, and makes the after-methods skip it, so the span is not started or closed
                // twice.
                resultData.setSpan(null);
            }
        }catch (Exception e){
            logger.error("RenaultAdviceListener.afterReturning Error : ", e);
            Cat.logError("RenaultAdviceListener.afterReturning Error :", e);
        }finally {
            // Flushed in every case where before started a span.
            Polaris.flush(currentSpan);
        }
        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {
        // Same guard as afterReturning: the active span is used only while the ResultData still
        // holds a DefaultSpan, and the finally block flushes it even if recording the error fails.
        Span genericSpan = ((ResultData) target).getSpan() instanceof DefaultSpan ? Polaris.activeSpan() : null;
        ResultData resultData =  (ResultData) target;
        try {
            if (genericSpan != null && !(genericSpan instanceof NoopSpan)) {
                // 记录异常信息
                if (pluginConfig.isProfileError()) {
                    genericSpan.withLog(throwable);
                }
                genericSpan.status("ERROR");
                // Cleared only after the status is set, matching afterReturning, so the stored
                // span cannot be picked up again.
                resultData.setSpan(null);
            }
        } catch (Throwable t) {
            logger.error("RenaultAsyncAdviceListener.afterThrowing Error: ", t);
        } finally {
            Polaris.flush(genericSpan);
        }
    }
}
