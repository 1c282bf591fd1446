/*
 * Traces MyBatis executor calls as spans. `before` opens a span for the mapped statement, as a
 * child of the active span when one exists. When the plugin config asks for it, `before` also
 * attaches the parameter JSON, a one-line SQL point and the connection URL. When a message id
 * exists and `existDolphin` is false, it appends a comment block with trace ids to the executed
 * SQL. `afterReturning` and `afterThrowing` read the span back through `Polaris.activeSpan()`, set
 * its status and flush it, so they depend on the span started in `before` being the active one.
 * `setConfig` must run before any callback, since `pluginConfig` is read without a null check.
 */
package com.dortemex.polaris.plugin.data.advice;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.config.PolarisAgentConfig;
import com.dortemex.polaris.config.PolarisConstants;
import com.dortemex.polaris.context.DefaultSpanContext;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.plugin.config.GlobalConfig;
import com.dortemex.polaris.utils.JsonUtils;
import com.dortemex.polaris.utils.TypeNameUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.transaction.Transaction;

@Plugin(name = "mybatis")
public class SqlSessionOperationAdviceListener implements AdviceListener {

    public static final Logger logger = Logger.getLogger(SqlSessionOperationAdviceListener.class);

    /**
     * A line separator, 100 spaces and another separator; `%100c` pads the single space argument
     * to width 100.
     */
    private static final String WHITESPACE = PolarisConstants.LINE_SEPARATOR +
            String.format("%100c", ' ') + PolarisConstants.LINE_SEPARATOR;
    /**
     * `MessageFormat` pattern whose `{0}`, `{1}` and `{2}` receive the agent id, request id and
     * message id; each value sits after `--`, so the database reads it as a SQL line comment.
     */
    private static final String TRACE_META = WHITESPACE +
            PolarisConstants.LINE_SEPARATOR +
            "-- AppId: \"{0}\"" + PolarisConstants.LINE_SEPARATOR +
            "-- RequestId: \"{1}\"" + PolarisConstants.LINE_SEPARATOR +
            "-- MessageId: \"{2}\"";

    /**
     * Read once at class load; when true, spans use type `Mybatis.Mapper`, and both the SQL
     * rewrite and the SQL and connection points are skipped.
     */
    private static boolean existDolphin = GlobalConfig.existDolphin();

    private PluginConfig pluginConfig;

    public PluginConfig getConfig() {
        return pluginConfig;
    }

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
    public void before(Map<String, Object> methodInfo, Object target, Object[] args) {
        try {
            String type = existDolphin ? "Mybatis.Mapper" : "SQL";
            MappedStatement mappedStatement = (MappedStatement)args[0];
            String statement = TypeNameUtils.getShortMappedStatementId(mappedStatement.getId());
            Span parentSpan = Polaris.activeSpan();
            Span sqlSpan = NoopSpan.getInstance();
            // A `NoopSpan` parent counts as no parent, so a fresh span is started instead.
            if (parentSpan != null && !(parentSpan instanceof NoopSpan)) {
                sqlSpan = Polaris.startWithParent(statement, type, parentSpan);
            }
            else {
                sqlSpan = Polaris.start(statement, type);
            }
            // A no-op span means this call is not traced, so no data is attached and the SQL is
            // not rewritten.
            if (sqlSpan instanceof NoopSpan) {
                return;
            }

            DefaultSpanContext context = (DefaultSpanContext) sqlSpan.context();
            BoundSql boundSql = getBoundSql(args, mappedStatement);
            String originSql = boundSql.getSql();
            // The private `sql` field is set through `MetaObject` on the object `getBoundSql`
            // returned; when `args[5]` holds a `BoundSql`, that is the instance the executor was
            // given.
            if (!existDolphin && context.getMessageId() != null) {
                String agentId = PolarisAgentConfig.INSTANCE.getAgentId();
                String traceInfo = MessageFormat.format(TRACE_META, agentId, context.getRequestId(), context.getMessageId());
                // For `select 1` the result is `select 1`, then the blank-padded lines, then three
                // `--` lines with the quoted ids.
                String enhance_sql = originSql + PolarisConstants.LINE_SEPARATOR + traceInfo;
                MetaObject metaObject = SystemMetaObject.forObject(boundSql);
                metaObject.setValue("sql", enhance_sql);
            }

            // 方法的入参
            if (pluginConfig.isProfileArgs() && args.length > 1 && args[1] != null) {
                // `args[1]` is the statement parameter; a null or empty JSON string adds no data.
                String kvs = JsonUtils.toJson(args[1]);
                if (kvs != null && kvs.length() > 0) {
                    sqlSpan.withData("method.arguments", kvs);
                }
            }

            if (!existDolphin && pluginConfig.isProfileMetaInfo()) {
                // 格式化sql，将回车、换行替换成空格，去掉连续的多个空格
                String sql = originSql.replace('\r', ' ')
                        .replace('\n',' ')
                        .replaceAll(" {2,}", " ");
                // Built from `originSql`, so the trace comment is never included. For example,
                // `"select *\r\n  from t"` becomes four spaces after `*`, then `select * from t`.
                Point fullSQL = Point.trace().data(sql).name("SQL.ExecuteSQL").type("").status("0").build();
                sqlSpan.withPoint(fullSQL);

                // Gets `""` when the connection is closed or metadata fails, so no point is added.
                String connectionStr = getConnectionInfo(target, args);
                if (connectionStr != null && connectionStr.length() > 0) {
                    Point database = Point.trace().data(connectionStr).name("SQL.Connection").type("").status("0").build();
                    sqlSpan.withPoint(database);
                }
            }
        } catch (Throwable throwable) {
            logger.error("SqlSessionOperationInterceptor.before Error : ", throwable);
        }
    }

