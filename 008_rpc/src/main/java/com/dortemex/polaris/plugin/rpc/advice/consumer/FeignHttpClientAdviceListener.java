/*
 * Traces an outgoing feign HTTP call as a "Call.Http" span and, once the call returns, turns the
 * request URL, the response and span tags into events. createTrace names the span with the
 * "[METHOD]:path" string from getRequestMethodInfo, or with the parent's "Call.Url" tag when the
 * active parent span has type "Call". Under any other active parent it may tag the new span with a
 * provider name taken from the "remotename" header, and it puts a header-carrying copy of the
 * request into args[0]. buildAfterPoints later reads that provider tag, the URL host and port and
 * the status code, and extractCarryItemMap reads tags back out of whatever request args[0] then
 * holds.
 */
package com.dortemex.polaris.plugin.rpc.advice.consumer;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.rpc.ConsumerAdviceListener;
import com.dortemex.polaris.plugin.rpc.advice.utils.RPCHelper;
import com.dortemex.polaris.plugin.rpc.context.tags.FeignClientHeaderTags;

import feign.Request;
import feign.Response;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * feign.http拦截扩展
 */
@Plugin(name = "feign.http")
public class FeignHttpClientAdviceListener extends ConsumerAdviceListener {

    public static final Logger logger = Logger.getLogger(FeignHttpClientAdviceListener.class);

    /**
     * Holds whatever setConfig last stored; getConfig returns it, and it stays null until
     * setConfig is called.
     */
    private PluginConfig pluginConfig;

    @Override
    public PluginConfig getConfig() {
        return pluginConfig;
    }

    @Override
    public void setConfig(PluginConfig config) {
        this.pluginConfig = config;
    }


    /**
     * Returns true; createTrace is the only method in this class that assigns into args.
     */
    @Override
    public boolean isWarpArguments() {
        return true;
    }

    /**
     * httpSpan starts as the no-op span, so any Throwable caught below returns either that span or
     * the span already started. A null or no-op active span takes the root-span branch through
     * Polaris.start.
     */
    @Override
    protected Span createTrace(final Object target, final Object[] args) {
        Request request = (Request) args[0];
        Span parentSpan = Polaris.activeSpan();
        Span httpSpan = NoopSpan.getInstance();
        String uri = getRequestMethodInfo(target, args);
        try {
            if (parentSpan != null && !(parentSpan instanceof NoopSpan)) {
                // Both casts assume the active real span is a DefaultSpan with a
                // DefaultSpanContext; a ClassCastException lands in the catch and the no-op span
                // is returned.
                DefaultSpan feignSpan = (DefaultSpan) parentSpan;
                DefaultSpanContext context = (DefaultSpanContext) parentSpan.context();
                if ("Call".equals(feignSpan.getType())) {
                    // When a "Call" parent has no "Call.Url" tag, the method-and-path string names
                    // the span; String.valueOf turns a tag object into the span name.
                    Object url = context.tags().get("Call.Url");
                    if (url == null) {
                        url = uri;
                    }
                    httpSpan = Polaris.startWithParent(String.valueOf(url), "Call.Http", parentSpan);
                } else {
                    httpSpan = Polaris.startWithParent(uri, "Call.Http", parentSpan);
                    // Only the first "remotename" value is checked. "int-order" is kept, while
                    // "order" is ignored and leaves the span without the provider tag.
                    Collection<String> collection = request.headers().get("remotename");
                    if (null != collection && collection.size() > 0) {
                        String name = collection.iterator().next();
                        if (name != null && (name.startsWith("int-") || name.startsWith("ext-"))) {
                            // Stored under the same key that buildAfterPoints looks up on the
                            // active span's tags.
                            httpSpan.context().tags().put("x-polaris-provider-app", name);
                        }
                    }
                    // The span context is written into the outgoing request only on this branch,
                    // never under a "Call" parent. A feign Request cannot be changed, so the copy
                    // carrying the headers takes its place in args[0].
                    Map<String, Object> extract = RPCHelper.RPCCall(FeignClientHeaderTags.INSTANCE, request, httpSpan.context(), Collections.EMPTY_MAP);
                    args[0] = FeignClientHeaderTags.INSTANCE.injectTags(request, extract);
                }
            } else {
                httpSpan = Polaris.start(uri, "Call.Http");
            }
        } catch (Throwable e) {
            logger.error("FeignClientAdviceListener error! ", e);
        }
        return httpSpan;
    }

