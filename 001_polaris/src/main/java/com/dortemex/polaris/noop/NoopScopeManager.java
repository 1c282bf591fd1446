/*
 * Singleton ScopeManager that tracks nothing: activate ignores both the span and the
 * finish-on-close flag and, like active, returns the shared NoopScope, so the given span is never
 * made current or finished here.
 */
package com.dortemex.polaris.noop;

import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.context.Scope;
import com.dortemex.polaris.context.ScopeManager;

import java.io.IOException;

public class NoopScopeManager implements ScopeManager {
    public static ScopeManager getInstance() {
        return INSTANCE;
    }

    private static final ScopeManager INSTANCE = new NoopScopeManager();

    private NoopScopeManager() { }

    @Override
    public Scope activate(Span span, boolean finishSpanOnClose) {
        return NoopScope.getInstance();
    }

    @Override
    public Scope active() {
        return NoopScope.getInstance();
    }

    @Override
    public void close() throws IOException {
        // NO OP
    }
}
