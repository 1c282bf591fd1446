package com.dortemex.polaris.plugin.advice.rpc;

/**
 * Base of the listeners that serve a call: createTrace continues the caller's trace from
 * extractCarryItemMap.
 */
public abstract class ProviderAdviceListener extends RpcAdviceListener {
}