    /**
     * No parameter point is built for this call.
     */
    @Override
    protected Point buildParams(final Object target, final Object[] args) {
        return null;
    }

    /**
     * No return-value point is built; results are reported through buildAfterPoints instead.
     */
    @Override
    protected Point buildReturnObject(final Object target, final Object[] args, Object returnObject) {
        return null;
    }

    /**
     * Nothing is recorded before the call runs.
     */
    public List<Point> buildBeforePoints(final Object target, final Object[] args) {
        return null;
    }

    public List<Point> buildAfterPoints(final Object target, final Object[] args, Object returnObject) {
        List<Point> points = new ArrayList<Point>(5);
        try {
            Request request = (Request) args[0];
            // 远端服务器的地址
            URL url = new URL(request.url());
            // 远端服务的appid
            String remoteApp = "unknown";
            Response response = (Response) returnObject;
            Span parentSpan = Polaris.activeSpan();
            // Without an active real span remoteApp stays "unknown", and neither the tag nor the
            // response header is consulted.
            if (parentSpan != null && !(parentSpan instanceof NoopSpan)) {
                DefaultSpan feignSpan = (DefaultSpan) parentSpan;
                DefaultSpanContext context = feignSpan.context();
                Object providerApp = context.tags().get("x-polaris-provider-app");
                if (providerApp != null) {
                    remoteApp = String.valueOf(providerApp);
                } else {
                    Collection<String> strings = response.headers().get("x-polaris-provider-app");
                    if (strings != null && strings.size() > 0) {
                        // Takes the first header value in the collection's iteration order.
                        remoteApp = (String) strings.toArray()[0];
                    }
                }
            }
            // remote app
            if (remoteApp != null && !"unknown".equals(remoteApp)) {
                Point crossAppEvent = Point.event().type("Call.app").name(remoteApp).status("0").build();
                points.add(crossAppEvent);
            }
            // remote server
            String host = url.getHost();
            if (host != null) {
                Point crossServerEvent = Point.event().type("Call.server").name(host).status("0").build();
                points.add(crossServerEvent);
            }
            // remote port
            int port = url.getPort();
            if (port > 0) {
                Point crossPortEvent = Point.event().type("Call.port").name(String.valueOf(port)).status("0").build();
                points.add(crossPortEvent);
            }
        } catch (Throwable e) {
            logger.error("FeignClientAdviceListener error! ", e);
        }


        // The response is cast again here because the earlier variable is scoped to the try block.
        // The status event is always the last element added.
        Response response = (Response) returnObject;
        //http状态码返回值
        Point status = Point.event().type("URL.status").name(String.valueOf(response.status())).status("0").build();
        points.add(status);
        return points;
    }

    /**
     * Nothing extra is recorded when the call throws.
     */
    @Override
    public List<Point> buildThrownPoints(final Object target, final Object[] args, final Throwable throwable) {
        return null;
    }

    @Override
    public Map<String, Object> extractCarryItemMap(Object target, Object[] args) {
        // Reads the request present in args[0] at call time. After createTrace's injecting branch,
        // that is the copy that carries the headers.
        Request request = (Request) args[0];
        return FeignClientHeaderTags.INSTANCE.extractTags(request);
    }

    protected String getRequestMethodInfo(final Object target, final Object[] args) {
        Request req = (Request) args[0];
        String uri = req.url();
        try {
            URL url = new URL(req.url());
            uri = url.getPath();
            if (uri != null && uri.contains("?")) {
                uri = uri.substring(0, uri.indexOf("?"));
            }
        } catch (Exception e) {
            logger.error("FeignClientAdviceListener.getRequestMethodInfo error! ", e);
        }
        StringBuilder sb = new StringBuilder(256);
        sb.append("[").append(req.method()).append("]").append(":").append(uri);
        return sb.toString();
    }
}
