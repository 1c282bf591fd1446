package com.dortemex.polaris.testing;

import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.context.SpanContextHelper;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.utils.TypeNameUtils;

import java.util.HashMap;
import java.util.Map;

import org.aspectj.runtime.reflect.Factory;

/**
 * The host's part: the join point it hands to a listener, the calls around the intercepted method
 * on a listener given the agent's config, and an intercepted object it made a SpanContextHelper.
 */
public final class HostCall {

    private HostCall() {
    }

    /**
     * The methodInfo of className.method, with a MethodSignature made by the AspectJ runtime.
     */
    public static Map<String, Object> methodInfo(String className, String method) {
        Map<String, Object> info = new HashMap<>();
        info.put(TypeNameUtils.POLARIS_ASPECTJ_JOIN_POINT_CLASS, className);
        info.put(TypeNameUtils.POLARIS_ASPECTJ_JOIN_POINT_METHOD, method);
        info.put(TypeNameUtils.POLARIS_ASPECTJ_JOIN_POINT_METHOD_SIGNATURE,
                new Factory(null, HostCall.class).makeMethodSig("1", method, className, "", "", "", "java.lang.Object"));
        return info;
    }

    public static void before(AdviceListener listener, Map<String, Object> methodInfo, Object target, Object[] args) {
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        listener.before(methodInfo, target, args);
    }

    public static Object call(AdviceListener listener, Map<String, Object> methodInfo, Object target, Object[] args, Object result) {
        before(listener, methodInfo, target, args);
        return listener.afterReturning(target, args, result);
    }

    public static void fail(AdviceListener listener, Map<String, Object> methodInfo, Object target, Object[] args, Throwable thrown) {
        before(listener, methodInfo, target, args);
        listener.afterThrowing(target, args, thrown);
    }

    public static class Helped implements SpanContextHelper {

        private Span span;

        @Override
        public Span getSpan() {
            return span;
        }

        @Override
        public void setSpan(Span span) {
            this.span = span;
        }
    }
}
