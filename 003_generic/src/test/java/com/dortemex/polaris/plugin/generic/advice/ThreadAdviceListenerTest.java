/*
 * Drives ThreadAdviceListener by hand the way the agent would, around a task's constructor and
 * then its run method. It checks that a task built while a span is active carries an async fork of
 * that span. It also checks that running the task on another thread reports a span in the same
 * trace. Each before call is paired with its afterReturning. The constructor pair must run first,
 * so the task holds a span before run is intercepted.
 */
package com.dortemex.polaris.plugin.generic.advice;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThreadAdviceListenerTest {

    /**
     * Installed as each test instance is built, so every span flushed during the test can be
     * looked up by name afterwards.
     */
    private final RecordingAppender reported = RecordingAppender.install();

    /**
     * A task as the agent leaves it: it implements SpanContextHelper.
     */
    static class MailTask extends HostCall.Helped implements Runnable {

        @Override
        public void run() {
        }
    }

    /**
     * "<init>" stands for the constructor join point and "run" for the task body; both use
     * MailTask's binary name as the class.
     */
    private static Map<String, Object> methodInfo(String method) {
        return HostCall.methodInfo(MailTask.class.getName(), method);
    }

    @Test
    void aTaskBuiltUnderASpanKeepsAForkAndItsRunOnAnotherThreadIsReportedInThatTrace() throws Exception {
        ThreadAdviceListener listener = new ThreadAdviceListener();
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        Object[] none = {};
        Span root = Polaris.start("sendConfirmation", "URL");

        MailTask task = new MailTask();
        // The constructor is intercepted on the test thread while root is active; the fork it
        // leaves on the task shares root's message id, and root stays the active span.
        listener.before(methodInfo("<init>"), task, none);
        listener.afterReturning(task, none, null);
        assertTrue(task.getSpan().isAsync());
        assertEquals(root.context().getMessageId(), task.getSpan().context().getMessageId());
        assertSame(root, Polaris.activeSpan());

        AtomicReference<Span> activeAfterRun = new AtomicReference<>();
        // No span is active on this fresh thread beforehand; the active span is captured after the
        // run pair so the test can check it is a no-op span again.
        Thread worker = new Thread(() -> {
            listener.before(methodInfo("run"), task, none);
            task.run();
            listener.afterReturning(task, none, null);
            activeAfterRun.set(Polaris.activeSpan());
        });
        worker.start();
        worker.join();
        // Flushing root sends the trace to the recorder, including the async run span, which is
        // named after the nested class and method.
        Polaris.flush(root);

        String run = reported.span("ThreadAdviceListenerTest$MailTask.run");
        assertEquals("Async", field(run, "type"));
        assertEquals("true", field(run, "async"));
        assertEquals("true", field(run, "complete"));
        // Both parentId and rootId equal root's message id because root is the top of this trace.
        assertEquals(root.context().getMessageId(), field(run, "parentId"));
        assertEquals(root.context().getMessageId(), field(run, "rootId"));
        assertInstanceOf(NoopSpan.class, activeAfterRun.get());
    }
}
