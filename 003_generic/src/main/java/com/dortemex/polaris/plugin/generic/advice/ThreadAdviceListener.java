/*
 * Carries a trace across threads through target objects that implement SpanContextHelper. A
 * constructor call, one whose method info contains "<init>", forks the active span and stores the
 * fork on the new object. Later calls on that object fork from the stored span and store the child
 * back, so each call chains from the previous one. The after methods take the span from the
 * target, or the active span for other targets, set status "0" or "ERROR", and flush it.
 */
package com.dortemex.polaris.plugin.generic.advice;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.context.SpanContextHelper;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.generic.config.GenericConstants;
import com.dortemex.polaris.utils.TypeNameUtils;

import java.util.Map;

@Plugin(name = GenericConstants.THREAD_PLUGIN_NAME)
public class ThreadAdviceListener implements AdviceListener {

    public static final Logger logger = Logger.getLogger(ThreadAdviceListener.class);

    /**
     * Only afterThrowing reads it, for the error-profiling switch.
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
    public boolean isWarpArguments() {
        return false;
    }

    @Override
    public boolean isWarpResult() {
        return false;
    }

    @Override
    public void before(Map<String, Object> method, Object target, Object[] args) {
        try {
            Span parentSpan = Polaris.activeSpan();
            Span genericSpan;
            genericSpan = NoopSpan.getInstance();
            String methodInfo = TypeNameUtils.getCurrentMethodInfo(method, target, args);
            // Every span made here is typed "Async".
            String frameworkType = "Async";
            // Without an active real span a constructor has nothing to propagate, so no fork.
            if ((parentSpan == null || parentSpan instanceof NoopSpan) && methodInfo.contains("<init>")) {
                return;
            }
            if (methodInfo.contains("<init>")) {
                // parentSpan is known to be real here because of the return above. A fork that is
                // not a DefaultSpan throws ClassCastException, which is caught and logged.
                DefaultSpan forkSpan = (DefaultSpan) parentSpan.fork();
                forkSpan.setSpanName(methodInfo);
                forkSpan.setType(frameworkType);
                if (target instanceof SpanContextHelper) {
                    SpanContextHelper contextHelper = (SpanContextHelper) target;
                    // Storing the fork on the new object lets its later calls fork from it.
                    contextHelper.setSpan(forkSpan);
                }
            } else {
                // Other calls fork from the span stored on the target and store their own span
                // there for afterReturning; targets without one, or holding a null or no-op span,
                // record nothing.
                if (target instanceof SpanContextHelper) {
                    SpanContextHelper contextHelper = (SpanContextHelper) target;
                    parentSpan = contextHelper.getSpan();
                    if (parentSpan == null || parentSpan instanceof NoopSpan) {
                        return;
                    }
                    // Replacing the stored span means the next call on this target uses this child
                    // as its parent.
                    genericSpan = Polaris.forkWithParent(methodInfo, frameworkType, parentSpan);
                    contextHelper.setSpan(genericSpan);
                }
            }
        } catch (Throwable e) {
            logger.error("ThreadAdviceListener.before Error : ", e);
        }
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {
        Span genericSpan = Polaris.activeSpan();
        if (target instanceof SpanContextHelper) {
            SpanContextHelper contextHelper = (SpanContextHelper) target;
            // For helper targets the stored span wins even when it is null, so the active span is
            // the fallback only for other targets.
            genericSpan = contextHelper.getSpan();
        }
        try {
            if (genericSpan == null || genericSpan instanceof NoopSpan) {
                return returnObject;
            }
            // Assumes a DefaultSpan; any other type throws, is logged, and is still flushed by the
            // finally block.
            DefaultSpan defaultSpan = (DefaultSpan) genericSpan;
            String spanName = defaultSpan.getSpanName();
            if (spanName != null && spanName.contains("<init>")) {
                // A constructor's fork gets setComplete(false) before the flush, while spans of
                // other calls keep their flag.
                defaultSpan.setComplete(false);
            }
            genericSpan.status("0");
        } catch (Throwable e) {
            logger.error("ThreadAdviceListener.afterReturning Error : ", e);
        } finally {
            // The finally block also runs on the early return, so flush may receive null or the
            // no-op span.
            Polaris.flush(genericSpan);
        }

        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {
        // Uses the same lookup order as afterReturning: the target's stored span first, otherwise
        // the active span.
        Span genericSpan = Polaris.activeSpan();
        if (target instanceof SpanContextHelper) {
            SpanContextHelper contextHelper = (SpanContextHelper) target;
            genericSpan = contextHelper.getSpan();
        }
        try {
            if (genericSpan == null || genericSpan instanceof NoopSpan) {
                return;
            }
            if (pluginConfig.isProfileError()) {
                // The throwable is attached only when error profiling is on, while the ERROR
                // status is set either way.
                genericSpan.withLog(throwable);
            }
            genericSpan.status("ERROR");
        } catch (Throwable e) {
            logger.error("ThreadAdviceListener.afterThrowing Error: ", e);
        } finally {
            Polaris.flush(genericSpan);
        }

    }
}
