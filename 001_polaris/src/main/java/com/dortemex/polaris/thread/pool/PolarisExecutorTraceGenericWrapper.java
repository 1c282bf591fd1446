/*
 * Wraps a plain Executor so each command passed to execute runs inside TraceRunnable with a child
 * of the caller's current span, and registers a status extension for the wrapped executor when
 * constructed. The caller's span covers only the hand-off: it is forked, the command is passed on,
 * then its status is set and it is flushed even if the executor rejects the command.
 */
package com.dortemex.polaris.thread.pool;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.spi.impl.DefaultStatusExtensionRegisterProvider;
import com.dortemex.polaris.status.PolarisStatusExtensionRegister;
import com.dortemex.polaris.status.ThirdStatusExtension;
import com.dortemex.polaris.thread.TraceRunnable;
import com.dortemex.polaris.thread.TraceUtils;
import com.dortemex.polaris.thread.pool.extension.PolarisTraceExecutorStatusExtension;

import java.util.concurrent.Executor;

public class PolarisExecutorTraceGenericWrapper<T extends Executor> implements Executor {
    private final T m_executor;
    private static final String s_type = "Async";
    private static final String s_name = "ExecutorTrace";
    /**
     * Field initializers run before the constructor body, so register already exists when the
     * constructor registers the extension; create() is called once per wrapper instance.
     */
    private final PolarisStatusExtensionRegister register = DefaultStatusExtensionRegisterProvider.getInstance().create();

    protected PolarisExecutorTraceGenericWrapper(T executor) {
        this(executor, null);
    }

    protected PolarisExecutorTraceGenericWrapper(T executor, ThirdStatusExtension<? extends Executor> statusExtension) {
        m_executor = executor;
        register.register(new PolarisTraceExecutorStatusExtension(executor, statusExtension));
    }

    @Override
    public void execute(Runnable command) {
        Span current = TraceUtils.getCurrentSpan(s_type, s_name);
        Span forked = current.fork();
        try {
            m_executor.execute(TraceRunnable.get(command, forked));
        } finally {
            current.status("0");
            Polaris.flush(current);
        }
    }

    public T get() {
        return m_executor;
    }
}
