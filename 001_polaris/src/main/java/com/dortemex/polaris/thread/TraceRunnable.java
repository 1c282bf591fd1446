/*
 * Wraps a Runnable so its run on another thread is traced under a span forked on the submitting
 * thread. The static get and gets methods open an "Async"/"TraceRunnable" span where tasks are
 * handed over, fork it, mark it "0" and flush it straight away, storing the fork in each wrapper.
 * run() starts a child span from that fork, runs the task, records any throwable as "ERROR" and
 * always flushes the child.
 */
package com.dortemex.polaris.thread;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Trace Runnable
 *
 */
public class TraceRunnable implements Runnable {

    private final Runnable m_runnable;
    private final Span forkableTransaction;

    private final static String s_type = "Async";
    private final static String s_name = "TraceRunnable";

    /**
     *
     * @param runnable
     * @return
     */
    public static TraceRunnable get(Runnable runnable) {
        if (runnable == null) {
            return null;
        }
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        Span forked = current.fork();
        try {
            return new TraceRunnable(runnable, forked);
        } finally {
            // The submit-side span is closed as soon as the wrapper exists, so its duration is the
            // hand-over only.
            current.status("0");
            Polaris.flush(current);
        }
    }

    /**
     *
     * @param runnable
     * @param forked
     * @return
     */
    public static TraceRunnable get(Runnable runnable, Span forked) {
        if (runnable == null) {
            return null;
        }

        // An already wrapped runnable comes back unchanged and keeps its own fork rather than the
        // one passed in, so a task is not wrapped twice.
        if (runnable instanceof TraceRunnable) {
            return (TraceRunnable) runnable;
        }

        return new TraceRunnable(runnable, forked);
    }

    /**
     * 获取列表
     *
     * @param tasks
     * @return
     */
    public static List<TraceRunnable> gets(Collection<? extends Runnable> tasks) {
        // A null collection gives an immutable empty list, while a null element becomes a null
        // entry.
        if (null == tasks) {
            return Collections.emptyList();
        }
        List<TraceRunnable> copy = new ArrayList<>();
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        // One fork serves the whole batch, so every wrapper in the list shares the same parent,
        // and a single flush in finally closes the submit-side span.
        Span forked = current.fork();
        try {
            for (Runnable task : tasks) {
                copy.add(get(task, forked));
            }
        } finally {
            current.status("0");
            Polaris.flush(current);
        }

        return copy;
    }


    /**
     * Uses the caller's fork and opens no span here.
     */
    public static List<TraceRunnable> gets(Collection<? extends Runnable> tasks, Span forked) {
        if (null == tasks) {
            return Collections.emptyList();
        }
        List<TraceRunnable> copy = new ArrayList<>();

        for (Runnable task : tasks) {
            copy.add(get(task, forked));
        }
        return copy;
    }


    /**
     * constructor
     *
     * @param runnable
     * @param transaction
     */
    public TraceRunnable(Runnable runnable, Span transaction) {
        forkableTransaction = transaction;
        m_runnable = runnable;
    }

    public Runnable getRunnable() {
        return m_runnable;
    }

    @Override
    public void run() {
        Span childThread = Polaris.forkWithParent(s_type, s_name, forkableTransaction);
        try {
            // Set first so a normal return reports "0". The catch replaces it with "ERROR" after
            // logging, rethrows, and the child is flushed either way.
            childThread.status("0");
            m_runnable.run();
        } catch (Throwable throwable) {
            childThread.withLog(throwable);
            childThread.status("ERROR");
            throw throwable;
        } finally {
            Polaris.flush(childThread);
        }
    }
}
