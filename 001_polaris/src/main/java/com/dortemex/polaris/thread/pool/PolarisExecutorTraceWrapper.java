/*
 * Non-generic Executor form of PolarisExecutorTraceGenericWrapper with public constructors;
 * getTraceExecutor checks for this class so it does not wrap an executor twice.
 */
package com.dortemex.polaris.thread.pool;

import com.dortemex.polaris.status.ThirdStatusExtension;

import java.util.concurrent.Executor;

public class PolarisExecutorTraceWrapper extends PolarisExecutorTraceGenericWrapper<Executor> {
    public PolarisExecutorTraceWrapper(Executor executor) {
        super(executor);
    }

    public PolarisExecutorTraceWrapper(Executor executor, ThirdStatusExtension<? extends Executor> statusExtension) {
        super(executor, statusExtension);
    }
}
