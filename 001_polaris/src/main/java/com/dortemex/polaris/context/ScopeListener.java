package com.dortemex.polaris.context;

/**
 * Both callbacks take no arguments, so no Scope or Span is passed to the listener.
 */
public interface ScopeListener {
    /**
     * will be called after Scope has been activated
     */
    void afterScopeActivated();

    /**
     * will be called after Scope has been closed
     */
    void afterScopeClosed();
}
