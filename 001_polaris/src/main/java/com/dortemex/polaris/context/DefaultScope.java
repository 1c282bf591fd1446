package com.dortemex.polaris.context;

import com.dortemex.polaris.api.Span;

/**
 * One activation of a span on a thread; closing it makes the scope it replaced active again.
 */
public class DefaultScope implements Scope {

    private final DefaultScopeManager scopeManager;

    private final Span wrapped;

    private final boolean finishSpanOnClose;

    private final DefaultScope toRestore;

    private boolean closed;

    DefaultScope(DefaultScopeManager scopeManager, Span wrapped, boolean finishSpanOnClose, DefaultScope toRestore) {
        this.scopeManager = scopeManager;
        this.wrapped = wrapped;
        this.finishSpanOnClose = finishSpanOnClose;
        this.toRestore = toRestore;
    }

    /**
     * A scope closed below the active one is only marked; the active one's close skips it.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (finishSpanOnClose) {
            wrapped.finish();
        }
        if (scopeManager.active() == this) {
            scopeManager.setActive(toRestore);
        }
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public Span span() {
        return wrapped;
    }

    @Override
    public Span getWrapped() {
        return wrapped;
    }

    @Override
    public DefaultScope getToRestore() {
        return toRestore;
    }
}
