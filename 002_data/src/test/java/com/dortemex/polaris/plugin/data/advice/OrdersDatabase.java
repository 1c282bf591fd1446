package com.dortemex.polaris.plugin.data.advice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.SimpleExecutor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.transaction.jdbc.JdbcTransaction;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * An in-memory H2 database with one order, a MyBatis mapped statement that reads its name, and an
 * executor over it. The statement's SqlSource hands out one BoundSql, so what the listener writes
 * into it is what the executor runs.
 */
final class OrdersDatabase {

    static final String URL = "jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1";
    static final String SQL = "select name\n  from orders\n where id = ?";

    final BoundSql boundSql;
    final MappedStatement statement;
    final Executor executor;
    final Object[] queryArgs;

    OrdersDatabase() throws SQLException {
        DataSource dataSource = new UnpooledDataSource("org.h2.Driver", URL, null, null);
        try (Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute("create table orders (id int primary key, name varchar(40))");
            PreparedStatement insert = connection.prepareStatement("insert into orders values (?, ?)");
            insert.setInt(1, 42);
            insert.setString(2, "widget");
            insert.execute();
        }
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
        List<ParameterMapping> parameters = Collections.singletonList(new ParameterMapping.Builder(configuration, "id", Integer.class).build());
        boundSql = new BoundSql(configuration, SQL, parameters, 42);
        ResultMap names = new ResultMap.Builder(configuration, "name", String.class, new ArrayList<>()).build();
        statement = new MappedStatement.Builder(configuration, "com.example.dao.OrderMapper.selectName", parameter -> boundSql, SqlCommandType.SELECT)
                .resultMaps(Collections.singletonList(names)).build();
        executor = new SimpleExecutor(configuration, new JdbcTransaction(dataSource, null, false));
        queryArgs = new Object[] {statement, 42, RowBounds.DEFAULT, Executor.NO_RESULT_HANDLER};
    }

    List<Object> query() throws SQLException {
        return executor.query(statement, 42, RowBounds.DEFAULT, Executor.NO_RESULT_HANDLER);
    }
}
