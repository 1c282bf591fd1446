package com.dortemex.polaris.context;

import com.dortemex.polaris.api.Span;

/**
 * Implemented by objects the agent instruments, so that a span can travel with them.
 */
public interface SpanContextHelper {

    Span getSpan();

    void setSpan(Span span);
}
