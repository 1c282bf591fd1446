package com.dortemex.polaris.context;

import java.util.Map;

/**
 * 用于获取 span 相关的其他属性
 */
public interface SpanContext {

    /**
     * 返回 Span 维护的标记
     *
     * @return
     */
    Map<String, Object> tags();

    /**
     * 返回 messgeId
     *
     * @return
     */
    String getMessageId();

    /**
     * 返回 parentMessageId
     *
     * @return
     */
    String getParentMessageId();

    /**
     * 返回 rootMessageId
     *
     * @return
     */
    String getRootMessageId();

    /**
     * Unlike Scope.close(), this declares no IOException, so callers need no checked-exception
     * handling.
     */
    void close();

    /**
     * 为返回的 {@link SpanContext} 创建一个子 Span
     *
     * @param key
     * @return
     */
    SpanContext addChild(Object key);

    /**
     * Records a message and its cause on the context; the no-op context ignores both.
     */
    void withLog(String message, Throwable cause);

    void status(String status);

    /**
     * Completion flag pair; the no-op context always reports false whatever setComplete received,
     * so callers must not rely on the value they set.
     */
    boolean isComplete();

    void setComplete(boolean complete);

    /**
     * 从当前的 {@link SpanContext} 中提取出要传递的全部标签
     *
     * @return
     */
    Map<String, Object> extract();

    /**
     * 根据当前上下文 / 线程初始化 {@link SpanContext}
     *
     * @param attachments 上下文 / 线程
     * @return
     */
    SpanContext initContext(Map<String, Object> attachments);

    /**
     * 绑定
     *
     * @param messageId
     */
    void bindMessageId(final String messageId);

    /**
     * 根据（消费者）上下文初始化（消费者）的 RPC
     *
     * @param spanRpc 上下文
     * @return
     */
    Map<String, Object> initRpcConsumerMap(Map<String, Object> spanRpc);

    /**
     * 根据（消费者）上下文初始化（消费者）的 RPC
     *
     * @param spanRpc 上下文
     * @return
     */
    SpanContext initRpcConsumer(Map<String, Object> spanRpc);


    /**
     * 根据（提供者）上下文初始化（提供者）的 RPC
     *
     * @param spanRpc 上下文
     * @return
     */
    SpanContext initRpcProvider(Map<String, Object> spanRpc);


    /**
     * 是(true)否(false)将链路数据上报到服务端
     *
     * @return
     */
    boolean isSampled();
}
