/*
 * Non-generic ScheduledExecutorService form of the scheduled wrapper with public constructors.
 * getTraceScheduledExecutorService checks for this class before wrapping, so passing one back
 * returns it as is.
 */
package com.dortemex.polaris.thread.pool;

import com.dortemex.polaris.status.ThirdStatusExtension;

import java.util.concurrent.ScheduledExecutorService;

public class PolarisScheduledExecutorServiceTraceWrapper extends PolarisScheduledExecutorServiceTraceGenericWrapper<ScheduledExecutorService> {
    public PolarisScheduledExecutorServiceTraceWrapper(ScheduledExecutorService scheduledExecutorService) {
        super(scheduledExecutorService);
    }

    public PolarisScheduledExecutorServiceTraceWrapper(ScheduledExecutorService scheduledExecutorService, ThirdStatusExtension<? extends ScheduledExecutorService> statusExtension) {
        super(scheduledExecutorService, statusExtension);
    }
}