    /**
     * Reads the executor's `transaction` property reflectively and returns the metadata URL only
     * when both the transaction's connection and the metadata's own connection are open. A
     * `SQLException` yields `""`. Other exceptions, such as a failed cast, reach the catch in
     * `before`.
     */
    private String getConnectionInfo(Object target, Object[] args) {
        String connectionStr ="";

        try {
            Executor executor = (Executor)target;
            MetaObject metaObject = SystemMetaObject.forObject(executor);
            Transaction transaction = (Transaction) metaObject.getValue("transaction");
            Connection connection = transaction.getConnection();
            if (connection != null && !connection.isClosed()) {
                DatabaseMetaData dbmeta = connection.getMetaData();
                Connection realConnection = dbmeta.getConnection();
                if (realConnection != null && !realConnection.isClosed()) {
                    connectionStr = dbmeta.getURL();
                }
            }
        } catch (SQLException e) {
            logger.info("SqlSessionOperationAdviceListener.getConnectionInfo Error : ", e);
        }

        return connectionStr;
    }

    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {
        Span sqlSpan = Polaris.activeSpan();
        try {
            if (sqlSpan == null || sqlSpan instanceof NoopSpan) {
                return returnObject;
            }

            if(pluginConfig.isProfileResult()) {
                Point result = Point.trace().data(JsonUtils.toJson(returnObject)).type("").name("method.result").status("0").build();
                sqlSpan.withPoint(result);
            }

            // 只有在真正执行切面是，span变量不为空，才修改状态
            sqlSpan.status("0");
        } catch (Throwable throwable) {
            logger.error("SqlSessionOperationInterceptor.afterReturning Error : ", throwable);
        } finally {
            // Runs after the early return too, so flush is also called with a null or no-op span.
            Polaris.flush(sqlSpan);
        }

        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {
        Span sqlSpan = Polaris.activeSpan();
        if(sqlSpan == null){
            return;
        }
        try {
            if (pluginConfig.isProfileError()) {
                sqlSpan.withLog(throwable);
            }
            sqlSpan.status("ERROR");
        } catch (Throwable t) {
            logger.error("SqlSessionOperationInterceptor.afterThrowing Error: ", t);
        } finally {
            Polaris.flush(sqlSpan);
        }
    }

    /**
     * The BoundSql the intercepted query carries and runs (its sixth argument), else one built
     * from the statement; the parameter is null when only the statement is passed.
     */
    private BoundSql getBoundSql(Object[] args, MappedStatement mappedStatement) {
        // Matches MyBatis's six-argument `query(ms, parameter, rowBounds, handler, cacheKey,
        // boundSql)`; `update` and the four-argument `query` fall back to the statement.
        if (args.length > 5 && args[5] instanceof BoundSql) {
            return (BoundSql) args[5];
        }
        Object parameter = null;

        if (args.length > 1) {
            parameter = args[1];
        }
        return mappedStatement.getBoundSql(parameter);
    }
}
