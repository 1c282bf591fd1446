/*
 * Span builder that accepts the usual chained settings but always starts the shared NoopSpan.
 * Parent, remote parent, start time and duration are kept in fields while start ignores them;
 * type, fork and auto-close settings are dropped, and every chaining method returns this same
 * builder.
 */
package com.dortemex.polaris.noop;

import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.api.Span.Builder;
import com.dortemex.polaris.context.SpanContext;

import java.util.HashMap;
import java.util.Map;

public class NoopSpanBuilder implements Span.Builder {
    private final String spanName;
    private Span parent;
    private SpanContext remoteParent;
    private final Map<String, Object> tags = new HashMap<>();
    private long startTimeMicroseconds;
    private long duration;

    /**
     * The name stays on this builder; the span that start returns does not carry it.
     */
    public NoopSpanBuilder(String spanName) {
        this.spanName = spanName;
    }

    @Override
    public Span.Builder asChildOf(Span parent) {
        this.parent = parent;
        return this;
    }

    @Override
    public Span.Builder asChildOf(SpanContext remoteParent) {
        this.remoteParent = remoteParent;
        return this;
    }

    @Override
    public Span.Builder withStartTimestamp(long startTimestamp) {
        this.startTimeMicroseconds = startTimestamp;
        return this;
    }

    @Override
    public Builder withDuration(long duration) {
        this.duration = duration;
        return this;
    }

    @Override
    public Builder withType(String type) {
        return this;
    }

    @Override
    public Builder doFork() {
        return this;
    }

    @Override
    public Builder autoClose(boolean autoClose) {
        return this;
    }

    /**
     * Same shared instance whatever was set, so spans from two different builders are the
     * identical object.
     */
    @Override
    public Span start() {
        return NoopSpan.getInstance();
    }

    /**
     * Reports unsampled, matching the span it starts.
     */
    @Override
    public boolean isSampled() {
        return false;
    }
}
