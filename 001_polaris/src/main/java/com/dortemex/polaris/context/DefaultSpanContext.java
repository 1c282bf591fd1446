package com.dortemex.polaris.context;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.config.PolarisConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The trace ids of a span (message, parent, root and request id), the tags that travel with it,
 * and its status, completion and logged errors.
 */
public class DefaultSpanContext implements SpanContext {

    private static final List<String> ID_KEYS = Arrays.asList(PolarisConstants.CAT_HTTP_HEADER_ROOT_MESSAGE_ID,
            PolarisConstants.CAT_HTTP_HEADER_PARENT_MESSAGE_ID, PolarisConstants.CAT_HTTP_HEADER_CHILD_MESSAGE_ID,
            PolarisConstants.POLARIS_REQUEST_ID_HEADER_KEY);

    private final MessageTree messageTree = new MessageTree();

    private String requestId;

    private final Map<String, Object> tags = new HashMap<>();

    private final List<String> logs = new ArrayList<>();

    private String status;

    private boolean complete = true;

    /**
     * Takes the ids of a map as {@link #extract()} gives it; the other non-null entries become
     * tags.
     */
    public DefaultSpanContext(Map<String, Object> carryItems) {
        if (carryItems != null) {
            tags.putAll(carryItems);
            tags.values().removeIf(value -> value == null);
            initRpcProvider(carryItems);
            tags.keySet().removeAll(ID_KEYS);
        }
    }

    public MessageTree getMessageTree() {
        return messageTree;
    }

    /**
     * The request id carried in, else the root message id.
     */
    public String getRequestId() {
        return requestId != null ? requestId : getRootMessageId();
    }

    public String getStatus() {
        return status;
    }

    public List<String> getLogs() {
        return logs;
    }

    /**
     * Takes the other context's ids and tags, so that this one continues its trace.
     */
    public void copyParentTrace(DefaultSpanContext other) {
        if (other == null) {
            return;
        }
        messageTree.setMessageId(other.getMessageId());
        messageTree.setParentMessageId(other.getParentMessageId());
        messageTree.setRootMessageId(other.getRootMessageId());
        requestId = other.requestId;
        tags.putAll(other.tags);
    }

    @Override
    public Map<String, Object> tags() {
        return tags;
    }

    @Override
    public String getMessageId() {
        return messageTree.getMessageId();
    }

    @Override
    public String getParentMessageId() {
        return messageTree.getParentMessageId();
    }

    @Override
    public String getRootMessageId() {
        String root = messageTree.getRootMessageId();
        return root != null ? root : messageTree.getMessageId();
    }

    @Override
    public void close() {
        // NOTHING TO RELEASE
    }

    /**
     * A child context in the same trace; key is the child's message id.
     */
    @Override
    public SpanContext addChild(Object key) {
        DefaultSpanContext child = new DefaultSpanContext(null);
        child.tags.putAll(tags);
        child.requestId = requestId;
        child.messageTree.setRootMessageId(getRootMessageId());
        child.messageTree.setParentMessageId(getMessageId());
        child.messageTree.setMessageId(key == null ? null : String.valueOf(key));
        return child;
    }

    @Override
    public void withLog(String message, Throwable cause) {
        StringBuilder sb = new StringBuilder();
        if (message != null && message.length() > 0) {
            sb.append(message).append(": ");
        }
        logs.add(sb.append(cause).toString());
    }

    @Override
    public void status(String status) {
        this.status = status;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * The tags plus this context's ids, under the keys another process reads them from.
     */
    @Override
    public Map<String, Object> extract() {
        Map<String, Object> map = new HashMap<>(tags);
        putIfNotNull(map, PolarisConstants.CAT_HTTP_HEADER_ROOT_MESSAGE_ID, getRootMessageId());
        putIfNotNull(map, PolarisConstants.CAT_HTTP_HEADER_PARENT_MESSAGE_ID, getParentMessageId());
        putIfNotNull(map, PolarisConstants.CAT_HTTP_HEADER_CHILD_MESSAGE_ID, getMessageId());
        putIfNotNull(map, PolarisConstants.POLARIS_REQUEST_ID_HEADER_KEY, getRequestId());
        return map;
    }

    @Override
    public SpanContext initContext(Map<String, Object> attachments) {
        return initRpcProvider(attachments);
    }

    @Override
    public void bindMessageId(String messageId) {
        messageTree.setMessageId(messageId);
    }

    /**
     * Writes the ids the callee takes: the root stays, this message is the parent, and the child
     * is a new id for the provider app when one is tagged.
     */
    @Override
    public Map<String, Object> initRpcConsumerMap(Map<String, Object> spanRpc) {
        Map<String, Object> map = spanRpc != null ? spanRpc : new HashMap<>();
        Object providerApp = tags.get(PolarisConstants.POLARIS_PROVIDER_APP_HEADER_KEY);
        String childId = providerApp != null ? Polaris.createRpcServerId(String.valueOf(providerApp)) : Polaris.createMessageId();
        putIfNotNull(map, PolarisConstants.CAT_HTTP_HEADER_ROOT_MESSAGE_ID, getRootMessageId());
        putIfNotNull(map, PolarisConstants.CAT_HTTP_HEADER_PARENT_MESSAGE_ID, getMessageId());
        putIfNotNull(map, PolarisConstants.CAT_HTTP_HEADER_CHILD_MESSAGE_ID, childId);
        putIfNotNull(map, PolarisConstants.POLARIS_REQUEST_ID_HEADER_KEY, getRequestId());
        return map;
    }

    @Override
    public SpanContext initRpcConsumer(Map<String, Object> spanRpc) {
        initRpcConsumerMap(spanRpc);
        return this;
    }

    /**
     * Takes the ids a consumer wrote with {@link #initRpcConsumerMap(Map)}; absent ones stay.
     */
    @Override
    public SpanContext initRpcProvider(Map<String, Object> spanRpc) {
        if (spanRpc == null) {
            return this;
        }
        Object root = spanRpc.get(PolarisConstants.CAT_HTTP_HEADER_ROOT_MESSAGE_ID);
        Object parent = spanRpc.get(PolarisConstants.CAT_HTTP_HEADER_PARENT_MESSAGE_ID);
        Object child = spanRpc.get(PolarisConstants.CAT_HTTP_HEADER_CHILD_MESSAGE_ID);
        Object request = spanRpc.get(PolarisConstants.POLARIS_REQUEST_ID_HEADER_KEY);
        if (root != null) {
            messageTree.setRootMessageId(String.valueOf(root));
        }
        if (parent != null) {
            messageTree.setParentMessageId(String.valueOf(parent));
        }
        if (child != null) {
            messageTree.setMessageId(String.valueOf(child));
        }
        if (request != null) {
            requestId = String.valueOf(request);
        }
        return this;
    }

    @Override
    public boolean isSampled() {
        return true;
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
