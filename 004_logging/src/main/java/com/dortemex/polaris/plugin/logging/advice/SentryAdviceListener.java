/*
 * Reports logged errors as traces: before() accepts only six-argument calls with a logback Level
 * at index 2 and a Throwable at index 5, and acts only on ERROR level. It then asks
 * tryAcquirePermit() and, if allowed, attaches the throwable to the active span or, when there is
 * none or it is a NoopSpan, sends it through Polaris.logError. The rate limiter is built lazily
 * from pluginConfig on the first qualifying event, so setConfig is expected to run before then.
 * Arguments and results pass through unchanged.
 */
package com.dortemex.polaris.plugin.logging.advice;

import ch.qos.logback.classic.Level;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.internal.shaded.com.google.common.util.concurrent.RateLimiter;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.logging.config.LoggingConstants;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 日志插件监听器
 */
@Plugin(name = LoggingConstants.SLF4J_PLUGIN_NAME)
public class SentryAdviceListener implements AdviceListener {

    public static final Logger logger = Logger.getLogger(SentryAdviceListener.class);
    private static final Integer PERMITS_PER_SECOND = 10;
    /**
     * Config key whose value is parsed as an integer permits-per-second when the limiter is built,
     * defaulting to 10.
     */
    public static final String POLARIS_PROFILER_SLF4J_SAMPLE_RATE = "polaris.profiler.slf4j.sample.qps";
    private PluginConfig pluginConfig;
    private int permitsPerSecond;
    /**
     * Null until the first qualifying ERROR event builds it; it stays null after a failed build.
     */
    private RateLimiter rateLimiter;
    private final ReentrantLock instanceLoadLock = new ReentrantLock();

    @Override
    public PluginConfig getConfig() {
        return pluginConfig;
    }

    /**
     * 设置插件配置
     *
     * @param pluginConfig 插件配置
     */
    @Override
    public void setConfig(PluginConfig pluginConfig) {
        this.pluginConfig = pluginConfig;
    }

    @Override
    public boolean isWarpArguments() {
        return false;
    }

    @Override
    public boolean isWarpResult() {
        return false;
    }


    @Override
    public void before(Map<String, Object> invokeContext, Object target, Object[] args) {
        // Every failure is logged here, so no exception escapes into the intercepted logging call.
        try {
            if (args.length == 6 && args[2] instanceof Level && args[5] instanceof Throwable) {
                Level level = (Level) args[2];
                if (Level.ERROR.equals(level)) {
                    Throwable t = (Throwable) args[5];
                    if (t != null && tryAcquirePermit()) {
                        Span parentSpan = Polaris.activeSpan();
                        // A NoopSpan is treated like no span, so the throwable goes to the global
                        // error report instead.
                        if (parentSpan != null && !(parentSpan instanceof NoopSpan)) {
                            parentSpan.withLog(t);
                        } else {
                            Polaris.logError(t);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("SentryAdviceListener.before Error : ", e);
        }
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object result) {
        return result;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {
    }

    private boolean tryAcquirePermit() {

        // The first call builds the limiter and lets its event through without taking a permit.
        if (rateLimiter == null) {
            instanceLoadLock.lock();
            try {
                permitsPerSecond = Integer.valueOf(pluginConfig.getConfigValue(POLARIS_PROFILER_SLF4J_SAMPLE_RATE, PERMITS_PER_SECOND.toString()));
                // For example, a configured 0 or -5 falls back to 10 permits per second.
                if (permitsPerSecond <= 0) {
                    permitsPerSecond = PERMITS_PER_SECOND;
                }
                rateLimiter = RateLimiter.create(permitsPerSecond);
            } catch (Throwable e) {
                logger.error("tryAcquirePermit init.Error, : ", e);
                // A non-numeric value or missing config lands here: the event is allowed and
                // rateLimiter stays null, so the next event retries the build.
                return true;
            } finally {
                instanceLoadLock.unlock();
            }
            return true;
        } else {
            // Returns at once, giving false when this second's permits are used up, so the event
            // is not reported.
            return rateLimiter.tryAcquire();
        }
    }
}
