/*
 * Gives the SQL session listener tests a real MyBatis query to wrap. The constructor creates and
 * fills the table, registers OrderMapper to obtain its MappedStatement, and wraps the connection
 * in a proxy that records prepareStatement calls. It also precomputes the query arguments for id
 * 42. query() passes queryArgs[4] and queryArgs[5] back to the executor, so the advice and the
 * real query share one BoundSql object, and any change to its SQL shows up in prepared.
 */
package com.dortemex.polaris.plugin.data.advice;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.SimpleExecutor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.transaction.jdbc.JdbcTransaction;

/**
 * An in-memory H2 database with one order, the statement MyBatis parses from {@link OrderMapper},
 * and an executor over a connection that records the SQL it is given to prepare. queryArgs are
 * the arguments of the six-argument query, which carries the BoundSql that is run.
 */
final class OrdersDatabase {

    /**
     * With H2's DB_CLOSE_DELAY=-1, the in-memory database lives on until the JVM exits instead of
     * closing with its last connection.
     */
    static final String URL = "jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1";
    /**
     * The statement as MyBatis renders it: #{id} becomes ?, while newlines and indentation are
     * kept. Tests compare the prepared SQL against this string.
     */
    static final String SQL = "select name\n  from orders\n where id = ?";

    /**
     * Holds one entry per prepareStatement call, in call order.
     */
    final List<String> prepared = new ArrayList<>();
    final MappedStatement statement;
    final Executor executor;
    final Object[] queryArgs;

    OrdersDatabase() throws SQLException {
        Connection connection = DriverManager.getConnection(URL);
        connection.createStatement().execute("create table orders (id int primary key, name varchar(40))");
        connection.createStatement().execute("insert into orders values (42, 'widget')");
        Configuration configuration = new Configuration();
        configuration.addMapper(OrderMapper.class);
        statement = configuration.getMappedStatement(OrderMapper.class.getName() + ".selectName");
        // Every method is forwarded to the real connection. Only prepareStatement has its first
        // argument, the SQL string, recorded first.
        Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("prepareStatement")) {
                        prepared.add((String) args[0]);
                    }
                    return method.invoke(connection, args);
                });
        executor = new SimpleExecutor(configuration, new JdbcTransaction(recording));
        // The bound SQL for parameter 42. The cache key below is computed from this same BoundSql.
        BoundSql boundSql = statement.getBoundSql(42);
        // The order follows executor.query's six parameters: statement, parameter, row bounds,
        // result handler, cache key and bound SQL.
        queryArgs = new Object[] {statement, 42, RowBounds.DEFAULT, Executor.NO_RESULT_HANDLER,
                executor.createCacheKey(statement, 42, RowBounds.DEFAULT, boundSql), boundSql};
    }

    List<Object> query() throws SQLException {
        // Reuses the cache key and bound SQL from queryArgs instead of building new ones.
        return executor.query(statement, 42, RowBounds.DEFAULT, Executor.NO_RESULT_HANDLER, (CacheKey) queryArgs[4], (BoundSql) queryArgs[5]);
    }
}
