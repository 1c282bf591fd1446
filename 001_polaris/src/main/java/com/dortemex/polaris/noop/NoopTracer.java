/*
 * Tracer built only from no-op parts: its scope manager, reporter, factory, active span and span
 * builders are the no-op types, and reportSpan, reportPoint, reportError and close do nothing. App
 * and agent ids are fixed strings, the version comes from VERSION, and the message-id and
 * RPC-server-id methods each return a new random UUID.
 */
package com.dortemex.polaris.noop;

import com.dortemex.polaris.VERSION;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.api.Tracer;
import com.dortemex.polaris.context.ScopeManager;
import com.dortemex.polaris.reporter.Reporter;
import com.dortemex.polaris.trace.TracerFactory;

import java.io.IOException;
import java.util.UUID;

public class NoopTracer implements Tracer {
    public static Tracer getInstance() {
        return INSTANCE;
    }

    private static final Tracer INSTANCE = new NoopTracer();

    private NoopTracer() { }

    @Override
    public String getAppId() {
        return "Noop AppId";
    }

    @Override
    public String getAgentId() {
        return "Noop AgentId";
    }

    @Override
    public String getVersion() {
        return VERSION.getVersionNumber();
    }

    @Override
    public String createMessageId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public String getCurrentMessageId() {
        // A new random UUID per call, so two reads in a row never match each other or an id from
        // createMessageId.
        return UUID.randomUUID().toString();
    }

    @Override
    public Span activeSpan() {
        return NoopSpan.getInstance();
    }

    @Override
    public void reportSpan(Span span) {
        //DO NOTHING
    }

    @Override
    public void reportPoint(Point point) {
        // DO NOTHING
    }

    @Override
    public void reportError(String message, Throwable t) {
        // DO NOTHING
    }

    @Override
    public ScopeManager getScopeManager() {
        return NoopScopeManager.getInstance();
    }

    @Override
    public Span.Builder buildSpan(String operationName) {
        // A new builder per call, yet every builder starts the same shared NoopSpan.
        return new NoopSpanBuilder(operationName);
    }

    @Override
    public TracerFactory getObjectFactory() {
        return NoopTracerFactory.getInstance();
    }

    /**
     * The name is ignored; the id is random each time.
     */
    @Override
    public String createRpcServerId(String name) {
        return UUID.randomUUID().toString();
    }

    @Override
    public Reporter getReporter() {
        return NoopReporter.getInstance();
    }

    @Override
    public void close() throws IOException {
        // DO NOTHING
    }
}
