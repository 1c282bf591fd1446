/*
 * Turns spans and points into single log lines of space-separated key=value fields and hands them
 * to the Polaris Logger. DefaultTracer calls it when a span is flushed or when a point or error is
 * logged. Span lines and point lines share the id fields that appendIds writes, so a point line
 * can be matched to the span whose messageId it carries. Only DefaultSpan instances and non-null
 * points are written, and the boolean result says whether a line was logged.
 */
package com.dortemex.polaris.reporter;

import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.context.SpanContext;
import com.dortemex.polaris.logging.Logger;

/**
 * Writes each span and point as one line through the Polaris {@link Logger}, under the categories
 * "Polaris.Span" and "Polaris.Point".
 */
public class DefaultReporter implements Reporter {

    /**
     * RecordingAppender splits the captured lines into span lines and point lines by these two
     * categories.
     */
    public static final String SPAN_CATEGORY = "Polaris.Span";
    public static final String POINT_CATEGORY = "Polaris.Point";

    private static final Logger logger = Logger.getLogger(DefaultReporter.class);

    /**
     * E.g. "name=OrderService.query type=Call status=0 messageId=... parentId=... rootId=...
     * requestId=... timestamp=... duration=3ms async=false complete=true data={} tags={}
     * points=[...] logs=[...]".
     */
    @Override
    public boolean reportSpan(Span span) {
        // Any other Span implementation gets no line and false, because the fields below are read
        // through DefaultSpan getters.
        if (!(span instanceof DefaultSpan)) {
            return false;
        }
        DefaultSpan defaultSpan = (DefaultSpan) span;
        DefaultSpanContext context = defaultSpan.getSpanContext();
        StringBuilder sb = new StringBuilder(256);
        sb.append("name=").append(defaultSpan.getSpanName());
        sb.append(" type=").append(defaultSpan.getType());
        sb.append(" status=").append(defaultSpan.getStatus());
        appendIds(sb, context);
        sb.append(" timestamp=").append(defaultSpan.getTimestamp());
        sb.append(" duration=").append(defaultSpan.getDuration()).append("ms");
        sb.append(" async=").append(defaultSpan.isAsync());
        sb.append(" complete=").append(defaultSpan.isComplete());
        sb.append(" data=").append(defaultSpan.getData());
        sb.append(" tags=").append(defaultSpan.getTags());
        sb.append(" points=").append(defaultSpan.getPoints());
        // The logs come from the span's context, not from the span, and they end the line.
        sb.append(" logs=").append(context.getLogs());
        logger.info(SPAN_CATEGORY, sb.toString());
        return true;
    }

    /**
     * E.g. "point={type=Error, name=..., status=ERROR, data=...} messageId=... parentId=...".
     */
    @Override
    public boolean reportPoint(SpanContext context, Point point) {
        if (point == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder(128);
        sb.append("point=").append(point);
        appendIds(sb, context);
        logger.info(POINT_CATEGORY, sb.toString());
        return true;
    }

    private static void appendIds(StringBuilder sb, SpanContext context) {
        sb.append(" messageId=").append(context.getMessageId());
        sb.append(" parentId=").append(context.getParentMessageId());
        sb.append(" rootId=").append(context.getRootMessageId());
        // Only a DefaultSpanContext has a request id, so for any other context the requestId key
        // is left out of the line entirely.
        if (context instanceof DefaultSpanContext) {
            sb.append(" requestId=").append(((DefaultSpanContext) context).getRequestId());
        }
    }
}
