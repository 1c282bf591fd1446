package com.dortemex.polaris.plugin.renault.advice;

import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.config.PolarisConstants;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import org.aspectj.runtime.reflect.Factory;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the agent's part around an intercepted call: the join point's method info, then before and
 * afterReturning on a listener configured as the agent configures it.
 */
final class HostCall {

    private HostCall() {
    }

    static <T extends AdviceListener> T configured(T listener) {
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        return listener;
    }

    static Map<String, Object> methodInfo(Object target, String method, Object[] args) {
        Class<?>[] parameterTypes = new Class<?>[args.length];
        String[] parameterNames = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            parameterTypes[i] = args[i] == null ? Object.class : args[i].getClass();
            parameterNames[i] = "arg" + i;
        }
        Map<String, Object> methodInfo = new HashMap<>();
        methodInfo.put(PolarisConstants.POLARIS_ASPECTJ_JOIN_POINT_CLASS, target.getClass().getName());
        methodInfo.put(PolarisConstants.POLARIS_ASPECTJ_JOIN_POINT_METHOD, method);
        methodInfo.put(PolarisConstants.POLARIS_ASPECTJ_JOIN_POINT_METHOD_SIGNATURE, new Factory(null, target.getClass())
                .makeMethodSig(1, method, target.getClass(), parameterTypes, parameterNames, new Class<?>[0], void.class));
        return methodInfo;
    }

    static void call(AdviceListener listener, Object target, String method, Object... args) {
        listener.before(methodInfo(target, method, args), target, args);
        listener.afterReturning(target, args, null);
    }
}
