/*
 * Subclasses supply how the span is created and which points describe the call, its arguments,
 * result and failure; this class fixes when each is applied. Each step runs inside a catch of
 * Throwable that only logs, so an error in a listener is logged rather than thrown into the
 * intercepted method. afterReturning gives back the method's own result on every path.
 */
package com.dortemex.polaris.plugin.advice.rpc;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.advice.AdviceListener;

import java.util.List;
import java.util.Map;

/**
 * The flow both RPC sides share: before starts the span with createTrace and adds the before
 * points; afterReturning or afterThrowing finds it again as the active span, adds the outcome,
 * gives it its status and flushes it. Null lists and points are skipped.
 */
public abstract class RpcAdviceListener implements AdviceListener {

    /**
     * One logger serves all subclasses; each message carries the subclass's simple name.
     */
    private static final Logger logger = Logger.getLogger(RpcAdviceListener.class);

    @Override
    public boolean isWarpArguments() {
        return false;
    }

    @Override
    public boolean isWarpResult() {
        return false;
    }

    @Override
    public void before(Map<String, Object> methodInfo, Object target, Object[] args) {
        try {
            Span span = createTrace(target, args);
            // A no-op span means the call is not traced, so no points are built for it.
            if (span == null || span instanceof NoopSpan) {
                return;
            }
            span.withPoints(buildBeforePoints(target, args));
            PluginConfig config = getConfig();
            if (config != null && config.isProfileArgs()) {
                span.withPoint(buildParams(target, args));
            }
        } catch (Throwable e) {
            logger.error(getClass().getSimpleName() + ".before Error : ", e);
        }
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {
        // Read before the try so that the finally block can flush it.
        Span span = Polaris.activeSpan();
        try {
            if (span == null || span instanceof NoopSpan) {
                return returnObject;
            }
            // Status "0" is set first, so it stays even if building the points below throws.
            span.status("0");
            span.withPoints(buildAfterPoints(target, args, returnObject));
            PluginConfig config = getConfig();
            if (config != null && config.isProfileResult()) {
                span.withPoint(buildReturnObject(target, args, returnObject));
            }
        } catch (Throwable e) {
            logger.error(getClass().getSimpleName() + ".afterReturning Error : ", e);
        } finally {
            // Runs on every path, including the early return for a null or no-op span, so flush is
            // called with those too.
            Polaris.flush(span);
        }
        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {
        Span span = Polaris.activeSpan();
        try {
            if (span == null || span instanceof NoopSpan) {
                return;
            }
            PluginConfig config = getConfig();
            // The throwable is logged to the span only when error profiling is on and a throwable
            // was given.
            if (config != null && config.isProfileError() && throwable != null) {
                span.withLog(throwable);
            }
            span.withPoints(buildThrownPoints(target, args, throwable));
            // Set last, so if building the thrown points fails, the span is flushed without a
            // status from this method.
            span.status("ERROR");
        } catch (Throwable e) {
            logger.error(getClass().getSimpleName() + ".afterThrowing Error: ", e);
        } finally {
            Polaris.flush(span);
        }
    }

    /**
     * Starts the span of the call, or gives the no-op span when the call is not traced.
     */
    protected abstract Span createTrace(Object target, Object[] args);

    protected abstract Point buildParams(Object target, Object[] args);

    protected abstract Point buildReturnObject(Object target, Object[] args, Object returnObject);

    public abstract List<Point> buildBeforePoints(Object target, Object[] args);

    public abstract List<Point> buildAfterPoints(Object target, Object[] args, Object returnObject);

    public abstract List<Point> buildThrownPoints(Object target, Object[] args, Throwable throwable);

    /**
     * The trace ids and tags the call carries in.
     */
    public abstract Map<String, Object> extractCarryItemMap(Object target, Object[] args);
}
