package com.dortemex.polaris.plugin.data.advice;

import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.context.SpanContextHelper;
import com.dortemex.polaris.utils.TypeNameUtils;

import java.util.HashMap;
import java.util.Map;

import org.aspectj.runtime.reflect.Factory;

/**
 * The host's part: the join point it hands to a listener, and an intercepted object it made a
 * SpanContextHelper.
 */
final class HostCall {

    static Map<String, Object> methodInfo(String className, String method) {
        Map<String, Object> info = new HashMap<>();
        info.put(TypeNameUtils.POLARIS_ASPECTJ_JOIN_POINT_CLASS, className);
        info.put(TypeNameUtils.POLARIS_ASPECTJ_JOIN_POINT_METHOD, method);
        info.put(TypeNameUtils.POLARIS_ASPECTJ_JOIN_POINT_METHOD_SIGNATURE,
                new Factory(null, HostCall.class).makeMethodSig("1", method, className, "", "", "", "java.lang.Object"));
        return info;
    }

    static class Helped implements SpanContextHelper {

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
