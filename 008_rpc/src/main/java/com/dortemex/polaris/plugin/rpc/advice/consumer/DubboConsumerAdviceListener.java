/*
 * Traces the consumer side of a Dubbo call as a span. before opens a "Call" span named
 * "Interface.method", parented to the active span when there is one. It adds the RPC type and an
 * optional group point, tags the provider application and hands the context to RPCHelper along
 * with the consumer's application name. afterReturning and afterThrowing pick up the active span
 * again, add status, host, port and application points or an error point, and flush it. Each step
 * reads the thread's RpcContext, and filter() decides from the configured path filter whether a
 * call is traced at all.
 */
package com.dortemex.polaris.plugin.rpc.advice.consumer;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.support.RpcUtils;
import com.dortemex.polaris.utils.StringUtils;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.RPCType;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.api.SpanType;
import com.dortemex.polaris.config.ExcludePathFilter;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.context.SpanContext;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.rpc.advice.utils.DubboAdviceListenerUtils;
import com.dortemex.polaris.plugin.rpc.advice.utils.RPCHelper;
import com.dortemex.polaris.plugin.rpc.context.tags.DubboConsumerContextTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Plugin(name = "dubbo.producer")
public class DubboConsumerAdviceListener implements AdviceListener {

    public static final Logger logger = Logger.getLogger(FeignClientAdviceListener.class);

    /**
     * Set through setConfig. filter() dereferences it without a null check, so it has to be set
     * before any hook runs.
     */
    private PluginConfig pluginConfig;

    /**
     * Used only as the prefix of log messages, for example "DubboConsumerAdviceListener.before
     * Error : ...".
     */
    private String getPluginName() {
        return this.getClass().getSimpleName();
    }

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
            Span parentSpan = Polaris.activeSpan();
            // Stays the no-op span unless the call passes filter and RpcContext reports the
            // consumer side, so provider-side calls and excluded methods skip the rest of before.
            Span dubboSpan = NoopSpan.getInstance();
            RpcContext rpcContext = RpcContext.getContext();

            if (filter(target, args) && rpcContext.isConsumerSide()) {

                String url = buildCallUrl();
                // A real active span becomes the parent. When only the no-op span is active, the
                // new span starts a fresh trace.
                if(!(parentSpan instanceof NoopSpan)){
                    dubboSpan = Polaris.startWithParent(url, "Call",parentSpan);
                }else {
                    dubboSpan = Polaris.start(url, "Call");
                }
            }

