/*
 * On the calling thread, builds an unstarted cache span for an intercepted call and hands it over
 * by storing it in the ResultData passed as the fourth argument. RenaultAsyncAdviceListener later
 * reads that span back from the ResultData to start and finish it. The span is named by the action
 * in args[2], typed "Cache.<cacheName>" from args[1], and inherits the active span's trace
 * context. afterReturning only reports a CAT event when no span reached the ResultData, and
 * afterThrowing marks the active span as failed.
 */
package com.dortemex.polaris.plugin.renault.advice;

import com.dianping.cat.Cat;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.context.SpanContext;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.renault.RenaultConstants;
import com.dortemex.polaris.utils.StringUtils;
import com.dortemex.renault.ResultData;

import java.text.MessageFormat;
import java.util.Map;

@Plugin(name = RenaultConstants.RENAULT_PLUGIN_NAME)
public class RenaultAdviceListener implements AdviceListener {
    private static final Logger logger = Logger.getLogger(RenaultAdviceListener.class);

    /**
     * MessageFormat pattern; with "Cache" and a cache name "user" it yields "Cache.user".
     */
    private static final String CACHE_NAME_FORMAT = "{0}.{1}";

    private PluginConfig pluginConfig;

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
            // Calls with four or fewer arguments are left untraced, because indexes 1 to 3 are
            // read below without further checks.
            if (args == null || args.length <= 4) {
                return;
            }
            // A non-String value at these positions throws ClassCastException, which the catch
            // below only logs, so the call goes untraced.
            final String cacheName = (String) args[1];
            final String action = (String) args[2];
            Span parentSpan = Polaris.activeSpan();
            if (parentSpan instanceof NoopSpan) { // 无调用链，直接退出
                return;
            }
            String type = MessageFormat.format(CACHE_NAME_FORMAT, "Cache", cacheName);
            //初始化span,并把它放到ResultData中
            SpanContext parentContext = parentSpan.context();
            // The child context starts from the parent's extracted entries, and the parent trace
            // ids are copied only when the parent context is a DefaultSpanContext.
            Map<String, Object> extracted = parentContext.extract();
            DefaultSpanContext spanContext = new DefaultSpanContext(extracted);
            // 拷贝父调用链信息
            if(parentContext instanceof DefaultSpanContext){
                DefaultSpanContext parentDefaultContext = (DefaultSpanContext) parentContext;
                spanContext.copyParentTrace(parentDefaultContext);
            }
            // The span is built directly rather than through Polaris.start and is carried to the
            // async listener through the ResultData instead of being started here.
            DefaultSpan tempSpan = new DefaultSpan(spanContext);
            tempSpan.setSpanName(action);
            tempSpan.setType(type);
            // Both the wall-clock start and the nanoTime reading are recorded because the async
            // listener copies both onto the span it starts, so the measured time begins here.
            tempSpan.withStartTimestamp(System.currentTimeMillis());
            tempSpan.setStartTimeMicroseconds(System.nanoTime());
            // args[3] must be a ResultData; any other value fails the cast, the error is only
            // logged, and no span is stored.
            ResultData resultData =  (ResultData) args[3];
            resultData.setSpan(tempSpan);
            // The key-size array is read only when there are exactly five arguments; with six or
            // more it is skipped.
            if (args.length == 5 && (args[4] instanceof String[])){ //有key-size数据
                String[] keySizes = (String[])args[4];
                if(keySizes!=null && keySizes.length>0) {
                    // The concatenated text becomes the name of a point on the new span and the
                    // data of a matching point on the parent span.
                    String kvs = StringUtils.concatString(keySizes);
                    Point requestKeys =  Point.trace().type("Renault.KeyAndSize").name(kvs).status("0").build();
                    tempSpan.addPoint(requestKeys);
                    if (parentSpan != null &&  !(parentSpan instanceof NoopSpan)){
                        // 父span中也记录一份该信息
                        Point renaultCall = Point.trace().type(tempSpan.getType()).name(tempSpan.getSpanName()).data(kvs).status("0").build();
                        parentSpan.withPoint(renaultCall);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("RenaultAdviceListener.before Error : ", e);
        }
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {
        // This method has no try block, so fewer than four arguments, a fourth argument that is
        // not a ResultData, or a null pluginConfig makes it throw into the intercepted call.
        ResultData resultData =  (ResultData) args[3];
        Span parentSpan = Polaris.activeSpan();
        if(pluginConfig.isProfileMetaInfo()) {
            Object dataSpan = resultData.getSpan();
            if(dataSpan==null || dataSpan instanceof NoopSpan){ //span未能放入ResultData时记录事件
                // The event data is "type" followed by the parent's type and name, for example
                // "typeCache.user.get" for a parent typed "Cache.user" and named "get"; with no
                // usable parent it stays "type".
                String data = "type";
                if(null != parentSpan && !(parentSpan instanceof NoopSpan)) {
                    // The cast requires every non-noop active span to be a DefaultSpan.
                    DefaultSpan defaultParent  = (DefaultSpan) parentSpan;
                    data += defaultParent.getType() +"." +defaultParent.getSpanName();
                }
                Cat.logEvent("System", "cacheFinishFirst", "failed",data);
            }
        }
        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {
        // Acts on the span active on this thread, not on the span stored in the ResultData; the
        // throwable is logged onto it only when error profiling is enabled.
        Span genericSpan = Polaris.activeSpan();
        //如果没有span则直接返回
        if (genericSpan == null) {
            return;
        }
        try {
            // 记录异常信息
            if (pluginConfig.isProfileError()) {
                genericSpan.withLog(throwable);
            }
            genericSpan.status("ERROR");
        } catch (Throwable t) {
            logger.error("RenaultAdviceListener.afterThrowing Error: ", t);
        }
    }
}
