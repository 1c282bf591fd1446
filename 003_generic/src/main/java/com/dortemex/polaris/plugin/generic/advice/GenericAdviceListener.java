/*
 * Traces method calls as spans. before() opens a span named after the method, or after a
 * @PolarisTrace name and type, as a root when no real span is active or as a child of the active
 * one, and may attach arguments and annotation tags. afterReturning() and afterThrowing() work on
 * whatever span Polaris reports as active at that point, set status "0" or "ERROR", and flush it.
 * Most work sits in catch blocks that only log, so tracing errors are not rethrown into the traced
 * method.
 */
package com.dortemex.polaris.plugin.generic.advice;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.annotation.PolarisTrace;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.generic.config.GenericConstants;
import com.dortemex.polaris.utils.JsonUtils;
import com.dortemex.polaris.utils.TypeNameUtils;

import java.lang.reflect.Method;
import java.util.Map;

import org.aspectj.lang.reflect.MethodSignature;

@Plugin(name = GenericConstants.GENERIC_PLUGIN_NAME)
public class GenericAdviceListener implements AdviceListener {

    public static final Logger logger = Logger.getLogger(GenericAdviceListener.class);

    /**
     * Read by every advice method for the profile switches, so setConfig must run before any
     * advice fires.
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
    public boolean isWarpArguments() {
        return false;
    }

    @Override
    public boolean isWarpResult() {
        return false;
    }

    @Override
    public void before(Map<String, Object> method, Object target, Object[] args) {
        try {
            PolarisTrace polarisTrace = parseAnnotationType(method);
            Span parentSpan = Polaris.activeSpan();
            Span genericSpan;
            genericSpan = NoopSpan.getInstance();
            String methodInfo = TypeNameUtils.getCurrentMethodInfo(method, target, args);
            // Default type for methods without the annotation.
            String frameworkType = "@PolarisTrace";
            String[] tags = null;
            if (polarisTrace != null) { //加了注解
                String name = polarisTrace.name();
                // An empty annotation name keeps the computed method info as the span name.
                if (name != null && name.length() > 0) {
                    methodInfo = name;
                }
                String type = polarisTrace.type();
                // Unlike name, an empty type is still taken; only null is rejected.
                if (type != null) {
                    frameworkType = type;
                }

                tags = polarisTrace.tags();
            }
            // No parent, or a no-op parent, means this call starts a new root span; otherwise it
            // becomes a child of the active span.
            if (parentSpan == null || parentSpan instanceof NoopSpan) { //root span
                genericSpan = Polaris.start(methodInfo, frameworkType);
            } else {
                genericSpan = Polaris.startWithParent(methodInfo, frameworkType, parentSpan);
            }
            // A no-op span here means tracing is off for this call, so no payload is captured.
            if (genericSpan instanceof NoopSpan) {
                return;
            }
            // Argument JSON and annotation tags are both gated by the argument switch, so tags are
            // dropped when argument profiling is off.
            if (pluginConfig.isProfileArgs()) {
                String kvs = JsonUtils.toJson(args);
                // A null or empty JSON string attaches nothing.
                if (kvs != null && kvs.length() > 0) {
                    genericSpan.withData("method.arguments", kvs);
                }
                if (tags != null && tags.length > 0) {
                    // Tags go in as one JSON point named "Event.methodInfo", with an empty type
                    // and status "0".
                    Point tagEvent = Point.trace().data(JsonUtils.toJson(tags)).type("").name("Event.methodInfo").status("0").build();
                    genericSpan.withPoint(tagEvent);
                }
            }
        } catch (Throwable e) {
            logger.error("GenericAdviceListener.before Error : ", e);
        }
    }

    private PolarisTrace parseAnnotationType(Map<String, Object> method) {
        // Only an AspectJ MethodSignature under this key yields an annotation; a missing entry or
        // any other type gives null, which before() treats as unannotated.
        Object metaInfo = method.get("polaris.join.point.methodSignature");
        PolarisTrace polarisTrace = null;
        if (metaInfo != null && metaInfo instanceof MethodSignature) {
            MethodSignature methodSignature = (MethodSignature) metaInfo;
            Method currentMethod = methodSignature.getMethod();
            polarisTrace = currentMethod.getAnnotation(PolarisTrace.class);
        }
        return polarisTrace;
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {
        // Read outside the try, so a failure here is not caught by this method.
        Span genericSpan = Polaris.activeSpan();
        try {
            if (genericSpan == null || genericSpan instanceof NoopSpan) {
                return returnObject;
            }
            // The return value is recorded as a JSON point named "method.result" only when result
            // profiling is on.
            if (pluginConfig.isProfileResult()) {
                Point result = Point.trace().data(JsonUtils.toJson(returnObject)).type("").name("method.result").status("0").build();
                genericSpan.withPoint(result);
            }
            genericSpan.status("0");
        } catch (Throwable e) {
            logger.error("GenericAdviceListener.afterReturning Error : ", e);
        } finally {
            // The finally block also runs on the early return above, so flush then receives null
            // or the no-op span.
            Polaris.flush(genericSpan);
        }

        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {
        Span genericSpan = Polaris.activeSpan();
        try {
            if (genericSpan == null || genericSpan instanceof NoopSpan) {
                return;
            }
            if (pluginConfig.isProfileError()) {
                // The throwable is attached only when error profiling is on, while the ERROR
                // status is set either way.
                genericSpan.withLog(throwable);
            }
            genericSpan.status("ERROR");
        } catch (Throwable e) {
            logger.error("GenericAdviceListener.afterThrowing Error: ", e);
        } finally {
            Polaris.flush(genericSpan);
        }

    }
}
