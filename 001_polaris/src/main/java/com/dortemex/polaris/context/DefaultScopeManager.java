package com.dortemex.polaris.context;

import com.dortemex.polaris.api.Span;

/**
 * A thread-local stack of scopes: the last activated span not yet closed is the active one.
 */
public class DefaultScopeManager implements ScopeManager {

    private final ThreadLocal<DefaultScope> active = new ThreadLocal<>();

    @Override
    public Scope activate(Span span, boolean finishSpanOnClose) {
        DefaultScope scope = new DefaultScope(this, span, finishSpanOnClose, active());
        active.set(scope);
        return scope;
    }

    /**
     * Null when this thread has no open scope.
     */
    @Override
    public DefaultScope active() {
        DefaultScope scope = active.get();
        while (scope != null && scope.isClosed()) {
            scope = scope.getToRestore();
        }
        setActive(scope);
        return scope;
    }

    /**
     * Closes the open scope of span on this thread, if it has one.
     */
    public void deactivate(Span span) {
        for (DefaultScope scope = active(); scope != null; scope = scope.getToRestore()) {
            if (scope.span() == span && !scope.isClosed()) {
                scope.close();
                return;
            }
        }
    }

    void setActive(DefaultScope scope) {
        if (scope == null) {
            active.remove();
        } else {
            active.set(scope);
        }
    }

    /**
     * Drops every scope of this thread.
     */
    @Override
    public void close() {
        active.remove();
    }
}
