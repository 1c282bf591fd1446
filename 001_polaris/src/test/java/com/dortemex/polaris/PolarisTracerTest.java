/*
 * Drives the Polaris facade end to end and checks the span and point lines the reporter writes,
 * read back through RecordingAppender and its field parser. The tests cover nesting and
 * reactivation on flush, forking to another thread, errors and points, CAT message ids, the
 * do-not-trace flag, and a hand-off from consumer to provider.
 */
package com.dortemex.polaris;

import com.dortemex.polaris.api.DefaultSpan;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.testing.RecordingAppender;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PolarisTracerTest {

    /**
     * JUnit Jupiter makes a new instance per test method by default, so each test installs a fresh
     * appender and sees only its own lines.
     */
    private final RecordingAppender reported = RecordingAppender.install();

    @Test
    void nestedSpansAreReportedWithTheirIdsAndTheParentIsActiveAgainAfterAFlush() {
        Span root = Polaris.start("PlaceOrder", "URL");
        assertInstanceOf(DefaultSpan.class, root);
        // The root is active, so this span becomes its child and the new active span.
        Span child = Polaris.start("OrderDao.insert", "SQL");
        assertSame(child, Polaris.activeSpan());
        child.withData("sql", "insert");
        child.withTag("db", "orders");
        child.withPoint(Point.trace().type("SQL.Connection").name("jdbc:h2").status("0").build());
        // The expected points text below shows one entry, so the null element doesn't appear in
        // the line.
        child.withPoints(Collections.singletonList(null));
        child.status("0");
        // Flushing deactivates the child's scope, which puts the root back as the active span.
        Polaris.flush(child);
        assertSame(root, Polaris.activeSpan());
        root.withLog(new IllegalStateException("boom"));
        root.status("ERROR");
        Polaris.flush(root);
        assertInstanceOf(NoopSpan.class, Polaris.activeSpan());

        String childLine = reported.span("OrderDao.insert");
        String rootLine = reported.span("PlaceOrder");
        assertEquals("SQL", field(childLine, "type"));
        assertEquals("0", field(childLine, "status"));
        // start gives a new root one id under both the root key and the child key, so the child's
        // parentId and rootId both equal the root's messageId.
        assertEquals(field(rootLine, "messageId"), field(childLine, "parentId"));
        assertEquals(field(rootLine, "messageId"), field(childLine, "rootId"));
        assertEquals(field(rootLine, "requestId"), field(childLine, "requestId"));
        assertNotEquals(field(rootLine, "messageId"), field(childLine, "messageId"));
        assertTrue(childLine.contains(" data={sql=insert} tags={db=orders} points=[{type=SQL.Connection, name=jdbc:h2, status=0}]"), childLine);
        assertEquals("ERROR", field(rootLine, "status"));
        assertTrue(rootLine.endsWith("logs=[java.lang.IllegalStateException: boom]"), rootLine);
    }

    @Test
    void aSpanFlushedUnderTheActiveOneLeavesTheActiveOneInPlace() {
        Span outer = Polaris.start("outer", "Test");
        Span inner = Polaris.start("inner", "Test");
        // Flushing a span that isn't on top leaves the top span active, and both spans still
        // produce lines.
        Polaris.flush(outer);
        assertSame(inner, Polaris.activeSpan());
        Polaris.flush(inner);
        assertInstanceOf(NoopSpan.class, Polaris.activeSpan());
        assertEquals(2, reported.spans().size());
    }

    @Test
    void aForkedSpanContinuesTheTraceOnAnotherThread() throws Exception {
        Span root = Polaris.start("job", "Test");
        Span forked = root.fork();
        AtomicReference<Span> active = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            // The worker thread has no active span, so the forked span passed in is the parent.
            // The assertions expect root's messageId as the task's parentId and rootId.
            Span task = Polaris.forkWithParent("task", "Async", forked);
            active.set(Polaris.activeSpan());
            Polaris.flush(task);
        });
        worker.start();
        // Joining before flushing the root makes sure the worker's line is recorded before the
        // assertions read the appender.
        worker.join();
        Polaris.flush(root);

        assertTrue(forked.isAsync());
        assertEquals("task", ((DefaultSpan) active.get()).getSpanName());
        String task = reported.span("task");
        assertEquals(root.context().getMessageId(), field(task, "parentId"));
        assertEquals(root.context().getMessageId(), field(task, "rootId"));
        assertEquals("true", field(task, "async"));
    }

    @Test
    void errorsAndPointsAreReportedInTheActiveTrace() {
        Span span = Polaris.start("pay", "Test");
        // This is written as an Error point whose data is the message, a colon and the throwable's
        // text, as the expected line shows.
        Polaris.logError("payment declined", new IllegalArgumentException("card"));
        Polaris.logPoint(Point.event().type("Cache.hit").name("user").status("0").build());
        Polaris.flush(span);

        assertEquals(2, reported.points().size());
        String error = reported.points().get(0);
        assertTrue(error.startsWith("point={type=Error, name=java.lang.IllegalArgumentException, status=ERROR, "
                + "data=payment declined: java.lang.IllegalArgumentException: card}"), error);
        // Points take the ids of the span that is active when they are logged.
        assertEquals(span.context().getMessageId(), field(error, "messageId"));
        assertTrue(reported.points().get(1).startsWith("point={type=Cache.hit, name=user, status=0}"));
    }

    @Test
    void messageIdsFollowTheCatForm() {
        String id = Polaris.createMessageId();
        // Here the domain part is Unknown, which DefaultTracer uses for a null or empty appId. It
        // is followed by eight hex digits of the local IPv4 address (two per octet), the hours
        // since the epoch, and a counter.
        assertTrue(id.matches("Unknown-[0-9a-f]{8}-\\d+-\\d+"), id);
        // The counter increases on every call, so two ids made in the same hour still differ.
        assertNotEquals(id, Polaris.createMessageId());
        assertTrue(Polaris.createRpcServerId("payment").matches("payment-[0-9a-f]{8}-\\d+-\\d+"));

        // With no span active, an id is made now and kept for this thread, for takeRootMessageId
        // to hand to the next root span. Once a span is active, getCurrentMessageId returns that
        // span's messageId instead.
        assertFalse(Polaris.getCurrentMessageId().isEmpty());
        Span span = Polaris.start("current", "Test");
        assertEquals(span.context().getMessageId(), Polaris.getCurrentMessageId());
        Polaris.flush(span);
    }

    @Test
    void onlyTheTextZeroOrNoFlagIsTraceable() {
        Map<String, Object> attachments = new HashMap<>();
        assertTrue(Polaris.isTraceable(null));
        assertTrue(Polaris.isTraceable(attachments));
        attachments.put("x-polaris-do-not-trace", "0");
        assertTrue(Polaris.isTraceable(attachments));
        // An Integer zero is not the text "0", so the test expects it to disable tracing.
        attachments.put("x-polaris-do-not-trace", 0);
        assertFalse(Polaris.isTraceable(attachments));
        attachments.put("x-polaris-do-not-trace", "1");
        assertFalse(Polaris.isTraceable(attachments));
    }

    @Test
    void aConsumerMapMakesTheProviderAChildOfTheCaller() {
        Span caller = Polaris.start("caller", "Call");
        caller.context().tags().put("x-polaris-trace-debug", "on");
        // The tag set on the caller's context travels in the map built for the callee.
        Map<String, Object> carried = caller.context().initRpcConsumerMap(caller.context().extract());
        Polaris.flush(caller);

        DefaultSpanContext provider = new DefaultSpanContext(carried);
        Span served = Polaris.startWithParent("served", "Service", provider);
        served.context().initRpcProvider(carried);
        Polaris.flush(served);

        assertEquals(caller.context().getRootMessageId(), served.context().getRootMessageId());
        assertEquals(caller.context().getMessageId(), served.context().getParentMessageId());
        // The served span takes the message id that the consumer map set aside for the callee,
        // rather than making a new one.
        assertEquals(carried.get("x-polaris-cat-message-id"), served.context().getMessageId());
        assertEquals(((DefaultSpanContext) caller.context()).getRequestId(), ((DefaultSpanContext) served.context()).getRequestId());
        assertEquals("on", served.context().extract().get("x-polaris-trace-debug"));
    }
}
