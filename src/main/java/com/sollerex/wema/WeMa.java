/*
 * Fills the shared static config with database settings at startup, which Login, QueryTask and
 * ImageStorage read to open JDBC connections; userId holds the id that Login sets.
 */
package com.sollerex.wema;

import android.app.Application;
import android.widget.Toast;

import java.util.Properties;

public class WeMa extends Application {

    protected static Properties config = new Properties();
    String userId;

    protected void showToast(String msg){
        Toast.makeText(this,msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        config.put("dbName", "wema");
        config.put("ip", System.getProperty("wema.db.host", "mysql.db.example"));
        config.put("port", "3306");
        // Built from ip, port and dbName, so those must be put first; the query part sets UTF-8
        // and a GMT+8 server time zone.
        config.put("url", "jdbc:mysql://" + config.getProperty("ip") + ":" + config.getProperty("port") + "/" + config.getProperty("dbName") + "?useUnicode=true&characterEncoding=utf-8&serverTimezone=GMT%2B8");
        config.put("user","admin");
        config.put("password","YOUR_DB_PASSWORD");

        //Mysql驱动程序类名
        config.put("mysqlDriver","com.mysql.jdbc.Driver");

        config.put("keywordsNumber","8");
    }
}
