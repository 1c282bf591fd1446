/*
 * Reports an executor's status as string properties under an id and description. When the executor
 * is a ThreadPoolExecutor, pool sizes and queue length are read from it. An optional
 * ThirdStatusExtension adds its own properties for the same executor, and its non-blank id and
 * description take the place of the defaults.
 */
package com.dortemex.polaris.thread.pool.extension;

import com.dortemex.polaris.status.StatusExtension;
import com.dortemex.polaris.status.ThirdStatusExtension;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

public class PolarisTraceExecutorStatusExtension implements StatusExtension {

    /**
     * Static, so the suffix is shared by every instance and each new extension gets the next
     * number.
     */
    private static final AtomicLong COUNTER = new AtomicLong(0L);

    public static final String DESCRIPTION = "PolarisExecutor";

    private Executor executor;

    private ThirdStatusExtension thirdStatusExtension;

    private String id ;

    public PolarisTraceExecutorStatusExtension(Executor executor) {
        this(executor, null);
    }

    public PolarisTraceExecutorStatusExtension(Executor executor, ThirdStatusExtension thirdStatusExtension) {
        this.executor = executor;
        this.thirdStatusExtension = thirdStatusExtension;
        // For example, the first instance gets "PolarisExecutor.0" and the second
        // "PolarisExecutor.1".
        this.id = "PolarisExecutor" + "."+ COUNTER.getAndIncrement();
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> common = getCommonProperties();
        Map<String, String> third = getThirdProperties();
        if (null != third) {
            // Third-party entries are added after the common ones, so on a key clash such as
            // "queue-size" the third-party value wins.
            common.putAll(third);
        }
        return common;
    }

    private Map<String, String> getCommonProperties() {
        Map<String, String> map = new HashMap<>();
        // Any other executor type gives an empty map, leaving only the third-party properties, if
        // there are any.
        if (executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor poolExecutor = (ThreadPoolExecutor) executor;
            int largestPoolSize = poolExecutor.getLargestPoolSize();
            map.put("largest-pool-size", String.valueOf(largestPoolSize));
            int maximumPoolSize = poolExecutor.getMaximumPoolSize();
            map.put("max-pool-size", String.valueOf(maximumPoolSize));
            int corePoolSize = poolExecutor.getCorePoolSize();
            map.put("core-pool-size", String.valueOf(corePoolSize));
            int poolSize = poolExecutor.getPoolSize();
            map.put("current-pool-size", String.valueOf(poolSize));
            // Counts tasks waiting in the queue, not the tasks already running.
            int size = poolExecutor.getQueue().size();
            map.put("queue-size", String.valueOf(size));
        }
        return map;
    }

    private Map<String, String> getThirdProperties() {
        if (null != thirdStatusExtension){
            return thirdStatusExtension.getProperties(executor);
        }
        return null;
    }

    @Override
    public String getDescription() {
        // A null or whitespace-only description from the third extension falls back to
        // DESCRIPTION.
        if (null != thirdStatusExtension && null != thirdStatusExtension.getDescription() && thirdStatusExtension.getDescription().trim().length() > 0){
            return thirdStatusExtension.getDescription();
        }

        return DESCRIPTION;
    }

    @Override
    public String getId() {
        // Same fallback rule as the description: a blank third-party id yields the generated
        // counter-based id.
        if (null != thirdStatusExtension && null != thirdStatusExtension.getId() && thirdStatusExtension.getId().trim().length() > 0){
            return thirdStatusExtension.getId();
        }
        return id;
    }
}
