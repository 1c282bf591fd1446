package com.dortemex.polaris.trace;

import com.dortemex.polaris.VERSION;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.api.Tracer;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.context.DefaultScope;
import com.dortemex.polaris.context.DefaultScopeManager;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.reporter.DefaultReporter;
import com.dortemex.polaris.reporter.Reporter;
import com.dortemex.polaris.utils.EnvironmentUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The recording tracer: spans are {@link DefaultSpan}s, activated per thread and written by the
 * {@link DefaultReporter} when flushed. Message ids follow the CAT form domain-hexip-hour-index.
 */
public class DefaultTracer implements Tracer {

    private static final String UNKNOWN_DOMAIN = "Unknown";

    private final String appId;
    private final String agentId;
    private final String hexIp;
    private final AtomicInteger index = new AtomicInteger();
    private final DefaultScopeManager scopeManager = new DefaultScopeManager();
    private final Reporter reporter = new DefaultReporter();
    /**
     * The id getCurrentMessageId gave this thread while no span was active; the next root span takes it.
     */
    private final ThreadLocal<String> currentMessageId = new ThreadLocal<>();
    private final TracerFactory objectFactory;

    public DefaultTracer(TracerFactory objectFactory) {
        this.objectFactory = objectFactory;
        this.appId = PolarisAgentConfig.INSTANCE.getAppId();
        this.agentId = PolarisAgentConfig.INSTANCE.getAgentId();
        StringBuilder hex = new StringBuilder(8);
        for (String part : EnvironmentUtils.getLocalIp().split("\\.")) {
            hex.append(String.format("%02x", Integer.parseInt(part)));
        }
        this.hexIp = hex.toString();
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getAgentId() {
        return agentId;
    }

    @Override
    public String getVersion() {
        return VERSION.getVersionNumber();
    }

    @Override
    public String createMessageId() {
        return createRpcServerId(appId);
    }

    /**
     * An id of domain, e.g. "order-web-0a000001-492310-7"; a null domain is "Unknown".
     */
    @Override
    public String createRpcServerId(String domain) {
        long hour = System.currentTimeMillis() / 3600000L;
        return (domain == null || domain.length() == 0 ? UNKNOWN_DOMAIN : domain) + "-" + hexIp + "-" + hour + "-"
                + index.getAndIncrement();
    }

    /**
     * The active span's message id; when no span is active, the thread's id for its next root span.
     */
    @Override
    public String getCurrentMessageId() {
        Span span = activeSpan();
        if (!(span instanceof NoopSpan)) {
            return span.context().getMessageId();
        }
        if (currentMessageId.get() == null) {
            currentMessageId.set(createMessageId());
        }
        return currentMessageId.get();
    }

    /**
     * The id a root span takes: the one getCurrentMessageId gave this thread, once, else a new one.
     */
    String takeRootMessageId() {
        String messageId = currentMessageId.get();
        currentMessageId.remove();
        return messageId == null ? createMessageId() : messageId;
    }

    @Override
    public Span activeSpan() {
        DefaultScope scope = scopeManager.active();
        return scope == null ? NoopSpan.getInstance() : scope.span();
    }

    /**
     * Finishes and reports the span and closes its scope, so the span active before it is active
     * again. Null and no-op spans are ignored.
     */
    @Override
    public void reportSpan(Span span) {
        if (span == null || span instanceof NoopSpan) {
            return;
        }
        scopeManager.deactivate(span);
        span.finish();
        reporter.reportSpan(span);
    }

    @Override
    public void reportPoint(Point point) {
        reporter.reportPoint(activeSpan().context(), point);
    }

    /**
     * Reported as an "Error" point of the active span's trace.
     */
    @Override
    public void reportError(String message, Throwable throwable) {
        String name = throwable == null ? "" : throwable.getClass().getName();
        Point point = Point.event().type("Error").name(name).data(message + ": " + throwable).status("ERROR").build();
        reportPoint(point);
    }

    @Override
    public DefaultScopeManager getScopeManager() {
        return scopeManager;
    }

    @Override
    public Span.Builder buildSpan(String name) {
        return new DefaultSpanBuilder(this, name);
    }

    @Override
    public TracerFactory getObjectFactory() {
        return objectFactory;
    }

    @Override
    public Reporter getReporter() {
        return reporter;
    }

    @Override
    public void close() {
        scopeManager.close();
    }
}
