/*
 * Singleton SpanContext with no identity or tags: the message-id getters return an empty string,
 * tags returns a new empty map each call, extract returns an immutable empty map, and addChild and
 * every init method return this same context. Close, withLog, status, setComplete and
 * bindMessageId do nothing.
 */
package com.dortemex.polaris.noop;

import com.dortemex.polaris.context.SpanContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NoopSpanContext implements SpanContext {
    private static final NoopSpanContext INSTANCE = new NoopSpanContext();

    private NoopSpanContext() { }

    public static NoopSpanContext getInstance() {
        return INSTANCE;
    }

    @Override
    public Map<String, Object> tags() {
        // A fresh HashMap per call, so entries a caller adds change neither this context nor later
        // results.
        return new HashMap<>();
    }

    @Override
    public String getMessageId() {
        return "";
    }

    @Override
    public String getParentMessageId() {
        return "";
    }

    @Override
    public String getRootMessageId() {
        return "";
    }

    @Override
    public void close() {
        // DO NOTHING
    }

    @Override
    public SpanContext addChild(Object key) {
        // The child is this context itself, so parent and child are one object.
        return this;
    }

    @Override
    public void withLog(String message, Throwable t) {
        // DO NOTHING
    }

    @Override
    public void status(String status) {
        // DO NOTHING
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public void setComplete(boolean complete) {
        // DO NOTHING
    }

    @Override
    public Map<String, Object> extract() {
        // Collections.EMPTY_MAP is immutable, so adding to the extracted tags throws
        // UnsupportedOperationException.
        return Collections.EMPTY_MAP;
    }

    @Override
    public SpanContext initContext(Map<String, Object> context) {
        return this;
    }

    @Override
    public void bindMessageId(String messageId) {
        // DO NOTHING
    }

    @Override
    public Map<String, Object> initRpcConsumerMap(Map<String, Object> attachments) {
        // Hands back the caller's own map unchanged, so no trace keys are added to outgoing RPC
        // attachments.
        return attachments;
    }

    @Override
    public SpanContext initRpcConsumer(Map<String, Object> attachments) {
        return this;
    }

    @Override
    public SpanContext initRpcProvider(Map<String, Object> attachments) {
        return this;
    }

    @Override
    public boolean isSampled() {
        return false;
    }
}
