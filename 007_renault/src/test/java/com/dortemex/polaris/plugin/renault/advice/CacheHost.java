package com.dortemex.polaris.plugin.renault.advice;

import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.testing.HostCall;

/**
 * Does the agent's part around one intercepted call of target.method(args) that returns.
 */
final class CacheHost {

    private CacheHost() {
    }

    static void call(AdviceListener listener, Object target, String method, Object... args) {
        HostCall.call(listener, HostCall.methodInfo(target.getClass().getName(), method), target, args, null);
    }
}
