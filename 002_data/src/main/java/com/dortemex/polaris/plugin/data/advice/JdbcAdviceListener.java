/*
 * Times JDBC statement executions as Polaris DB spans. before starts a span named from
 * TypeNameUtils method info, as a child of the active span when that span is real. afterReturning
 * marks it "0" and afterThrowing marks it "ERROR", and both flush it. Reflective helpers read the
 * SQL text and the connection URL of a MySQL PreparedStatement, but only after initSqlField has
 * set init.
 */
package com.dortemex.polaris.plugin.data.advice;

import com.mysql.jdbc.ConnectionImpl;
import com.mysql.jdbc.PreparedStatement;
import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.api.SpanType;
import com.dortemex.polaris.config.PluginConfig;
import com.dortemex.polaris.logging.Logger;
import com.dortemex.polaris.noop.NoopSpan;
import com.dortemex.polaris.plugin.Plugin;
import com.dortemex.polaris.plugin.advice.AdviceListener;
import com.dortemex.polaris.utils.TypeNameUtils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

@Deprecated
@Plugin(name = "jdbc")
public class JdbcAdviceListener implements AdviceListener {

    public static final Logger logger = Logger.getLogger(JdbcAdviceListener.class);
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

    /**
     * init is true only after the originalSql field was found and made accessible; until then both
     * helpers return null.
     */
    private volatile  boolean init = false;
    private volatile  Field originalSql = null;

    /**
     * Looks the field up only while originalSql is still null, and returns init. After a
     * successful lookup, later calls skip the lookup and return true.
     */
    public boolean initSqlField() {
        if (originalSql == null) {
            ReentrantLock instanceLoadLock = new ReentrantLock();
            try {
                instanceLoadLock.lock();
                originalSql = PreparedStatement.class.getDeclaredField("originalSql");
                originalSql.setAccessible(true);
                init = true;
            } catch (Throwable e) {
                init = false;
                logger.error("JdbcAdviceListener.Error, : ", e);
            } finally {
                instanceLoadLock.unlock();
            }
        }

        return init;
    }

    /**
     * Computed once for all spans of this listener from SpanType.DB and "JDBC".
     */
    public static final String TYPE = SpanType.DB.getType("JDBC");


    /**
     * Returns null when init is false, when the target is not a MySQL PreparedStatement, or when
     * reading the field fails.
     */
    private String getRequestSqlInfo(Object target, Object[] args){
        String sql = null;
        if (init && target instanceof PreparedStatement) {
            try {
                sql = (String) originalSql.get(target);
            } catch (IllegalAccessException exp) {
                logger.error("JdbcAdviceListener.before Error : ", exp);
            }
        }
        return sql;
    }

    /**
     * Yields a URL only for a MySQL ConnectionImpl and null otherwise; an SQLException from
     * getConnection reaches the caller.
     */
    private String getConnectionInfo(Object target, Object[] args) throws SQLException {
        String connStr = null;
        if (init && target instanceof PreparedStatement) {
            PreparedStatement ps = (PreparedStatement)target;
            Connection connection = ps.getConnection();
            if(connection instanceof ConnectionImpl){
                ConnectionImpl mysqlconn = (ConnectionImpl)connection;
                connStr = mysqlconn.getURL();
            }
        }
        return connStr;
    }

    @Override
    public void before(Map<String, Object> method, Object target, Object[] args) {
        try {
            Span parentSpan = Polaris.activeSpan();

            String methodInfo = TypeNameUtils.getCurrentMethodInfo(method, target, args);
            // A NoopSpan counts as no parent, so the statement span starts without one.
            if((parentSpan != null) && !(parentSpan instanceof NoopSpan)){
                Polaris.startWithParent(methodInfo, TYPE, parentSpan);
            }
            else{
                Polaris.start(methodInfo, TYPE);
            }

        } catch (Throwable t) {
            logger.error("JdbcAdviceListener.before Error : ", t);
        }
    }


    @Override
    public Object afterReturning(Object target, Object[] args, Object returnObject) {
        // Expected to be the span that before started for this statement.
        Span sqlSpan = Polaris.activeSpan();
        try {
            if (sqlSpan != null && !(sqlSpan instanceof NoopSpan)) {
                sqlSpan.status("0");
            }

        } catch (Exception e) {
            logger.error("JdbcAdviceListener.afterReturning Error : ", e);
        } finally {
            Polaris.flush(sqlSpan);
        }

        return returnObject;
    }

    @Override
    public void afterThrowing(Object target, Object[] args, Throwable throwable) {
        Span sqlSpan = Polaris.activeSpan();
        // Only null is excluded here, so a NoopSpan still gets the log and status calls and is
        // flushed.
        if (sqlSpan != null) {
            try {
                if(pluginConfig.isProfileError()){
                    sqlSpan.withLog(throwable);
                }
                sqlSpan.status("ERROR");
            } catch (Throwable t) {
                logger.error("JdbcAdviceListener.afterThrowing Error: ", t);
            } finally {
                Polaris.flush(sqlSpan);
            }
        }
    }
}
