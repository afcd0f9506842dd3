/*
 * Runs one SQL string on a fresh JDBC connection as a Callable, so it can be submitted to an
 * executor. Text containing select yields the open ResultSet, and text containing insert yields
 * the generated keys. Any other text, or a failure, returns the value passed to the constructor.
 */
package com.sollerex.wema;

import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.Callable;

class QueryTask<O,L> implements Callable<L> {
    String sql;
    Class<O> resultType;
    L result;

    public QueryTask(String sql, Class<O> resultType, L result){
        this.sql = sql;
        this.resultType = resultType;
        this.result = result;
    }

    @Override
    public L call(){
        Connection con = null;
        try {
            // 加载MySQL驱动程序
            Class.forName("com.mysql.jdbc.Driver");
            Log.d("DbTask", "驱动加载成功");
            // 连接URL为jdbc:mysql//服务器地址/数据库名   ，后面的2个参数分别是登陆用户名和密码
            con = DriverManager.getConnection(WeMa.config.getProperty("url"), WeMa.config.getProperty("user"), WeMa.config.getProperty("password"));
            Log.d("DbTask", "数据库连接成功");

            //创建statement类对象，用来执行SQL语句
            Statement statement = con.createStatement();
            // This is a case-sensitive substring match: SELECT in capitals matches neither branch,
            // and an insert containing select is sent to executeQuery.
            if (sql.contains("select")){
                result = (L) statement.executeQuery(sql);
            }else if (sql.contains("insert")){
                statement.executeUpdate(sql,Statement.RETURN_GENERATED_KEYS);
                result = (L) statement.getGeneratedKeys();
            }

        } catch (Exception e) {
            e.printStackTrace();
            //查询失败时关闭连接；成功时结果集仍要用，由调用者读完后关闭。
            try {
                if (con != null) con.close();
            } catch (Exception closeFailure) {
                closeFailure.printStackTrace();
            }
        }
        return result;
    }
}
