/*
 * With the dolphin flag set before the listener class loads, runs
 * SqlSessionOperationAdviceListener around a real MyBatis query. It checks that the SQL reaches
 * the connection unchanged and that the span is typed Mybatis.Mapper with no points.
 */
package com.dortemex.polaris.plugin.data.advice;

import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.testing.HostCall;
import com.dortemex.polaris.testing.RecordingAppender;

import java.util.Collections;

import org.apache.ibatis.executor.BaseExecutor;
import org.junit.jupiter.api.Test;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The listener reads the Dolphin flag once, when its class is initialised, so the flag is set
 * before any listener exists in this JVM.
 */
class SqlSessionOperationAdviceListenerDolphinTest {

    static {
        System.setProperty("polaris.dolphin.flag", "true");
    }

    private final RecordingAppender reported = RecordingAppender.install();

    @Test
    void withDolphinTheSpanIsAMapperSpanAndTheSqlIsLeftAlone() throws Exception {
        SqlSessionOperationAdviceListener listener = new SqlSessionOperationAdviceListener();
        listener.setConfig(PolarisAgentConfig.INSTANCE);
        OrdersDatabase orders = new OrdersDatabase();

        // The target is the MyBatis executor, and the arguments are the same six values the real
        // query uses.
        listener.before(HostCall.methodInfo(BaseExecutor.class.getName(), "query"), orders.executor, orders.queryArgs);
        // orders.query() is evaluated before afterReturning is called, so the query runs between
        // the two advices.
        listener.afterReturning(orders.executor, orders.queryArgs, orders.query());

        // prepared holds exactly the plain statement, with no trace comment appended.
        assertEquals(Collections.singletonList(OrdersDatabase.SQL), orders.prepared);
        String span = reported.span("OrderMapper.selectName");
        assertEquals("Mybatis.Mapper", field(span, "type"));
        // With the flag set, no SQL points are added to the span.
        assertTrue(span.contains(" points=[] "), span);
    }
}
