/*
 * Extends the ExecutorService wrapper to ScheduledExecutorService, so the four scheduling methods
 * also wrap each task with a child of the caller's span before passing it to the wrapped
 * scheduler. Spans opened here are named "ScheduledExecutorService". The inherited submit,
 * invokeAll and invokeAny still use "ExecutorService", and execute uses "ExecutorTrace".
 * Construction runs through the parent chain, so the status extension is registered once, by the
 * base Executor wrapper.
 */
package com.dortemex.polaris.thread.pool;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.status.ThirdStatusExtension;
import com.dortemex.polaris.thread.TraceCallable;
import com.dortemex.polaris.thread.TraceRunnable;
import com.dortemex.polaris.thread.TraceUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PolarisScheduledExecutorServiceTraceGenericWrapper<T extends ScheduledExecutorService> extends PolarisExecutorServiceTraceGenericWrapper<T> implements ScheduledExecutorService {
    /**
     * Third reference to the same scheduler along the class chain, held as T so
     * ScheduledExecutorService methods are callable without a cast.
     */
    private final T m_scheduledExecutorService;
    private static final String s_type = "Async";
    private static final String s_name = "ScheduledExecutorService";

    protected PolarisScheduledExecutorServiceTraceGenericWrapper(T scheduledExecutorService) {
        this(scheduledExecutorService, null);
    }

    protected PolarisScheduledExecutorServiceTraceGenericWrapper(T scheduledExecutorService, ThirdStatusExtension<? extends ScheduledExecutorService> statusExtension) {
        super(scheduledExecutorService, statusExtension);
        m_scheduledExecutorService = scheduledExecutorService;
    }

    @Override
    public T get() {
        return m_scheduledExecutorService;
    }

    /**
     * current covers only the scheduling call. The delayed task runs later under the span forked.
     */
    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        Span forked = current.fork();
        try {
            // delay and unit reach the wrapped scheduler unchanged; a delay of zero or less runs
            // the task as soon as possible, still under forked.
            return m_scheduledExecutorService.schedule(TraceCallable.get(callable, forked), delay, unit);
        } finally {
            current.status("0");
            Polaris.flush(current);
        }
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        Span forked = current.fork();
        try {
            return m_scheduledExecutorService.schedule(TraceRunnable.get(command, forked), delay, unit);
        } finally {
            current.status("0");
            Polaris.flush(current);
        }
    }

    /**
     * The executor reruns the single wrapper built here every period, so each run is handed the
     * same span forked. current is flushed once, at scheduling, not per run.
     */
    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        Span forked = current.fork();
        try {
            return m_scheduledExecutorService.scheduleAtFixedRate(TraceRunnable.get(command, forked), initialDelay, period, unit);
        } finally {
            current.status("0");
            Polaris.flush(current);
        }
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        // As with scheduleAtFixedRate, one wrapper and one forked span serve every run. Here the
        // delay counts from the end of one run to the start of the next, so runs never overlap
        // under that span.
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        Span forked = current.fork();
        try {
            return m_scheduledExecutorService.scheduleWithFixedDelay(TraceRunnable.get(command, forked), initialDelay, delay, unit);
        } finally {
            current.status("0");
            Polaris.flush(current);
        }
    }
}
