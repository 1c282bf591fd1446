/*
 * Deprecated counterpart of HttpClientAdviceListener with the same naming and after-call events;
 * it differs in how createTrace propagates context. It builds the carried map from the parent
 * span's context, through extract and then initRpcConsumerMap, rather than from the new span's. It
 * then replaces args[1] with the request returned by HttpClientHeaderTags.injectTags. "RequestID"
 * is read from that same map and attached to the new span as a trace point. Without an active real
 * span a root span is started, and with a null request the no-op span is returned. Any Throwable
 * is logged and the span built so far is returned.
 */
package com.dortemex.polaris.plugin.rpc.advice.consumer;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.rpc.ConsumerAdviceListener;
import com.dortemex.polaris.plugin.rpc.context.tags.HttpClientHeaderTags;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;

/**
 * `org.apache.http` 的RPC拦截扩展
 * 已经被@code{HttpClientAdviceListener}代替
 */
@Deprecated
@Plugin(name = "httpclient.utils")
public class HttpClientUtilsAdviceListener extends ConsumerAdviceListener {

    public static final Logger logger = Logger.getLogger(HttpClientUtilsAdviceListener.class);
    /**
     * Set by setConfig and returned by getConfig; null until set.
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

    @Override
    protected Span createTrace(final Object target, final Object[] args) {
        Span parentSpan = Polaris.activeSpan();
        Span httpSpan = NoopSpan.getInstance();
        HttpRequest request = (HttpRequest) args[1];
        try {
            String uri = getRequestMethodInfo(target, args);
            if (request != null && parentSpan != null && !(parentSpan instanceof NoopSpan)) {
                httpSpan = Polaris.startWithParent(uri, "Call.Http", parentSpan);
                // The context is cast to DefaultSpanContext, and a ClassCastException goes to the
                // catch after the child span has already started.
                DefaultSpanContext context = (DefaultSpanContext) parentSpan.context();
                Map<String, Object> extract = context.extract();
                // The map from extract is passed through initRpcConsumerMap, and the result is
                // both injected into the request and searched for "RequestID".
                extract = context.initRpcConsumerMap(extract);
                // The request stored here is the one buildAfterPoints later reads from args[1] for
                // host and port.
                args[1] = HttpClientHeaderTags.INSTANCE.injectTags(request, extract);
                if (extract != null && extract.get("RequestID") != null) {
                    Point requestId = Point.trace().type("RequestID").name(String.valueOf(extract.get("RequestID"))).status("0").build();
                    httpSpan.withPoint(requestId);
                }
            } else if (request != null) {
                httpSpan = Polaris.start(uri, "Call.Http");
            }
        } catch (Throwable e) {
            logger.error("HttpClientAdviceListener error! ", e);
        }
        return httpSpan;
    }

    /**
     * Builds "[METHOD]:uri" from the request line and drops everything from the first '?'. For
     * "/list?p=2" with GET the result is "[GET]:/list". A null request or any Throwable yields the
     * empty string.
     */
    @Override
    protected String getRequestMethodInfo(final Object target, final Object[] args) {
        HttpRequest request = (HttpRequest) args[1];
        StringBuilder sb = new StringBuilder(256);
        if (request != null) {
            try {
                String uri = "/";
                String method = "GET";
                RequestLine requestLine = request.getRequestLine();
                uri = requestLine.getUri();
                if (uri != null && uri.contains("?")) {
                    uri = uri.substring(0, uri.indexOf("?"));
                }
                method = requestLine.getMethod();
                sb.append("[").append(method).append("]").append(":").append(uri);
            } catch (Throwable e) {
                logger.error("HttpClientAdviceListener.getRequestMethodInfo error! ", e);
            }
        }
        return sb.toString();
    }

    @Override
    protected Point buildParams(final Object target, final Object[] args) {
        return null;
    }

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

    /**
     * The status event comes first and survives any later failure in the try. A non-HttpResponse
     * return value gives an empty list.
     */
    public List<Point> buildAfterPoints(final Object target, final Object[] args, Object returnObject) {
        List<Point> points = new ArrayList<>(5);
        try {
            HttpResponse response = (HttpResponse) returnObject;
            //http状态码返回值
            Point status = Point.event().type("URL.status").name(String.valueOf(response.getStatusLine().getStatusCode())).status("0").build();
            points.add(status);

            //远端服务名
            String remoteApp = "unKnown";
            // Only the name of the first element of the first "x-polaris-provider-app" header is
            // used. Without that header remoteApp stays "unKnown", and no "Call.app" event is
            // added.
            Header firstHeader = response.getFirstHeader("x-polaris-provider-app");
            if (firstHeader != null) {
                HeaderElement[] elements = firstHeader.getElements();
                if (elements != null && elements.length > 0) {
                    HeaderElement headerElement = elements[0];
                    remoteApp = headerElement.getName();
                }
            }
            if (remoteApp != null && !"unKnown".equals(remoteApp)) {
                Point crossAppEvent = Point.event().type("Call.app").name(remoteApp).status("0").build();
                points.add(crossAppEvent);
            }
            // Reads args[1] as createTrace left it, which is the injected request on the traced
            // branch. A path-only URI has no host and port -1, so it adds neither event.
            if (args[1] instanceof HttpRequest) {
                //远端服务器及端口
                HttpRequest request = (HttpRequest) args[1];
                RequestLine requestLine = request.getRequestLine();
                // A URI string with characters that java.net.URI rejects throws
                // URISyntaxException, which is caught with the earlier events kept.
                URI url = new URI(requestLine.getUri());
                String host = url.getHost();
                if (host != null) {
                    Point crossServerEvent = Point.event().type("Call.server").name(host).status("0").build();
                    points.add(crossServerEvent);
                }
                int port = url.getPort();
                if (port > 0) {
                    Point crossPortEvent = Point.event().type("Call.port").name(String.valueOf(port)).status("0").build();
                    points.add(crossPortEvent);
                }
            }
        } catch (Throwable e) {
            logger.error("HttpClientAdviceListener buildAfterPoints error! ", e);
        }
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
        // No carried items are read back from the request.
        return null;
    }
}
