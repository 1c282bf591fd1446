/*
 * Wraps a Callable so the work it does on another thread is traced under a span forked on the
 * submitting thread. The static get and gets methods open an "Async"/"TraceCallable" span where
 * the task is handed over, fork it, close that span at once and store the fork in each wrapper.
 * call() later starts a child span from the fork in the running thread, runs the task and flushes
 * the child.
 */
package com.dortemex.polaris.thread;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Trace Callable
 *
 */
public class TraceCallable<V> implements Callable<V> {

    /**
     * Forked handle from the submitting thread, shared by every wrapper built in the same gets
     * call.
     */
    private final Span forkableTransaction;

    private final Callable<V> m_callable;

    private final static String s_type = "Async";
    private final static String s_name = "TraceCallable";

    /**
     *
     * @param callable
     * @param <T>
     * @return
     */
    public static <T> TraceCallable<T> get(Callable<T> callable) {
        if (callable == null) {
            return null;
        }
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        try {
            Span forked = current.fork();
            return new TraceCallable<T>(callable, forked);
        } finally {
            current.status("0");
            Polaris.flush(current);
        }
    }

    /**
     *
     * @param callable
     * @param forked
     * @param <T>
     * @return
     */
    public static <T> TraceCallable<T> get(Callable<T> callable, Span forked) {
        if (callable == null) {
            return null;
        }

        return new TraceCallable<T>(callable, forked);
    }

    /**
     * One span and one fork serve the whole batch, so every wrapper points at the same parent. A
     * null collection gives an immutable empty list, and a null element becomes a null entry.
     */
    public static <T> List<TraceCallable<T>> gets(Collection<? extends Callable<T>> tasks) {
        if (null == tasks) {
            return Collections.emptyList();
        }
        List<TraceCallable<T>> copy = new ArrayList<>();
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        try {
            Span forked = current.fork();
            for (Callable<T> task : tasks) {
                copy.add(get(task, forked));
            }
        } finally {
            current.status("0");
            Polaris.flush(current);
        }

        return copy;
    }


    /**
     * Uses the caller's fork as it is and opens no span of its own.
     */
    public static <T> List<TraceCallable<T>> gets(Collection<? extends Callable<T>> tasks, Span forked) {
        if (null == tasks) {
            return Collections.emptyList();
        }
        List<TraceCallable<T>> copy = new ArrayList<>();
        for (Callable<T> task : tasks) {
            copy.add(get(task, forked));
        }
        return copy;
    }


    /**
     * constructor
     *
     * @param callable
     * @param transaction
     */
    public TraceCallable(Callable<V> callable, Span transaction) {
        forkableTransaction = transaction;
        m_callable = callable;
    }


    @Override
    public V call() throws Exception {
        Span childThread = Polaris.forkWithParent(s_type, s_name, forkableTransaction);
        try {
            // Set before the call so a normal return reports "0". The catch logs the throwable,
            // replaces the status with "ERROR" and rethrows the same throwable.
            childThread.status("0");
            return m_callable.call();
        } catch (Throwable throwable) {
            childThread.withLog(throwable);
            childThread.status("ERROR");
            throw throwable;
        } finally {
            Polaris.flush(childThread);
        }
    }
}
