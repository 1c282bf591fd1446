/*
 * Runs SqlSessionOperationAdviceListener around a real MyBatis query under an active parent span
 * and checks both sides. The SQL the connection prepared ends with three comment lines carrying
 * the agent id, request id and message id. The span is named by the mapper statement and carries
 * the SQL and the connection URL as points.
 */
package com.dortemex.polaris.plugin.data.advice;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;

import java.util.Collections;
import java.util.List;

import org.apache.ibatis.executor.BaseExecutor;
import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlSessionOperationAdviceListenerTest {

    private final RecordingAppender reported = RecordingAppender.install();

    @Test
    void aMapperQueryIsASpanNamedByTheStatementWithTheTraceCommentAndTheSqlPoints() throws Exception {
        System.setProperty("polaris.agentId", "orders-app");
        SqlSessionOperationAdviceListener listener = new SqlSessionOperationAdviceListener();
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        OrdersDatabase orders = new OrdersDatabase();

        Span parent = Polaris.start("OrderService.find", "Method");
        listener.before(HostCall.methodInfo(BaseExecutor.class.getName(), "query"), orders.executor, orders.queryArgs);
        // The query runs between the two advices, so the prepared SQL reflects whatever the before
        // advice did to the shared BoundSql.
        List<Object> names = orders.query();
        listener.afterReturning(orders.executor, orders.queryArgs, names);
        Polaris.flush(parent);

        String span = reported.span("OrderMapper.selectName");
        assertEquals(Collections.singletonList("widget"), names);
        String executed = orders.prepared.get(0);
        assertTrue(executed.startsWith(OrdersDatabase.SQL), executed);
        // %n is the platform line separator. The request and message ids are taken from the
        // reported span line, so the comment must name this very span.
        assertTrue(executed.endsWith(String.format("-- AppId: \"orders-app\"%n-- RequestId: \"%s\"%n-- MessageId: \"%s\"",
                field(span, "requestId"), field(span, "messageId"))), executed);
        assertEquals("SQL", field(span, "type"));
        assertEquals("0", field(span, "status"));
        assertEquals(parent.context().getMessageId(), field(span, "parentId"));
        // Newlines and runs of spaces are collapsed, so "select name\n  from orders\n where id =
        // ?" becomes "select name from orders where id = ?". The connection point is checked only
        // as far as the H2 URL.
        assertTrue(span.contains("points=[{type=, name=SQL.ExecuteSQL, status=0, data=select name from orders where id = ?}, "
                + "{type=, name=SQL.Connection, status=0, data=jdbc:h2:mem:orders"), span);
    }
}
