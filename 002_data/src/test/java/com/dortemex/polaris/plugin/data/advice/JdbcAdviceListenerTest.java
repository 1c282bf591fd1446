/*
 * Runs JdbcAdviceListener's advice by hand around an executeQuery join point, with a null target
 * and an empty argument array, and reads the reported span lines. One test covers a successful
 * call nested under an active span, plus the lookup of the driver's SQL field. The other covers a
 * throwing call with error profiling on.
 */
package com.dortemex.polaris.plugin.data.advice;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;

import java.sql.SQLException;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The target is null: a MySQL PreparedStatement cannot be built without a MySQL server, and the
 * listener names the span from the join point alone.
 */
class JdbcAdviceListenerTest {

    private final RecordingAppender reported = RecordingAppender.install();
    private final JdbcAdviceListener listener = new JdbcAdviceListener();
    /**
     * The span name comes from this join point: the simple class name plus the method name, giving
     * "PreparedStatement.executeQuery".
     */
    private final Map<String, Object> executeQuery = HostCall.methodInfo("com.mysql.jdbc.PreparedStatement", "executeQuery");

    JdbcAdviceListenerTest() {
        listener.setConfig(PolarisAgentConfig.INSTANCE);
    }

    @Test
    void aStatementCallIsASqlSpanUnderTheActiveSpanAndTheDriversSqlFieldIsFound() {
        // The test expects initSqlField to report that the driver's SQL field was found.
        assertTrue(listener.initSqlField());
        Span parent = Polaris.start("OrderDao.find", "Method");
        listener.before(executeQuery, null, new Object[0]);
        listener.afterReturning(null, new Object[0], null);
        // After the statement's span ends, the parent is active again.
        assertSame(parent, Polaris.activeSpan());
        Polaris.flush(parent);

        String sql = reported.span("PreparedStatement.executeQuery");
        assertEquals("SQL.JDBC", field(sql, "type"));
        assertEquals("0", field(sql, "status"));
        assertEquals(parent.context().getMessageId(), field(sql, "parentId"));
    }

    @Test
    void aFailingStatementCallIsAnErrorWithTheExceptionLogged() {
        // Nothing clears this property, so it stays set for later tests in the same JVM.
        System.setProperty("polaris.profiler.error.enable", "true");
        listener.before(executeQuery, null, new Object[0]);
        // The exception passed in is logged on the span and marks it ERROR.
        listener.afterThrowing(null, new Object[0], new SQLException("Table 'orders' doesn't exist"));

        String sql = reported.span("PreparedStatement.executeQuery");
        assertEquals("ERROR", field(sql, "status"));
        assertTrue(sql.endsWith("logs=[java.sql.SQLException: Table 'orders' doesn't exist]"), sql);
        // No parent was started in this test, so once the SQL span ends, the active span is a
        // NoopSpan.
        assertInstanceOf(NoopSpan.class, Polaris.activeSpan());
    }
}
