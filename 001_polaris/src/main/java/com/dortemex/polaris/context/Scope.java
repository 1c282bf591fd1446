package com.dortemex.polaris.context;

import com.dortemex.polaris.api.Span;

import java.io.Closeable;

/**
 * Closeable, so close() may throw IOException; callers must handle it or use try-with-resources.
 */
public interface Scope extends Closeable {
    /**
     * Get the {@link Span} active in this {@link Scope}.
     *
     * @return Span
     */
    Span span();

    /**
     * 返回当前被 {@linkplain this.toRestore} 的 Span
     *
     * @return
     */
    Span getWrapped();

    /**
     * 如果当前 Scope 被 {@link ScopeManager#activate(Span, boolean)}，则
     * 返回之前的 Scope; 否则返回当前 Scope
     *
     * @return
     */
    Scope getToRestore();
}
