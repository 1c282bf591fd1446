/*
 * Singleton Reporter that drops every span and point it is given; both report methods return
 * false, telling callers that nothing was reported, and the private constructor keeps INSTANCE the
 * only instance.
 */
package com.dortemex.polaris.noop;

import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.context.SpanContext;
import com.dortemex.polaris.reporter.Reporter;

public class NoopReporter implements Reporter {
    public static Reporter getInstance() {
        return INSTANCE;
    }

    private final static Reporter INSTANCE = new NoopReporter();

    private NoopReporter() {

    }

    @Override
    public boolean reportSpan(Span span) {
        return false;
    }

    @Override
    public boolean reportPoint(SpanContext context, Point point) {
        return false;
    }
}
