/*
 * Carries a Hubble trace across an asynchronous call by using the intercepted target, a
 * SpanContextHelper, to hold a span between two calls. When the first argument is an
 * ElasticSearchRequest and a real span is active, before copies that span's context, name, type
 * and start times into a new DefaultSpan and stores it on the target. A later call on the same
 * target with any other first argument starts a new span from the stored one. afterReturning and
 * afterThrowing then record that span's outcome, flush it and clear the stored span. The request
 * call must therefore come before the callback on the same helper.
 */
package com.dortemex.polaris.plugin.data.advice;

import com.dortemex.hubble.HubbleVersion;
import com.dortemex.hubble.api.ElasticSearchRequest;
import com.dortemex.hubble.remote.esclient.Response;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.context.SpanContextHelper;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.data.support.HubbleIndexFilter;
import com.dortemex.polaris.utils.JarUtils;

import java.util.Arrays;
import java.util.Map;

@Plugin(name = "hubble.async")
public class HubbleAsyncAdviceListener implements AdviceListener {

    public static final Logger logger = Logger.getLogger(HubbleAsyncAdviceListener.class);

    private PluginConfig pluginConfig;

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

    public static final String HUBBLE_SYNC_METHOD = "onSuccess";


    @Override
    public void before(Map<String, Object> methodInfo, Object target, Object[] args) {
        // The kind of the first argument decides the phase: a request means the request is being
        // sent, and anything else is handled as the callback.
        Object arg0 = args[0];
        Span hubbleSpan = Polaris.activeSpan();

        // The request phase runs only with a real active span to copy; otherwise control falls to
        // the callback branch.
        if((arg0 instanceof ElasticSearchRequest)
                && (hubbleSpan != null && !(hubbleSpan instanceof NoopSpan))){
            // The filter is applied only here. A filtered request stores no span, so its callback
            // later finds nothing and is skipped.
            if (!HubbleIndexFilter.filter(getConfig(),args))
                return;

            if(target instanceof SpanContextHelper){
                ElasticSearchRequest request = (ElasticSearchRequest) args[0];

                if(pluginConfig.isProfileArgs()){
                    byte[] body = request.getBody();
                    if(body != null && body.length > 0) {
                        // keep at most the first 1000 bytes of the request body
                        byte[] smallBody = Arrays.copyOfRange(body, 0, Math.min(body.length, 1000));
                        // For example, a 2500-byte body is cut to 1000 bytes, while a 300-byte
                        // body is kept whole; the bytes are decoded with the platform default
                        // charset.
                        hubbleSpan.withData("Hubble.RequestBody",new String(smallBody));
                    }
                }

                // Adds the search engine version and, when set, the index type as event points.
                if(pluginConfig.isProfileMetaInfo()) {
                    Point point = Point.event().name(String.valueOf(request.getEsVersion())).type("Hubble.Version").status("0").build();
                    hubbleSpan.withPoint(point);

                    String requestIndexType = request.getIndexType();
                    if(requestIndexType != null) {
                        point = Point.event().name(requestIndexType).type("Hubble.IndexType").status("0").build();
                        hubbleSpan.withPoint(point);
                    }
                }

                // save request hubbleSpan
                if(null != hubbleSpan.context() && hubbleSpan.context() instanceof DefaultSpanContext){
                    //copy SpanContext
                    Map<String, Object> attachments = hubbleSpan.context().extract();
                    // The temporary span starts from a copy of the live context's attachments
                    // rather than sharing that context.
                    DefaultSpanContext tempSpanContext = new DefaultSpanContext(attachments);

                    DefaultSpanContext parentContext = (DefaultSpanContext)hubbleSpan.context();
                    // The same attachments pass through the live context's initRpcConsumerMap, and
                    // the result is handed to the temporary span's initRpcProvider below.
                    attachments = hubbleSpan.context().initRpcConsumerMap(attachments);

                    tempSpanContext.copyParentTrace(parentContext);

                    DefaultSpan tempSpan = new DefaultSpan(tempSpanContext);
                    tempSpan.context().initRpcProvider(attachments);

                    SpanContextHelper contextHelper = (SpanContextHelper) target;
                    // Stored on the target so that the callback call on the same object can find
                    // it.
                    contextHelper.setSpan(tempSpan);

                    DefaultSpan defaultSpan = (DefaultSpan)hubbleSpan;
                    tempSpan.setSpanName(defaultSpan.getSpanName());
                    tempSpan.setType(defaultSpan.getType());

                    // Start times are taken here, at request time; the callback phase copies them
                    // into its own span, so the measured duration covers the whole asynchronous
                    // call.
                    tempSpan.withStartTimestamp(System.currentTimeMillis());
                    tempSpan.setStartTimeMicroseconds(System.nanoTime());
                }
            }
        }
        else{
            // Callback phase: a call on a helper with no stored span returns early, which also
            // covers a helper whose span was already cleared.
            if(target instanceof SpanContextHelper) {
                Span hubbleAsyncSpan = NoopSpan.getInstance();
                SpanContextHelper contextHelper = (SpanContextHelper) target;
                Span span = contextHelper.getSpan();
                DefaultSpan tempSpan = null;

                // These defaults are kept only when the stored span is not a DefaultSpan.
                String spanName = "Hubble.executeAsync";
                String typeName = "Async";

                if(span == null){
                    return;
                }

                if(span instanceof DefaultSpan){
                    tempSpan = (DefaultSpan)span;
                    spanName = tempSpan.getSpanName();
                    typeName = tempSpan.getType();
                }

                hubbleAsyncSpan = Polaris.start(spanName, typeName);
                if(hubbleAsyncSpan instanceof DefaultSpan){
                    DefaultSpan defaultSpan = (DefaultSpan)hubbleAsyncSpan;
                    // Timestamps and points come from the stored span, so the new span reports the
                    // request's start and the request-phase points.
                    defaultSpan.withStartTimestamp(tempSpan.getTimestamp());
                    defaultSpan.setStartTimeMicroseconds(tempSpan.getStartTimeMicroseconds());
                    defaultSpan.withPoints(tempSpan.getPoints());

                    DefaultSpanContext spanContext = (DefaultSpanContext)defaultSpan.context();
                    // Copying the parent trace links the callback span to the trace the request
                    // belonged to.
                    spanContext.copyParentTrace(tempSpan.getSpanContext());
                }
            }
        }
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {

        Object arg0 = args[0];

        // Request-phase calls, which start no span, calls on targets that are not a
        // SpanContextHelper and callbacks with no stored span are skipped. Only the callback phase
        // flushes its span and clears the stored one.
        if ((arg0 instanceof ElasticSearchRequest)
                || !(target instanceof SpanContextHelper) || ((SpanContextHelper) target).getSpan() == null){
            return returnObject;
        }

        Span hubbleAsyncSpan = Polaris.activeSpan();
        try{
            if (hubbleAsyncSpan != null && !(hubbleAsyncSpan instanceof NoopSpan)) {

                if(pluginConfig.isProfileMetaInfo()){
                    // Outcome details are recorded only when meta-info profiling is on and the
                    // Hubble version compares above "1.2.1"; otherwise the span is flushed with no
                    // status set here.
                    if(JarUtils.compareVersion(HubbleVersion.getCurVersion(),"1.2.1") > 0) {
                        if(arg0 instanceof Response) {
                            Response response = (Response) arg0;
                            int statusCode = response.getStatusLine().getStatusCode();
                            // For example, a status code of 404 gives "0", while 503 gives
                            // "ERROR".
                            if (statusCode >= 500) {
                                hubbleAsyncSpan.status("ERROR");
                            } else {
                                hubbleAsyncSpan.status("0");
                            }

                            Point point = Point.event().name(String.valueOf(statusCode)).type("Hubble.ResponseCode").status("0").build();
                            hubbleAsyncSpan.withPoint(point);
                        }
                        else{
                            // Any first argument that is not a Response is taken to be the failure
                            // the callback received.
                            Exception e = (Exception) arg0;
                            hubbleAsyncSpan.withLog(e);
                            hubbleAsyncSpan.status("ERROR");
                        }
                    }

                }
            }
        } catch (Throwable throwable) {
            logger.error("HubbleAsyncAdviceListener.afterReturning Error : ", throwable);
        } finally {
            Polaris.flush(hubbleAsyncSpan);

            if(target instanceof SpanContextHelper) {
                SpanContextHelper contextHelper = (SpanContextHelper) target;
                // Clearing the stored span makes a second callback on the same target find null
                // and skip both before and after.
                contextHelper.setSpan(null);
            }
        }

        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {
        Object arg0 = args[0];

        if ((arg0 instanceof ElasticSearchRequest)
                || !(target instanceof SpanContextHelper) || ((SpanContextHelper) target).getSpan() == null){
            return;
        }

        Span hubbleSpan = Polaris.activeSpan();
        try {
            if (hubbleSpan != null && !(hubbleSpan instanceof NoopSpan)) {
                if(pluginConfig.isProfileError()){
                    hubbleSpan.withLog(throwable);
                }
                // The status is "ERROR" in every case; error profiling only decides whether the
                // throwable is logged.
                hubbleSpan.status("ERROR");
            }

        } catch (Throwable t) {
            logger.error("HubbleAsyncAdviceListener.afterThrowing Error: ", t);
        } finally {
            Polaris.flush(hubbleSpan);

            if(target instanceof SpanContextHelper) {
                SpanContextHelper contextHelper = (SpanContextHelper) target;
                contextHelper.setSpan(null);
            }
        }

    }

}
