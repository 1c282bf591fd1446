/*
 * Non-generic form of PolarisExecutorServiceTraceGenericWrapper fixed to a plain ExecutorService,
 * with public constructors. PolarisTraceExecutors tests for this exact class to avoid wrapping a
 * service twice.
 */
package com.dortemex.polaris.thread.pool;

import com.dortemex.polaris.status.ThirdStatusExtension;

import java.util.concurrent.ExecutorService;

public class PolarisExecutorServiceTraceWrapper extends PolarisExecutorServiceTraceGenericWrapper<ExecutorService> {
    public PolarisExecutorServiceTraceWrapper(ExecutorService executorService) {
        super(executorService);
    }

    public PolarisExecutorServiceTraceWrapper(ExecutorService executorService, ThirdStatusExtension<? extends ExecutorService> statusExtension) {
        super(executorService, statusExtension);
    }
}
