/*
 * Singleton Scope that wraps no real span: span and getWrapped both return the shared NoopSpan,
 * getToRestore returns this same scope, and close does nothing, so closing or restoring it leaves
 * state unchanged.
 */
package com.dortemex.polaris.noop;

import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.context.Scope;

import java.io.IOException;

public class NoopScope implements Scope {
    public static Scope getInstance() {
        return INSTANCE;
    }

    private static final Scope INSTANCE = new NoopScope();

    private NoopScope() { }

    @Override
    public void close() throws IOException {
        // NO OP
    }

    @Override
    public Span span() {
        return NoopSpan.getInstance();
    }

    @Override
    public Span getWrapped() {
        return NoopSpan.getInstance();
    }

    @Override
    public Scope getToRestore() {
        return INSTANCE;
    }
}
