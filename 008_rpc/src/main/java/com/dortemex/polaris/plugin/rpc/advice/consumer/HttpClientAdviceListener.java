/*
 * Traces calls made through Apache HttpClient, where args[1] holds the HttpRequest. createTrace
 * starts a "Call.Http" span named "[METHOD]:uri" under the active span and passes the request and
 * the new span's context to RPCHelper.RPCCall. When the map it returns has a "RequestID", that
 * value is attached to the span as a trace point. Without an active real span a root span is
 * started, and with a null request the no-op span is returned. Unlike the feign listener, args is
 * not reassigned here. buildAfterPoints turns the response status, the provider header and the
 * request URI's host and port into events.
 */
package com.dortemex.polaris.plugin.rpc.advice.consumer;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.rpc.ConsumerAdviceListener;
import com.dortemex.polaris.plugin.rpc.advice.utils.RPCHelper;
import com.dortemex.polaris.plugin.rpc.context.tags.HttpClientHeaderTags;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;

/**
 * `org.apache.http` 的消费端RPC拦截扩展
 */
@Plugin(name = "httpclient")
public class HttpClientAdviceListener extends ConsumerAdviceListener {

    public static final Logger logger = Logger.getLogger(HttpClientAdviceListener.class);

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
        // The active span is read before the try, but the request name is built inside it, so a
        // failure in getRequestMethodInfo or RPCCall is logged and the no-op or started span is
        // returned.
        Span parentSpan = Polaris.activeSpan();
        Span httpSpan = NoopSpan.getInstance();
        HttpRequest request = (HttpRequest) args[1];
        try {
            String uri = getRequestMethodInfo(target, args);
            if (request != null && parentSpan != null && !(parentSpan instanceof NoopSpan)) {
                httpSpan = Polaris.startWithParent(uri, "Call.Http", parentSpan);

                Map<String, Object> extract = RPCHelper.RPCCall(HttpClientHeaderTags.INSTANCE, request, httpSpan.context(), Collections.EMPTY_MAP);
                // Only "RequestID" is read from the returned map, and String.valueOf turns its
                // value into the point name.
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
     * The status event is added first, so a failure later in the try still returns it, and the
     * list is returned from outside the try. If the return value is not an HttpResponse, the list
     * comes back empty.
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
            // Only the first element of the first "x-polaris-provider-app" header counts; a plain
            // value such as "order-web" is parsed as that element's name. "unKnown" marks an
            // unresolved name and suppresses "Call.app".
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
            // Host and port come from args[1], the request the span was built from. A request
            // line holding just a path has no host and port -1, so it adds neither event.
            if (args[1] instanceof HttpRequest) {
                //远端服务器及端口
                HttpRequest request = (HttpRequest) args[1];
                RequestLine requestLine = request.getRequestLine();
                // java.net.URI rejects characters such as spaces, and the URISyntaxException goes
                // to the catch with the earlier events kept.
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
        // No carried items are read back from the request for this client.
        return null;
    }
}
