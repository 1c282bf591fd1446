/*
 * Collects the options for one new span through chained setters. Then, in start, it resolves the
 * span's parent, makes its ids, builds a DefaultSpan and activates it on DefaultTracer's scope
 * manager. A parent context that is a DefaultSpanContext yields a child with a fresh message id.
 * Any other context, including the active span's context when it isn't one, starts a new trace.
 * Options left unset keep the sentinel values of their fields, and start skips those.
 */
package com.dortemex.polaris.trace;

import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisConstants;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.context.SpanContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a {@link DefaultSpan} under the given parent, else under the thread's active span, else
 * as the root of a new trace, and makes it the active span.
 */
public class DefaultSpanBuilder implements Span.Builder {

    private final DefaultTracer tracer;
    private final String spanName;
    private SpanContext parent;
    private String type;
    /**
     * Zero means unset: only a positive timestamp reaches the span.
     */
    private long startTimestamp;
    /**
     * Minus one means unset; zero is a real duration, because start applies any value of zero or
     * more.
     */
    private long duration = -1;
    private boolean fork;
    private boolean autoClose = true;

    DefaultSpanBuilder(DefaultTracer tracer, String spanName) {
        this.tracer = tracer;
        this.spanName = spanName;
    }

    @Override
    public Span.Builder asChildOf(Span parent) {
        // A null span clears the parent, so start falls back to the thread's active span.
        this.parent = parent == null ? null : parent.context();
        return this;
    }

    @Override
    public Span.Builder asChildOf(SpanContext parent) {
        this.parent = parent;
        return this;
    }

    @Override
    public Span.Builder withStartTimestamp(long timestamp) {
        this.startTimestamp = timestamp;
        return this;
    }

    @Override
    public Span.Builder withDuration(long duration) {
        this.duration = duration;
        return this;
    }

    @Override
    public Span.Builder withType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public Span.Builder doFork() {
        this.fork = true;
        return this;
    }

    @Override
    public Span.Builder autoClose(boolean autoClose) {
        this.autoClose = autoClose;
        return this;
    }

    @Override
    public Span start() {
        SpanContext parentContext = parent != null ? parent : tracer.activeSpan().context();
        DefaultSpanContext context;
        if (parentContext instanceof DefaultSpanContext) {
            context = (DefaultSpanContext) parentContext.addChild(tracer.createMessageId());
        } else {
            // Reuses the id that getCurrentMessageId handed this thread while no span was active,
            // so that earlier answer becomes the root's messageId. The id is consumed only once.
            String messageId = tracer.takeRootMessageId();
            Map<String, Object> ids = new HashMap<>();
            ids.put(PolarisConstants.CAT_HTTP_HEADER_ROOT_MESSAGE_ID, messageId);
            // A root carries one id under both keys, so its children see it as both parent and
            // root.
            ids.put(PolarisConstants.CAT_HTTP_HEADER_CHILD_MESSAGE_ID, messageId);
            context = new DefaultSpanContext(ids);
        }
        DefaultSpan span = new DefaultSpan(context);
        span.setSpanName(spanName);
        span.setType(type);
        span.setAsync(fork);
        if (startTimestamp > 0) {
            span.withStartTimestamp(startTimestamp);
        }
        if (duration >= 0) {
            span.withDuration(duration);
        }
        tracer.getScopeManager().activate(span, autoClose);
        return span;
    }

    @Override
    public boolean isSampled() {
        return true;
    }
}
