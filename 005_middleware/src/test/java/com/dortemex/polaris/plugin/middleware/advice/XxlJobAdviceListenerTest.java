/*
 * Checks XxlJobAdviceListener around a job handler's execute. A call whose argument is a
 * TriggerParam carrying trace ids becomes an "XXL-JOB.Handler" span that continues the trigger's
 * trace. A CGLIB proxy subclass target, a non-TriggerParam argument, or empty method info record
 * nothing and leave the caller's span active. The ids travel through initRpcConsumerMap's header
 * map into the TriggerParam setters.
 */
package com.dortemex.polaris.plugin.middleware.advice;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.testing.RecordingAppender;
import com.xxl.job.core.biz.model.TriggerParam;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XxlJobAdviceListenerTest {

    private final RecordingAppender reported = RecordingAppender.install();
    private final XxlJobAdviceListener listener = new XxlJobAdviceListener();

    /**
     * Plain handler; its simple class name is the span name looked up after execute.
     */
    static class ReportJobHandler {
        String execute(Object param) {
            return "done";
        }
    }

    /**
     * Named like a Spring CGLIB subclass; executing through it records no span, even with a valid
     * TriggerParam.
     */
    static class ReportJobHandler$$EnhancerBySpringCGLIB$$1 extends ReportJobHandler {
    }

    private void execute(ReportJobHandler handler, Object param) {
        Map<String, Object> methodInfo = new HashMap<>();
        methodInfo.put("polaris.join.point.class", handler.getClass().getName());
        methodInfo.put("polaris.join.point.method", "execute");
        Object[] args = {param};
        listener.before(methodInfo, handler, args);
        // The handler's own execute runs between before and afterReturning, and its return value
        // is passed as the result, as the agent would.
        listener.afterReturning(handler, args, handler.execute(param));
    }

    @Test
    void aHandlerCalledWithATriggerParamTakesItsIdsAndOtherCallsAreSkipped() {
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        Span trigger = Polaris.start("trigger", "XXL-JOB.Admin");
        // The trigger span's extracted context is turned into header entries whose root, parent
        // and message ids are copied into the TriggerParam.
        Map<String, Object> ids = trigger.context().initRpcConsumerMap(trigger.context().extract());
        Polaris.flush(trigger);
        TriggerParam param = new TriggerParam();
        param.setRootMessageId((String) ids.get("x-polaris-cat-root-id"));
        param.setParentMessageId((String) ids.get("x-polaris-cat-parent-id"));
        param.setCurrentMessageId((String) ids.get("x-polaris-cat-message-id"));

        execute(new ReportJobHandler(), param);
        String line = reported.span("ReportJobHandler");
        assertEquals("XXL-JOB.Handler", field(line, "type"));
        assertEquals("0", field(line, "status"));
        // The handler span adopts the header's message id as its own, so its parent is the trigger
        // span and its root is the trigger's root.
        assertEquals(ids.get("x-polaris-cat-message-id"), field(line, "messageId"));
        assertEquals(trigger.context().getMessageId(), field(line, "parentId"));
        assertEquals(trigger.context().getRootMessageId(), field(line, "rootId"));

        // Cleared so the skipped calls below can be shown to add no span.
        reported.clear();
        Span caller = Polaris.start("JobRunner.run", "Method");
        execute(new ReportJobHandler$$EnhancerBySpringCGLIB$$1(), param);
        execute(new ReportJobHandler(), "not a trigger param");
        Object[] skipped = {"not a trigger param"};
        // Empty method info followed by afterThrowing: the failure path also records nothing and
        // leaves the caller active.
        listener.before(new HashMap<>(), new ReportJobHandler(), skipped);
        listener.afterThrowing(new ReportJobHandler(), skipped, new IllegalStateException("job failed"));
        assertSame(caller, Polaris.activeSpan());
        assertTrue(reported.spans().isEmpty(), reported.spans().toString());
        Polaris.flush(caller);
    }
}
