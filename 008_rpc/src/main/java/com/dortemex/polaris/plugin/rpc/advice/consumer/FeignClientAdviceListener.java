/*
 * Traces calls made through Feign client interfaces. before expects args shaped as (?, Method,
 * Object[]) and skips equals, hashCode and toString. It starts a "Call" span named
 * "ClassName.method" under any active span. When the interface carries @FeignClient, it tags the
 * provider app and request URL on the span context, then passes that context to RPCHelper.
 * afterReturning and afterThrowing apply the same shape and exclusion checks before setting status
 * on the active span and flushing it, so the hooks agree on which calls have a span.
 */
package com.dortemex.polaris.plugin.rpc.advice.consumer;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.RPCType;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.api.SpanType;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.rpc.advice.utils.RPCHelper;
import com.dortemex.polaris.plugin.rpc.context.tags.OrionContextTags;
import com.dortemex.polaris.utils.JsonUtils;
import com.dortemex.polaris.utils.TypeNameUtils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.RequestMapping;

@Plugin(name = "feign")
public class FeignClientAdviceListener implements AdviceListener {
    public static final Logger logger = Logger.getLogger(FeignClientAdviceListener.class);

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
        return true;
    }

    @Override
    public boolean isWarpResult() {
        return false;
    }

    /**
     * interface method interception
     *
     * @param args expected as three elements, the second a Method and the third its arguments
     */
    @Override
    public void before(Map<String, Object> methodInfo, Object target, Object[] args) {
        try {
            // 校验参数个数
            if (args == null || args.length != 3 || !(args[1] instanceof Method)) {
                return;
            }
        /* args 参数含义
           args[1]       //    Method java反射中的原对象
           args[2]       //    Object[] method args  请求数据对象
        */
            Method feignMethod = (Method)args[1];
            // The third element holds the call's own arguments, which are serialised to JSON when
            // argument profiling is on.
            Object[] request = (Object[])args[2];

            // Object methods called on the Feign proxy are not traced, and the after hooks skip
            // them too, so no unrelated span is flushed.
            if (!isExcludeMethod(feignMethod.getName())) {

                //核查是否有已经存在的span
                Span parentSpan = Polaris.activeSpan();
                Span genericSpan = NoopSpan.getInstance();

                String feignMethodInfo = getFeignMethodInfo(methodInfo, target, args);
                String frameworkType = "Call";

                if (parentSpan != null && !(parentSpan instanceof NoopSpan)) {
                    genericSpan = Polaris.startWithParent(feignMethodInfo, frameworkType, parentSpan);
                } else {
                    genericSpan = Polaris.start(feignMethodInfo, frameworkType);
                }
                // The merged lookup reads @FeignClient from the declaring interface. Without it,
                // or when the span is not a DefaultSpan (such as the no-op span), no tags, URL
                // point or RPCHelper call are added.
                FeignClient client = AnnotatedElementUtils.getMergedAnnotation(feignMethod.getDeclaringClass(), FeignClient.class);
                if (client != null && genericSpan instanceof DefaultSpan) {
                    DefaultSpan defaultSpan = (DefaultSpan)genericSpan;
                    DefaultSpanContext spanContext = defaultSpan.getSpanContext();
                    String name = client.name();
                    if (name != null) {//添加路由标签
                        // Only names prefixed "int-" or "ext-", such as "int-user", become the
                        // x-polaris-provider-app tag.
                        if (name.startsWith("int-") || name.startsWith("ext-")) {
                            spanContext.tags().put("x-polaris-provider-app", name);
                        }
                    }

                    // The merged lookup also finds composed annotations such as @GetMapping,
                    // because they are meta-annotated with @RequestMapping.
                    RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(feignMethod, RequestMapping.class);
                    if (requestMapping != null) {
                        StringBuilder url = new StringBuilder();
                        url.append("[");
                        // Only the first HTTP method and the first path are used, and an empty
                        // method list means GET. For example, POST with client path "/api" and
                        // mapping path "/orders" gives "[POST]:/api/orders".
                        if (requestMapping.method().length > 0) {
                            url.append(requestMapping.method()[0].name()).append("]:");
                        } else {
                            url.append("GET").append("]:");
                        }

                        if (requestMapping.path().length > 0) {
                            url.append(client.path()).append(requestMapping.path()[0]);
                        } else {
                            url.append(client.path());
                        }

                        spanContext.tags().put("Call.Url", url);
                        Point feignURL = Point.trace().type("Call.Url").name(url.toString()).status("0").build();
                        genericSpan.withPoint(feignURL);

                    }
                    // Passes an empty extra map, whereas the Dubbo consumer passes its application
                    // name.
                    RPCHelper.RPCCall(OrionContextTags.INSTANCE, feignMethod, spanContext, Collections.EMPTY_MAP);
                }

                // The REST rpc-type point is added to every traced call, with or without
                // @FeignClient.
                Point rpcType = Point.trace().type(SpanType.RPC.name()).name(RPCType.REST.getName()).status("0").build();
                genericSpan.withPoint(rpcType);

                if (pluginConfig.isProfileArgs()) {
                    String kvs = JsonUtils.toJson(request);
                    // A null or empty JSON string adds no data entry.
                    if (kvs != null && kvs.length() > 0) {
                        genericSpan.withData("method.arguments", kvs);
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("FeignClientAdviceListener.before Error : ", e);
        }
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {

        // Calls not shaped like a Feign invocation return the result untouched, without touching
        // any span.
        if (args != null && args.length == 3 && args[1] instanceof Method) {
            Method feignMethod = (Method)args[1];
            if (isExcludeMethod(feignMethod.getName())) {
                return returnObject;
            }
            Span genericSpan = Polaris.activeSpan();
            try {
                if (genericSpan != null && !(genericSpan instanceof NoopSpan)) {
                    if (pluginConfig.isProfileResult()) {
                        // The result JSON is recorded under "method.result" only when result
                        // profiling is on.
                        Point result = Point.trace().data(JsonUtils.toJson(returnObject)).type("").name("method.result").status("0").build();
                        genericSpan.withPoint(result);
                    }
                    genericSpan.status("0");
                }
            } catch (Throwable e) {
                logger.error("FeignClientAdviceListener.afterReturning Error : ", e);
            } finally {

                // Flushing in finally ends the span even if serialising the result throws.
                Polaris.flush(genericSpan);
            }
        }
        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {
        // 校验参数个数
        if (args != null && args.length == 3 && args[1] instanceof Method) {
            Method feignMethod = (Method)args[1];
            if (isExcludeMethod(feignMethod.getName())) {
                return;
            }
            Span genericSpan = Polaris.activeSpan();
            try {
                if (genericSpan != null && !(genericSpan instanceof NoopSpan)) {
                    // The throwable is logged on the span only when error profiling is on. ERROR
                    // status is set either way.
                    if (pluginConfig.isProfileError()) {
                        genericSpan.withLog(throwable);
                    }
                    genericSpan.status("ERROR");
                }
            } catch (Throwable e) {
                logger.error("FeignClientAdviceListener.afterThrowing Error: ", e);
            } finally {
                //End span
                Polaris.flush(genericSpan);
            }
        }
    }

    /**
     * Builds the span name as ClassName.methodName of the called Feign method
     */
    public static String getFeignMethodInfo(Map<String, Object> methodInfo, Object target, Object[] args) {
        String feignName = "";
        // before has already checked that args[1] is a Method.
        Method feignMethod = (Method)args[1];
        String className = feignMethod.getDeclaringClass().getSimpleName();
        String method = feignMethod.getName();
        if (method != null && className != null) {
            // For example, interface OrderClient with method create gives "OrderClient.create".
            feignName = String.format("%s.%s", className, method);
        } else {
            feignName = TypeNameUtils.getCurrentMethodInfo(methodInfo, target, args);
        }
        return feignName;
    }

    public boolean isExcludeMethod(String methodName) {
        if ("equals".equals(methodName) || "hashCode".equals(methodName) || "toString".equals(methodName)) {
            return true;
        } else {
            return false;
        }
    }
}
