/*
 * Wraps an ExecutorService so that each task handed over through submit, invokeAll or invokeAny is
 * wrapped by TraceCallable or TraceRunnable with a span forked from the caller's current span.
 * Lifecycle and wait calls pass straight to the wrapped service. Each submitting method takes the
 * span from TraceUtils.getCurrentSpan under type "Async" and name "ExecutorService" and forks it.
 * It then hands over the wrapped task, sets status "0" on the caller's span and flushes it through
 * Polaris. execute is inherited from PolarisExecutorTraceGenericWrapper, so it is recorded under
 * that class's name, not this one's.
 */
package com.dortemex.polaris.thread.pool;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.status.ThirdStatusExtension;
import com.dortemex.polaris.thread.TraceCallable;
import com.dortemex.polaris.thread.TraceRunnable;
import com.dortemex.polaris.thread.TraceUtils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PolarisExecutorServiceTraceGenericWrapper<T extends ExecutorService> extends PolarisExecutorTraceGenericWrapper<T> implements ExecutorService {
    private static final String s_type = "Async";
    /**
     * Hides the superclass field of the same name, so this label applies only to spans opened by
     * the methods declared here.
     */
    private static final String s_name = "ExecutorService";
    /**
     * Holds the same object the superclass stores as its executor, typed as T so ExecutorService
     * methods can be called without a cast.
     */
    private final T m_executorService;

    protected PolarisExecutorServiceTraceGenericWrapper(T executorService) {
        this(executorService, null);
    }

    /**
     * statusExtension may be null, as the one-argument constructor passes; the superclass
     * constructor registers it, together with the executor, as a status extension.
     */
    protected PolarisExecutorServiceTraceGenericWrapper(T executorService, ThirdStatusExtension<? extends ExecutorService> statusExtension) {
        super(executorService, statusExtension);
        m_executorService = executorService;
    }

    /**
     * Lifecycle queries and shutdown calls open no span and pass straight through, so they add
     * nothing to a trace.
     */
    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return m_executorService.awaitTermination(timeout, unit);
    }

    @Override
    public T get() {
        return m_executorService;
    }

    /**
     * Every task in the batch gets the same span forked. invokeAll blocks until the tasks finish
     * or time out, so span current here covers the whole wait.
     */
    @Override
    public <E> List<Future<E>> invokeAll(Collection<? extends Callable<E>> tasks) throws InterruptedException {
        // Status and flush sit in finally, so current is closed even when the executor throws on
        // rejection or interruption.
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        Span forked = current.fork();
        try {
            return m_executorService.invokeAll(TraceCallable.gets(tasks, forked));
        } finally {
            current.status("0");
            Polaris.flush(current);
        }
    }

    @Override
    public <E> List<Future<E>> invokeAll(Collection<? extends Callable<E>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        // On timeout the timed invokeAll cancels unfinished tasks and returns normally rather than
        // throwing, so current still gets status "0".
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        Span forked = current.fork();
        try {
            return m_executorService.invokeAll(TraceCallable.gets(tasks, forked), timeout, unit);
        } finally {
            current.status("0");
            Polaris.flush(current);
        }
    }

    /**
     * As with invokeAll, current stays open until a task completes, and all candidates share forked.
     */
    @Override
    public <E> E invokeAny(Collection<? extends Callable<E>> tasks) throws InterruptedException, ExecutionException {
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        Span forked = current.fork();
        try {
            return m_executorService.invokeAny(TraceCallable.gets(tasks, forked));
        } finally {
            // finally runs whichever way invokeAny ends, including the ExecutionException thrown
            // when no task completes successfully, so the caller's span is marked and flushed in
            // every case.
            current.status("0");
            Polaris.flush(current);
        }
    }

    @Override
    public <E> E invokeAny(Collection<? extends Callable<E>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        Span forked = current.fork();
        try {
            return m_executorService.invokeAny(TraceCallable.gets(tasks, forked), timeout, unit);
        } finally {
            current.status("0");
            Polaris.flush(current);
        }
    }

    @Override
    public boolean isShutdown() {
        return m_executorService.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return m_executorService.isTerminated();
    }

    @Override
    public void shutdown() {
        m_executorService.shutdown();
    }

    /**
     * Any tasks returned here are the ones this wrapper handed over, built around the trace
     * wrappers, so they are not the caller's original objects.
     */
    @Override
    public List<Runnable> shutdownNow() {
        return m_executorService.shutdownNow();
    }

    /**
     * For submit, current covers only the hand-off. The task runs later under forked, usually after current is
     * flushed.
     */
    @Override
    public <E> Future<E> submit(Callable<E> task) {
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        // Each submit call forks once, so every submitted task gets its own child span, unlike
        // invokeAll where one fork serves the whole batch.
        Span forked = current.fork();
        try {
            return m_executorService.submit(TraceCallable.get(task, forked));
        } finally {
            current.status("0");
            Polaris.flush(current);
        }
    }

    @Override
    public Future<?> submit(Runnable task) {
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        Span forked = current.fork();
        try {
            return m_executorService.submit(TraceRunnable.get(task, forked));
        } finally {
            current.status("0");
            Polaris.flush(current);
        }
    }

    @Override
    public <E> Future<E> submit(Runnable task, E result) {
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        Span forked = current.fork();
        try {
            // result passes through untouched; the wrapped service returns it from the Future once
            // the traced runnable completes.
            return m_executorService.submit(TraceRunnable.get(task, forked), result);
        } finally {
            current.status("0");
            Polaris.flush(current);
        }
    }
}
