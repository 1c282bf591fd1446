/*
 * Deprecated okhttp3 listener that records nothing: createTrace returns the no-op span, and every
 * other hook returns null. Unlike the other listeners beside it, it carries no @Plugin annotation.
 * Only the config field is stored, through setConfig, and read back through getConfig.
 */
package com.dortemex.polaris.plugin.rpc.advice.consumer;

import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.advice.rpc.ConsumerAdviceListener;

import java.util.List;
import java.util.Map;

/**
 * `okhttp3`的RPC消费端拦截扩展
 */
@Deprecated
public class OkHttpAdviceListener extends ConsumerAdviceListener {

    @Override
    protected String getRequestMethodInfo(final Object target, final Object[] args) {
        // Returns null rather than a "[METHOD]:uri" string, because no request is read from args.
        return null;
    }

    public final static Logger logger = Logger.getLogger(OkHttpAdviceListener.class);
    /**
     * Set by setConfig and returned by getConfig; null until set.
     */
    private PluginConfig pluginConfig;

    @Override
    public PluginConfig getConfig() {
        return pluginConfig;
    }

    @Override
    public void setConfig(PluginConfig config) {
        this.pluginConfig = config;
    }

    @Override
    protected Span createTrace(final Object target, final Object[] args) {
        // Always returns the shared no-op instance, so no span is started for the call.
        return NoopSpan.getInstance();
    }

    @Override
    protected Point buildParams(final Object target, final Object[] args) {
        return null;
    }

    @Override
    protected Point buildReturnObject(final Object target, final Object[] args, Object returnObject) {
        return null;
    }

    @Override
    public List<Point> buildBeforePoints(final Object target, final Object[] args) {
        return null;
    }

    @Override
    public List<Point> buildAfterPoints(final Object target, final Object[] args, Object returnObject) {
        return null;
    }

    @Override
    public List<Point> buildThrownPoints(final Object target, final Object[] args, final Throwable throwable) {
        return null;
    }

    @Override
    public Map<String, Object> extractCarryItemMap(Object target, Object[] args) {
        return null;
    }

}