            if (dubboSpan != null && !(dubboSpan instanceof NoopSpan)) {

                // With null args, before returns before adding any points or context tags to the
                // span it just started.
                if (null == args) {
                    return;
                }

                // Status "0" marks success on these points. Failures are reported later through
                // span.status("ERROR").
                Point rpcType = Point.trace().type(SpanType.RPC.name()).name(RPCType.DUBBO.getName()).status("0").build();
                dubboSpan.withPoint(rpcType);

                // The group point is added only when argument profiling is on. A missing config
                // simply skips it.
                if (pluginConfig != null && pluginConfig.isProfileArgs()) {
                    Point arguments = buildParams(target, args);
                    dubboSpan.withPoint(arguments);
                }

                // Tags go onto the parent's context when that is a DefaultSpanContext. Otherwise
                // they go onto the new span's own context, which the cast assumes is a
                // DefaultSpanContext.
                SpanContext ctx = parentSpan.context();
                DefaultSpanContext context = null;
                if (ctx instanceof DefaultSpanContext) {
                    context = (DefaultSpanContext) ctx;
                } else {
                    context = (DefaultSpanContext) dubboSpan.context();
                }

                Map<String, Object> extract = new HashMap<>();
                // The consumer's own application name, taken from the invocation URL, is passed to
                // RPCHelper alongside the context.
                extract.put("x-polaris-consumer-app",rpcContext.getUrl().getParameter("application"));
                String name = rpcContext.getUrl().getParameter("serverApplicationName");
                if (name != null) {

                    // Only provider names with an "int-" or "ext-" prefix are tagged. For example,
                    // "int-order" becomes x-polaris-provider-app, while "order" is left out. The
                    // name comes from the parameter that RegistryEnhanceAdviceListener adds on the
                    // provider URL.
                    if (name.startsWith("int-") || name.startsWith("ext-")) {
                        context.tags().put("x-polaris-provider-app", name);
                    }
                }

                RPCHelper.RPCCall(DubboConsumerContextTags.INSTANCE, rpcContext, context,extract);
            }
        } catch (Throwable e) {
            logger.error(getPluginName() + ".before Error : " + e);
        }
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {

        RpcContext rpcContext = RpcContext.getContext();

        // Provider-side completions return without flushing, matching before, which only opens
        // spans on the consumer side.
        if (rpcContext.isProviderSide()) {
            return returnObject;
        }

        Span genericSpan = null;
        // When filter rejects the call, no span is fetched, and genericSpan stays null while still
        // being passed to flush.
        if (filter(target, args)) {
            genericSpan = Polaris.activeSpan();
        }
        try {

            if (genericSpan != null && !(genericSpan instanceof NoopSpan)) {
                // A null result adds no points, but the finally block still flushes.
                if (returnObject == null) {
                    return returnObject;
                }
                List<Point> points = buildAfterPoints(target, args, returnObject);
                genericSpan.withPoints(points);
            }
        } catch (Throwable e) {
            logger.error(getPluginName() + ".afterReturning Error : ", e);

        } finally {
            // Flushing in finally ends the span even when building the points throws.
            Polaris.flush(genericSpan);
        }
        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {

        RpcContext rpcContext = RpcContext.getContext();

        if (rpcContext.isProviderSide()) {
            return;
        }

        Span genericSpan = null;
        if (filter(target, args)) {
            genericSpan = Polaris.activeSpan();
        }
        try {

            if (genericSpan != null && !(genericSpan instanceof NoopSpan)) {
                if (throwable == null) {
                    return;
                }
                PluginConfig pluginConfig = getConfig();
                // The exception is logged on the span only when error profiling is on. The status
                // point and ERROR status are added either way.
                if (pluginConfig != null && pluginConfig.isProfileError()) {
                    genericSpan.withLog(throwable);
                }
                List<Point> points = buildThrownPoints(target, args, throwable);
                genericSpan.withPoints(points);
                genericSpan.status("ERROR");
            }
        } catch (Throwable e) {
            logger.error(getPluginName() + ".afterThrowing Error: ", e);
        } finally {
            //End span
            Polaris.flush(genericSpan);
        }

    }

    private String getRequestMethodInfo(Object target, Object[] args) {
        RpcContext rpcContext = RpcContext.getContext();
        URL url = rpcContext.getUrl();

        // For example, interface "com.acme.OrderService" with method "create" gives
        // "com.acme.OrderService.create", which is the string checked against the path filter.
        return url.getServiceInterface() + "." + RpcContext.getContext().getMethodName();
    }

    private String getDubboGroup(Object target, Object[] args) {
        RpcContext rpcContext = RpcContext.getContext();
        URL url = rpcContext.getUrl();

        // Falls back to "default" when the URL carries no group parameter.
        return url.getParameter("group", "default");
    }

    private Point buildParams(Object target, Object[] args) {

        String dubboGroup = getDubboGroup(target, args);
        return Point.event().name(dubboGroup).type("Dubbo.Group").status("0").build();
    }

    private List<Point> buildAfterPoints(Object target, Object[] args, Object returnObject) {

        List<Point> points = new ArrayList<>(5);
        // Reads the active span again instead of receiving the span from afterReturning.
        Span dubboSpan = Polaris.activeSpan();
        if (dubboSpan != null && !(dubboSpan instanceof NoopSpan)) {

            RpcContext rpcContext = RpcContext.getContext();
            URL url = rpcContext.getUrl();
            if (rpcContext.isProviderSide()) {
                return points;
            }

            Point crossResultPoint = Point.event().type("Dubbo.ConsumerStatus").build();
            RpcInvocation invocation = DubboAdviceListenerUtils.parseArgs(args, RpcInvocation.class);
            // RpcUtils.isAsync decides from the URL and the RpcInvocation found in args. An async
            // call is recorded as DUBBO_ASYNC_KNOWN with status "0".
            if (!RpcUtils.isAsync(url, invocation)) {

                // A synchronous return that is not a Result leaves the point without a name or
                // status and leaves the span status unchanged.
                if (returnObject instanceof Result) {
                    Result result = (Result) returnObject;
                    // A Result that carries an exception marks the span ERROR even though the call
                    // itself returned normally.
                    if (result.hasException()) {
                        Throwable throwable = result.getException();
                        crossResultPoint = DubboAdviceListenerUtils.buildThrownPoint(throwable, "Dubbo.ConsumerStatus");
                        dubboSpan.status("ERROR");
                    } else {
                        crossResultPoint.setName("DUBBO_SUCCESS");
                        crossResultPoint.setStatus("0");
                        dubboSpan.status("0");
                    }
                }
            } else {
                crossResultPoint.setName("DUBBO_ASYNC_KNOWN");
                crossResultPoint.setStatus("0");
                dubboSpan.status("0");
            }
            points.add(crossResultPoint);

            // Server ip add!
            String host = rpcContext.getRemoteHost();
            if (StringUtils.isNotEmpty(host)) {
                Point crossServerEvent = Point.event().type("Call.server").name(host).status("0").build();
                points.add(crossServerEvent);
            }

            //Server port add!
            String port = url.getParameter("serverApplicationPort");
            if (StringUtils.isEmpty(port)) {
                int remotePort = rpcContext.getRemotePort();
                port = remotePort > 0 ? String.valueOf(remotePort) : null;
            }
            if (StringUtils.isNotEmpty(port)) {
                Point crossPortEvent = Point.event().type("Call.port").name(port).status("0").build();
                points.add(crossPortEvent);
            }

            String appName = url.getParameter("serverApplicationName");
            // Without serverApplicationName, the interface's package stands in:
            // "com.acme.order.OrderService" gives "com.acme.order".
            if (StringUtils.isEmpty(appName)) {
                String interfaceName = url.getParameter("interface");
                appName = interfaceName.substring(0, interfaceName.lastIndexOf('.'));
            }

            if (StringUtils.isNotEmpty(appName)) {
                Point crossAppEvent = Point.event().type("Call.app").name(appName).status("0").build();
                points.add(crossAppEvent);
            }
        }
        return points;
    }

    private List<Point> buildThrownPoints(Object target, Object[] args, Throwable exception) {

        List<Point> list = new ArrayList<>(1);
        RpcContext rpcContext = RpcContext.getContext();
        // Only consumer-side calls get the status point; otherwise the list returned is empty.
        if (rpcContext.isConsumerSide()) {
            Point point = DubboAdviceListenerUtils.buildThrownPoint(exception, "Dubbo.ConsumerStatus");
            list.add(point);
        }
        return list;
    }

    private String buildCallUrl() {
        String serviceName = RpcContext.getContext().getUrl().getServiceInterface();
        // Keeps only the simple interface name, so "com.acme.OrderService" with method "create"
        // gives the span name "OrderService.create".
        serviceName = serviceName.substring(serviceName.lastIndexOf('.') + 1);
        String methodName = RpcContext.getContext().getMethodName();
        return String.join(".", serviceName, methodName);
    }

    /**
     * Sampling method call on / off
     *
     * @return false if the called method is excluded by the path filter
     */
    private boolean filter(Object target, Object[] args) {
        PluginConfig config = getConfig();
        ExcludePathFilter pathFilter = config.getPathFilter();

        // With no path filter configured, every call is sampled.
        boolean isSample = true;
        if (pathFilter != null) {
            String url = getRequestMethodInfo(target, args);
            // The path filter returns true for excluded methods, so its result is inverted here.
            isSample = !pathFilter.filter(url);
        }
        return isSample;
    }

}
