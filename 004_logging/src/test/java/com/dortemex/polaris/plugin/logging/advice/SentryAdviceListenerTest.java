/*
 * Feeds SentryAdviceListener calls shaped like logback's Logger.filterAndLog_0_Or3Plus and checks
 * what reaches the recorder. An ERROR carrying a throwable goes into the active span's logs, or
 * becomes a standalone Error point when no span is active. A WARN or an ERROR without a throwable
 * records nothing. The sample rate is read when setConfig runs, so the rate test sets its property
 * first, and an AfterEach clears it for later tests.
 */
package com.dortemex.polaris.plugin.logging.advice;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.testing.RecordingAppender;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SentryAdviceListenerTest {

    private final RecordingAppender reported = RecordingAppender.install();
    private final SentryAdviceListener listener = new SentryAdviceListener();
    /**
     * A logger from its own LoggerContext, used only as the intercepted target object.
     */
    private final Logger orders = new LoggerContext().getLogger("orders");

    /**
     * The host around logback's Logger.filterAndLog_0_Or3Plus(fqcn, marker, level, msg, params, t).
     */
    private void log(Level level, String message, Throwable t) {
        // Only the class and method keys are filled; args follow the logback method's order: fqcn,
        // marker, level, message, params, throwable.
        Map<String, Object> methodInfo = new HashMap<>();
        methodInfo.put("polaris.join.point.class", ch.qos.logback.classic.Logger.class.getName());
        methodInfo.put("polaris.join.point.method", "filterAndLog_0_Or3Plus");
        Object[] args = {ch.qos.logback.classic.Logger.FQCN, null, level, message, null, t};
        listener.before(methodInfo, orders, args);
        listener.afterReturning(orders, args, null);
    }

    /**
     * Clears the rate property so the value set by the rate test cannot leak into other tests in
     * the same JVM.
     */
    @AfterEach
    void defaultRate() {
        System.clearProperty(SentryAdviceListener.POLARIS_PROFILER_SLF4J_SAMPLE_RATE);
    }

    @Test
    void anErrorWithAThrowableGoesOnTheActiveSpanOrIsReportedAloneAndNothingElseIsRecorded() {
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        Span span = Polaris.start("PlaceOrder", "URL");
        // Under the span: this ERROR with a cause lands in the span's logs, while the WARN and the
        // cause-less ERROR that follow leave nothing.
        log(Level.ERROR, "payment failed", new IllegalStateException("card expired"));
        log(Level.WARN, "payment slow", new IllegalStateException("timeout"));
        log(Level.ERROR, "payment failed without a cause", null);
        Polaris.flush(span);
        // Logged after the flush, when no span is active, so this error is reported as its own
        // Error point.
        log(Level.ERROR, "refund failed", new IllegalArgumentException("no payment"));

        String line = reported.span("PlaceOrder");
        assertTrue(line.endsWith(" logs=[java.lang.IllegalStateException: card expired]"), line);
        // Exactly one point exists, because only the refund failure ran without an active span.
        assertEquals(1, reported.points().size(), reported.points().toString());
        assertTrue(reported.points().get(0).startsWith("point={type=Error, name=java.lang.IllegalArgumentException, "
                + "status=ERROR, data=: java.lang.IllegalArgumentException: no payment} messageId="), reported.points().get(0));
    }

    @Test
    void theConfiguredRateHolds() throws Exception {
        // one error a second: the call that sets the limiter up and the first permit pass, the
        // rest of the second does not; at the default ten a second each of these calls would pass
        System.setProperty(SentryAdviceListener.POLARIS_PROFILER_SLF4J_SAMPLE_RATE, "1");
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        // Four calls 150 ms apart take about 600 ms, all inside one second; at a rate of one, the
        // first two pass and the last two are dropped.
        for (int i = 0; i < 4; i++) {
            log(Level.ERROR, "payment failed", new IllegalStateException("card expired " + i));
            Thread.sleep(150);
        }
        assertEquals(2, reported.points().size(), reported.points().toString());
    }
}
