package com.sollerex.wema;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The tests' own JDBC to the database that WeMa.config names: rows of users named test-..., and reads of what the
 * app wrote.
 */
class TestDb {

    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(WeMa.config.getProperty("url"), WeMa.config.getProperty("user"), WeMa.config.getProperty("password"));
    }

    // Runs an insert, update or delete; returns the generated id, if any.
    static String update(String sql, Object... values) throws SQLException {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, values)) {
            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            return keys.next() ? keys.getString(1) : null;
        }
    }

    // The first column of the first row, or null.
    static String query(String sql, Object... values) throws SQLException {
        try (Connection connection = connect(); ResultSet rows = prepare(connection, sql, values).executeQuery()) {
            return rows.next() ? rows.getString(1) : null;
        }
    }

    // The rows, the first one current; its connection stays open.
    static ResultSet row(String sql, Object... values) throws SQLException {
        ResultSet rows = prepare(connect(), sql, values).executeQuery();
        rows.next();
        return rows;
    }

    // Waits up to ten seconds for what a background thread of the app writes.
    static String await(String sql, Object... values) throws Exception {
        for (int i = 0; i < 100; i++) {
            String value = query(sql, values);
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        return null;
    }

    // Waits up to ten seconds until no more connections are open under the app's database user than before.
    static void awaitConnections(String before) throws Exception {
        assertEquals(before, await("select ? from information_schema.processlist where user = ? having count(*) <= ?", before, WeMa.config.getProperty("user"), before));
    }

    static String connections() throws SQLException {
        return query("select count(*) from information_schema.processlist where user = ?", WeMa.config.getProperty("user"));
    }

    static String newUser(String username, String password, int status) throws SQLException {
        return update("insert into Users(username,password,name,status) values(?,?,?,?)", username, password, "nick-" + username, status);
    }

    static void clean() throws SQLException {
        update("delete from Attrs where lookforId in (select l.id from Lookfors l join Users u on l.userId = u.id where u.username like 'test-%')");
        update("delete from Lookfors where userId in (select id from Users where username like 'test-%')");
        update("delete from Users where username like 'test-%'");
    }
}
