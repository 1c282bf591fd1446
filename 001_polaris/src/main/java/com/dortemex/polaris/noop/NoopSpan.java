/*
 * Singleton Span that keeps nothing: every setter, with-method, status, setComplete and finish has
 * an empty body, so timing, tags, points and logs passed to it are dropped. Its context is the
 * shared NoopSpanContext, and it reports itself as not async, not complete and not sampled.
 */
package com.dortemex.polaris.noop;

import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.context.SpanContext;

import java.util.List;
import java.util.Map;

public class NoopSpan implements Span {

    public static Span getInstance() {
        return INSTANCE;
    }

    private static final Span INSTANCE = new NoopSpan();

    private NoopSpan() {
    }

    @Override
    public void setStartTimeMicroseconds(long startTimeMicroseconds) {
        // DO NOTHING
    }

    @Override
    public void setEndTimeMicroseconds(long endTimeMicroseconds) {
        // DO NOTHING
    }

    @Override
    public SpanContext context() {
        return NoopSpanContext.getInstance();
    }

    @Override
    public void withStartTimestamp(long startTimestamp) {
        // DO NOTHING
    }

    @Override
    public void withDuration(long duration) {
        // DO NOTHING
    }

    @Override
    public void withPoint(Point point) {
        // DO NOTHING
    }

    @Override
    public void withRawPoint(Point point) {
        // DO NOTHING
    }

    @Override
    public void withPoints(List<Point> point) {
        // DO NOTHING
    }

    @Override
    public void withData(String key, Object value) {
        // DO NOTHING
    }

    @Override
    public void withTag(String key, Object value) {
        // DO NOTHING
    }

    @Override
    public void withTags(Map<String, ?> tags) {
        // DO NOTHING
    }

    @Override
    public void withLog(String message, Throwable t) {
        // DO NOTHING
    }

    @Override
    public void withLog(Throwable t) {
        // DO NOTHING
    }

    @Override
    public void status(String status) {
        // DO NOTHING
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    /**
     * Returns null rather than a span, so a caller that forks must check the result before use.
     */
    @Override
    public Span fork() {
        return null;
    }

    /**
     * The flag is discarded: after setComplete(true), isComplete still returns false.
     */
    @Override
    public void setComplete(boolean complete) {
        //DO NOTHING
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public void finish() {
        // DO NOTHING
    }

    /**
     * False means this span's data is not to be reported to the server.
     */
    @Override
    public boolean isSampled() {
        return false;
    }
}
