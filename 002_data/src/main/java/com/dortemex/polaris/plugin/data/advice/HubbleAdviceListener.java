/*
 * Traces calls made through the Hubble search client as Polaris spans. before opens a span named
 * after the request's operate type, and afterReturning or afterThrowing reads the active span
 * back, records the outcome and flushes it. Every phase first runs HubbleIndexFilter on the
 * arguments and does nothing when it returns false, so a filtered call neither opens nor closes a
 * span. The after methods rely on the span opened in before still being the active span.
 */
package com.dortemex.polaris.plugin.data.advice;

import com.dortemex.hubble.api.ElasticSearchRequest;
import com.dortemex.hubble.api.response.HubbleResponse;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.api.SpanType;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.data.support.HubbleIndexFilter;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.Future;

@Plugin(name = "hubble")
public class HubbleAdviceListener implements AdviceListener {

    public static final Logger logger = Logger.getLogger(HubbleAdviceListener.class);
    /**
     * Joins operate type and upper-cased flag, so operate type X called asynchronously is named
     * "X.ASYNC".
     */
    private static final String FORMAT = "{0}.{1}";
    private PluginConfig pluginConfig;

    public static final String HUBBLE_ASYNC_FLAG = "Async";

    public static final String HUBBLE_SYNC_FLAG = "Sync";

    /**
     * Only an intercepted method with exactly this name counts as synchronous; every other method
     * name is treated as asynchronous.
     */
    public static final String HUBBLE_SYNC_METHOD = "doExecute";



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
        if (!HubbleIndexFilter.filter(getConfig(),args))
            return;

        // Captured before any new span starts, so that it can serve as the parent.
        Span parentSpan = Polaris.activeSpan();
        Span hubbleSpan = NoopSpan.getInstance();


        String hubbleAsyncFlag = getHubbleAsyncFlag(methodInfo);
        boolean sync = true;
        if(hubbleAsyncFlag.contains(HUBBLE_ASYNC_FLAG)){
            sync = false;
        }

        // The first argument is expected to be the request; this cast and the reads below run
        // outside the try block.
        ElasticSearchRequest request = (ElasticSearchRequest) args[0];
        String operateType = request.getOperateType().name();

        String name =
                sync ? operateType : MessageFormat.format(FORMAT, operateType, hubbleAsyncFlag.toUpperCase());

        String indexName = request.getIndexName();
        // The span type is derived from the index name through SpanType.SEARCH.
        String type = SpanType.SEARCH.getType(indexName);

        try {        	
            // With a real parent, a synchronous call becomes its child, while an asynchronous call
            // starts with Polaris.start and names no parent; with no parent or a NoopSpan,
            // Polaris.start is used as well.
            if((request != null && ((parentSpan != null) && !(parentSpan instanceof NoopSpan)))){
                if(sync){
                    hubbleSpan = Polaris.startWithParent(name, type, parentSpan);
                }
                else{
                    hubbleSpan = Polaris.start(name, type);
                }
            }
            else if(request != null){
                hubbleSpan = Polaris.start(name, type);
            }
            if(hubbleSpan instanceof NoopSpan){
                return;
            }
        } catch (Throwable t) {
            logger.error("HubbleAdviceListener error! ", t);
        }
    }


    /**
     * Falls back to "Sync" when methodInfo is null or empty. Otherwise it reads the join point
     * method, and String.valueOf turns a missing key into "null", which is not "doExecute" and so
     * yields "Async".
     */
    private String getHubbleAsyncFlag(Map<String, Object> methodInfo) {
        String flag = HUBBLE_SYNC_FLAG;
        if ((null != methodInfo) && methodInfo.size() > 0) {
            String method = String.valueOf(methodInfo.get("polaris.join.point.method"));
            if(HUBBLE_SYNC_METHOD.equals(method)){
                flag = HUBBLE_SYNC_FLAG;
            }
            else{
                flag = HUBBLE_ASYNC_FLAG;
            }
        }
        return  flag;
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {
        if (!HubbleIndexFilter.filter(getConfig(),args))
            return returnObject;

        Span hubbleSpan = Polaris.activeSpan();

        // A Future result means the call finished asynchronously, so the span is closed with
        // status "0" and marked incomplete instead of being judged from a response.
        if(!(returnObject instanceof Future)){
            try{
                if (hubbleSpan != null && !(hubbleSpan instanceof NoopSpan)) {

                    // With result profiling on, the span gets "ERROR" when response.isResult() is
                    // false and "0" when it is true.
                    if(pluginConfig.isProfileResult()){
                        HubbleResponse response = (HubbleResponse) returnObject;
                        if(!response.isResult()){
                            hubbleSpan.status("ERROR");
                        }
                        else
                        {
                            hubbleSpan.status("0");
                        }
                    }
                    // Records the status code as a point and, only when the response carries an
                    // error message, a second trace point holding that message.
                    if(pluginConfig.isProfileMetaInfo()){
                        HubbleResponse response = (HubbleResponse) returnObject;
                        Point point = Point.event().name(String.valueOf(response.getStatusCode())).type("Hubble.ResponseCode").status("0").build();
                        hubbleSpan.withPoint(point);

                        String errorMessage = response.getErrorMessage();
                        if(errorMessage != null){
                            point = Point.trace().data(errorMessage).name("Hubble.errorMessage").type("").status("0").build();
                            hubbleSpan.withPoint(point);
                        }
                    }

                }
            } catch (Throwable throwable) {
                logger.error("HubbleAdviceListener.afterReturning Error : ", throwable);
            } finally {
                // Flushing in finally closes the span even when a cast or response read above
                // fails.
                Polaris.flush(hubbleSpan);
            }
        }
        else{
            try{
                if (null != hubbleSpan && !(hubbleSpan instanceof NoopSpan)) {
                    // Status and completion are set on DefaultSpan directly, so this branch
                    // expects that implementation behind the active span.
                    DefaultSpan defaultSpan = (DefaultSpan) hubbleSpan;
                    defaultSpan.setStatus("0");
                    defaultSpan.setComplete(false);
                }
            }
            finally {
                Polaris.flush(hubbleSpan);
            }
        }


        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {
        if (!HubbleIndexFilter.filter(getConfig(),args))
            return;

        Span hubbleSpan = Polaris.activeSpan();
        try {
            if (hubbleSpan != null && !(hubbleSpan instanceof NoopSpan)) {
                if(pluginConfig.isProfileError()){
                    hubbleSpan.withLog(throwable);
                }
                // The status is "ERROR" whether or not error profiling is on; that setting only
                // controls whether the throwable is logged to the span.
                hubbleSpan.status("ERROR");
                hubbleSpan.setComplete(false);
            }

        } catch (Throwable t) {
            logger.error("HubbleAdviceListener.afterThrowing Error: ", t);
        } finally {
            Polaris.flush(hubbleSpan);
        }

    }

}
