/*
 * Builds short labels of the form SimpleClass.method for an intercepted call and pulls an AspectJ
 * MethodSignature out of a join-point map. getCurrentMethodInfo prefers the class and method
 * entries in that map. Failing those, it takes the first current-thread stack frame whose class
 * equals the target's runtime class, and finally returns the target's full class name. The
 * short-name helpers drop everything up to the last dot.
 */
package com.dortemex.polaris.utils;

import java.util.Map;

import org.aspectj.lang.reflect.MethodSignature;

public class TypeNameUtils {

    public static final String POLARIS_ASPECTJ_JOIN_POINT_CLASS = "polaris.join.point.class";
    public static final String POLARIS_ASPECTJ_JOIN_POINT_METHOD = "polaris.join.point.method";
    public static final String POLARIS_ASPECTJ_JOIN_POINT_METHOD_SIGNATURE = "polaris.join.point.methodSignature";

    public static String getCurrentMethodInfo(Map<String, Object> methodInfo, Object target, Object[] args) {
        if (methodInfo != null && methodInfo.size() > 0) {
            String className = String.valueOf(methodInfo.get(POLARIS_ASPECTJ_JOIN_POINT_CLASS));
            String method = String.valueOf(methodInfo.get(POLARIS_ASPECTJ_JOIN_POINT_METHOD));
            // String.valueOf turns a missing entry into the text null, so the raw map values are
            // checked before formatting.
            if (methodInfo.get(POLARIS_ASPECTJ_JOIN_POINT_METHOD) != null && methodInfo.get(POLARIS_ASPECTJ_JOIN_POINT_CLASS) != null) {
                return String.format("%s.%s", TypeNameUtils.getShortClassName(className), method);
            }
        }

        // use stack trace
        String className = target.getClass().getName();
        // target must be non-null when the map lacks either entry; frames are scanned from the
        // most recent, so the innermost call in that class wins.
        for (final StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
            if (stackTraceElement.getClassName().equals(className)) {
                return String.format("%s.%s", TypeNameUtils.getShortClassName(stackTraceElement), stackTraceElement.getMethodName());
            }
        }

        return className;
    }

    public static MethodSignature getMethodSignature(Map<String, Object> methodInfo, Object target, Object[] args) {
        MethodSignature signature = null;
        // methodInfo must be non-null here; a stored value that is not a MethodSignature yields
        // null.
        final Object methodObj = methodInfo.get(POLARIS_ASPECTJ_JOIN_POINT_METHOD_SIGNATURE);
        if (methodObj != null && methodObj instanceof MethodSignature) {
            signature = (MethodSignature) methodObj;
        }
        return signature;
    }

    public static String getShortClassName(final StackTraceElement stackTraceElement) {
        final String fullClassName = stackTraceElement.getClassName();
        // lastIndexOf gives -1 when there is no dot, so an unqualified name comes back unchanged;
        // com.a.OrderService becomes OrderService.
        return fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
    }

    public static String getShortClassName(String fullClassName) {
        return fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
    }

    public static String getShortMappedStatementId(String mappedStatementId) {
        return StringUtils.getLastCountNSeparatorString(mappedStatementId, 2, '.');
    }
}
