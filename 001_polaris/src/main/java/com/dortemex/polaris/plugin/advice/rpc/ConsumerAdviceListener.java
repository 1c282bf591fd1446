package com.dortemex.polaris.plugin.advice.rpc;

/**
 * Base of the listeners that make a call: createTrace names the span with getRequestMethodInfo
 * and writes the trace ids into the outgoing request.
 */
public abstract class ConsumerAdviceListener extends RpcAdviceListener {

    protected abstract String getRequestMethodInfo(Object target, Object[] args);
}
