/*
 * Static factories that turn an Executor, ExecutorService or ScheduledExecutorService into its
 * tracing wrapper. The get*GenWrapper methods keep the caller's concrete type T and return null
 * for null; otherwise they always build a new wrapper with no status extension. Their generic
 * constructors are protected, so callers outside this package reach them through these methods.
 * The getTrace* methods return the plain interface type and pass null through. They skip wrapping
 * only when the argument is already the matching non-generic wrapper class.
 */
package com.dortemex.polaris.thread.pool;

import com.dortemex.polaris.thread.pool.extension.ThirdExecutorStatusExtensionAdaptor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public final class PolarisTraceExecutors {

    public static <T extends ExecutorService> PolarisExecutorServiceTraceGenericWrapper<T> getExecSerTraceGenWrapper(T executorService) {
        if (executorService == null) {
            return null;
        }
        return new PolarisExecutorServiceTraceGenericWrapper<>(executorService);
    }

    public static <T extends Executor> PolarisExecutorTraceGenericWrapper<T> getExecTraceGenWrapper(T executor) {
        if (executor == null) {
            return null;
        }
        return new PolarisExecutorTraceGenericWrapper<>(executor);
    }

    public static <T extends ScheduledExecutorService> PolarisScheduledExecutorServiceTraceGenericWrapper<T> getSchExecSerTraceGenWrapper(T executorService) {
        if (executorService == null) {
            return null;
        }
        return new PolarisScheduledExecutorServiceTraceGenericWrapper<>(executorService);
    }

    public static Executor getTraceExecutor(Executor executor) {
        return getTraceExecutor(executor, null);
    }

    /**
     * ThirdExecutorStatusExtensionAdaptor is accepted where the wrapper constructor takes a
     * ThirdStatusExtension, so it is a subtype of it; null reaches the base constructor just as
     * from the one-argument overload.
     */
    public static Executor getTraceExecutor(Executor executor, ThirdExecutorStatusExtensionAdaptor<? extends Executor> statusExtension) {
        // The check is on the exact wrapper class: a PolarisExecutorServiceTraceWrapper, or a
        // wrapper from getExecTraceGenWrapper, is not a PolarisExecutorTraceWrapper, so it gets
        // wrapped a second time.
        return null != executor && !(executor instanceof PolarisExecutorTraceWrapper) ? new PolarisExecutorTraceWrapper(executor, statusExtension) : executor;
    }

    public static ExecutorService getTraceExecutorService(ExecutorService executorService) {
        // A PolarisScheduledExecutorServiceTraceWrapper does not extend
        // PolarisExecutorServiceTraceWrapper, so passing one here wraps it again.
        return (executorService != null && !(executorService instanceof PolarisExecutorServiceTraceWrapper) ? new PolarisExecutorServiceTraceWrapper(executorService) : executorService);
    }

    public static ExecutorService getTraceExecutorService(ExecutorService executorService, ThirdExecutorStatusExtensionAdaptor<? extends ExecutorService> statusExtension) {
        return (executorService != null && !(executorService instanceof PolarisExecutorServiceTraceWrapper) ? new PolarisExecutorServiceTraceWrapper(executorService, statusExtension) : executorService);
    }

    public static ScheduledExecutorService getTraceScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
        return scheduledExecutorService != null && !(scheduledExecutorService instanceof PolarisScheduledExecutorServiceTraceWrapper) ? new PolarisScheduledExecutorServiceTraceWrapper(scheduledExecutorService) : scheduledExecutorService;
    }

    public static ScheduledExecutorService getTraceScheduledExecutorService(ScheduledExecutorService scheduledExecutorService, ThirdExecutorStatusExtensionAdaptor<? extends ScheduledExecutorService> statusExtension) {
        return scheduledExecutorService != null && !(scheduledExecutorService instanceof PolarisScheduledExecutorServiceTraceWrapper) ? new PolarisScheduledExecutorServiceTraceWrapper(scheduledExecutorService, statusExtension) : scheduledExecutorService;
    }

}
