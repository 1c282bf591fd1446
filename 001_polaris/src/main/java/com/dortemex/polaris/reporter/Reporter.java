package com.dortemex.polaris.reporter;

import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.context.SpanContext;

/**
 * Reporting sink for spans and for event points tied to a span context.
 */
public interface Reporter {

    /**
     * 上报Span
     * @param span
     * @return
     */
    boolean reportSpan(Span span);

    /**
     * 上报事件点
     * @param context
     * @param point
     * @return
     */
    boolean reportPoint(SpanContext context, Point point);
}
