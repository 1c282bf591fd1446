package com.dortemex.polaris.plugin.rpc;

import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.testing.RecordingAppender;

import java.util.HashMap;
import java.util.Map;

import org.aspectj.runtime.reflect.Factory;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Does the agent's part around one intercepted call: the join point's methodInfo, then before and
 * afterReturning or afterThrowing on a listener given the agent's config; and reads back the
 * outgoing HTTP call's span.
 */
final class Host {

    private Host() {
    }

    /**
     * methodInfo of the intercepted method, e.g. joinPoint("feign.Client$Default", "execute",
     * "feign.Request:feign.Request$Options").
     */
    static Map<String, Object> joinPoint(String type, String method, String parameterTypes) {
        Map<String, Object> methodInfo = new HashMap<>();
        methodInfo.put("polaris.join.point.class", type);
        methodInfo.put("polaris.join.point.method", method);
        methodInfo.put("polaris.join.point.methodSignature",
                new Factory(null, Host.class).makeMethodSig("1", method, type, parameterTypes, "", "", "java.lang.Object"));
        return methodInfo;
    }

    static Object call(AdviceListener listener, Map<String, Object> joinPoint, Object target, Object[] args, Object result) {
        before(listener, joinPoint, target, args);
        return listener.afterReturning(target, args, result);
    }

    static void fail(AdviceListener listener, Map<String, Object> joinPoint, Object target, Object[] args, Throwable thrown) {
        before(listener, joinPoint, target, args);
        listener.afterThrowing(target, args, thrown);
    }

    static void before(AdviceListener listener, Map<String, Object> joinPoint, Object target, Object[] args) {
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        listener.before(joinPoint, target, args);
    }

    /**
     * The reported "Call.Http" span of that name, checked to be a child of parent and to end with
     * those points.
     */
    static String httpCall(RecordingAppender reported, String name, Span parent, String points) {
        String http = reported.span(name);
        assertEquals("Call.Http", field(http, "type"));
        assertEquals(parent.context().getMessageId(), field(http, "parentId"));
        assertTrue(http.contains(points + "] logs=[]"), http);
        return http;
    }
}
