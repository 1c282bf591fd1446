/*
 * Checks that the trace wrappers carry the active trace onto a pool thread. Each test starts a
 * root span on the test thread and runs work on a one-thread scheduled pool. It then reads the
 * spans the RecordingAppender captured as text lines. A worker span is found by its " type=X "
 * field and must carry the root's message id as rootId and async=true. The last test builds status
 * extensions over a plain ThreadPoolExecutor and checks how values from a third-party adaptor
 * override the ones read from the executor. After each test the pool is stopped and the tracer's
 * scope manager is closed.
 */
package com.dortemex.polaris.thread;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.status.ThirdStatusExtension;
import com.dortemex.polaris.testing.RecordingAppender;
import com.dortemex.polaris.thread.pool.PolarisTraceExecutors;
import com.dortemex.polaris.thread.pool.extension.PolarisTraceExecutorStatusExtension;
import com.dortemex.polaris.thread.pool.extension.ThirdExecutorStatusExtensionAdaptor;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThreadTraceTest {

    /**
     * JUnit makes a new instance for each test method by default, so each test installs its own
     * recorder and gets its own pool.
     */
    private final RecordingAppender reported = RecordingAppender.install();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(1);

    @AfterEach
    void shutdown() throws Exception {
        pool.shutdownNow();
        // The first two tests start a root span on this thread. Closing the scope manager here is
        // the cleanup step for that shared tracer state.
        Polaris.getTracer().getScopeManager().close();
    }

    /**
     * The match has a space on both sides. So "ExecutorService" does not match the line "
     * type=ScheduledExecutorService ", because "type=" there is not preceded by a space.
     */
    private boolean reportedType(String type) {
        return reported.spans().stream().anyMatch(line -> line.contains(" type=" + type + " "));
    }

    /**
     * The worker span of type workerType was reported on a pool thread in the trace of root.
     */
    private void assertWorkerInTrace(Span root, String workerType) {
        // Spans are recorded in report order, so the loop keeps the last line of the wanted type,
        // which comes from the most recent submission.
        String worker = null;
        for (String line : reported.spans()) {
            if (line.contains(" type=" + workerType + " ")) {
                worker = line;
            }
        }
        assertTrue(worker != null, reported.spans().toString());
        // A worker in the root's trace carries the root span's own message id as its rootId.
        // Fields are compared as text.
        assertEquals(root.context().getMessageId(), field(worker, "rootId"), worker);
        assertEquals("true", field(worker, "async"));
    }

    @Test
    void traceRunnableAndTraceCallableCarryTheTrace() throws Exception {
        Span root = Polaris.start("root", "Test");
        // Waiting on the future lets the assertion below see the worker span that was reported on
        // the pool thread.
        pool.submit(TraceRunnable.get(() -> { })).get();
        assertWorkerInTrace(root, "TraceRunnable");
        assertEquals("ok", pool.submit(TraceCallable.get(() -> "ok")).get());
        assertWorkerInTrace(root, "TraceCallable");

        Callable<String> failing = () -> {
            throw new IllegalStateException("down");
        };
        // The pool wraps the callable's exception in an ExecutionException, and the original
        // exception is kept as its cause.
        ExecutionException thrown = assertThrows(ExecutionException.class, () -> pool.submit(TraceCallable.get(failing)).get());
        assertTrue(thrown.getCause() instanceof IllegalStateException);
        // The failing callable was reported after the two earlier workers, so its span is the last
        // line.
        String last = reported.spans().get(reported.spans().size() - 1);
        assertEquals("ERROR", field(last, "status"));
        assertTrue(last.endsWith("logs=[java.lang.IllegalStateException: down]"), last);
        // The root is flushed only after the checks, so it is never the "last" line read above.
        Polaris.flush(root);
    }

    @Test
    void eachExecutorWrapperCarriesTheTrace() throws Exception {
        Span root = Polaris.start("root", "Test");
        // execute returns nothing to wait on. The plain submit on the next line goes to the same
        // one-thread pool, and waiting on it guarantees the wrapped task has already run.
        PolarisTraceExecutors.getTraceExecutor(pool).execute(() -> { });
        pool.submit(() -> { }).get();
        assertWorkerInTrace(root, "TraceRunnable");
        // Besides the worker's TraceRunnable span, the executor wrapper reports a span of its own
        // typed ExecutorTrace.
        assertTrue(reportedType("ExecutorTrace"));

        ExecutorService service = PolarisTraceExecutors.getTraceExecutorService(pool);
        // invokeAll returns one future per callable. Here that is a single future holding 1, and
        // its worker is reported as TraceCallable.
        assertEquals(1, service.invokeAll(Collections.singletonList(() -> 1)).get(0).get());
        assertWorkerInTrace(root, "TraceCallable");
        assertTrue(reportedType("ExecutorService"));

        ScheduledExecutorService scheduled = PolarisTraceExecutors.getTraceScheduledExecutorService(pool);
        // The scheduled wrapper reports a ScheduledExecutorService span. get() waits out the 10 ms
        // delay.
        assertEquals("later", scheduled.schedule(() -> "later", 10, TimeUnit.MILLISECONDS).get());
        assertTrue(reportedType("ScheduledExecutorService"));
        Polaris.flush(root);
        // Wrapping a service that is already wrapped returns the same object, so the identity
        // check confirms no second layer is added.
        assertTrue(PolarisTraceExecutors.getTraceExecutorService(service) == service);
    }

    @Test
    void theStatusExtensionReportsThePoolAndPrefersTheThirdPartyOne() {
        // Core 2, max 4, queue capacity 8. Nothing is submitted, so queue-size reports the current
        // length "0", not the capacity.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 4, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
        PolarisTraceExecutorStatusExtension plain = new PolarisTraceExecutorStatusExtension(executor);
        Map<String, String> properties = plain.getProperties();
        assertEquals("2", properties.get("core-pool-size"));
        assertEquals("4", properties.get("max-pool-size"));
        assertEquals("0", properties.get("queue-size"));
        assertTrue(plain.getId().startsWith("PolarisExecutor."));
        assertEquals("PolarisExecutor", plain.getDescription());

        // The adaptor's constructor argument "orders-pool" becomes the extension's id. Its
        // properties map supplies only core-pool-size.
        ThirdStatusExtension<ThreadPoolExecutor> third = new ThirdExecutorStatusExtensionAdaptor<ThreadPoolExecutor>("orders-pool") {
            @Override
            public Map<String, String> getProperties(ThreadPoolExecutor pool) {
                return Collections.singletonMap("core-pool-size", "custom");
            }
        };
        PolarisTraceExecutorStatusExtension extended = new PolarisTraceExecutorStatusExtension(executor, third);
        assertEquals("orders-pool", extended.getId());
        assertEquals("ThirdStatusExtension", extended.getDescription());
        // The adaptor's "custom" replaces the core size "2" read from the executor. Keys it does
        // not return, such as max-pool-size "4", still come from the executor.
        assertEquals("custom", extended.getProperties().get("core-pool-size"));
        assertEquals("4", extended.getProperties().get("max-pool-size"));
        // @AfterEach stops only the shared pool, so the executor created in this test is shut down
        // here.
        executor.shutdown();
    }
}
