/*
 * Serves two screens, chosen by the intent's purpose extra: a registration form, or the user page
 * built from the user's Lookfors row. Every database call goes through execute, which runs one
 * JDBC statement on a throwaway single-thread pool and blocks the caller until the result arrives.
 * Each caller reads the ResultSet and then closes the connection through it. onCreate stores the
 * Lookfors id and both descriptions in fields that bt_modify_OnClick later forwards, so Modify
 * only has data after a row was found. Both buttons hand off to Attr_select and finish this
 * activity.
 */
package com.sollerex.wema;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.res.attrs.NetworkUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {
    /**
     * Kept from onCreate so that bt_modify_OnClick can forward myId, name and username unchanged.
     */
    private Intent intent;
    /**
     * These three stay null when onCreate finds no Lookfors row or its query fails.
     */
    private String lookForId;
    private String selfDescription;
    private String objDescription;

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    //在后台线程中执行带参数的sql：查询返回结果集，插入返回自动生成的id；调用者读完后关闭其连接。
    private ResultSet execute(String sql, String... values) throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<ResultSet> future = executor.submit(() -> {
            Class.forName(WeMa.config.getProperty("mysqlDriver"));
            Connection connection = DriverManager.getConnection(WeMa.config.getProperty("url"), WeMa.config.getProperty("user"), WeMa.config.getProperty("password"));
            // Asking for generated keys on every statement lets one method serve both selects and
            // inserts.
            PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            // Placeholder i+1 gets values[i], always bound as a string.
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            // execute() is true when a result set was produced, as for a select; an insert yields
            // false, and its new id is read from the generated keys.
            return statement.execute() ? statement.getResultSet() : statement.getGeneratedKeys();
        });
        // shutdown still lets the submitted task run; it only lets the pool's thread end
        // afterwards.
        executor.shutdown();
        // Waits at most 30 seconds; a timeout, or an exception thrown inside the task, reaches the
        // caller's catch block.
        return future.get(30, TimeUnit.SECONDS);
    }

    //注册：保存新用户，然后去描述自己和要找的人。
    public void bt_register_submit_OnClick(View v) {
        // Checked before the form is read, so when offline nothing is validated or inserted.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            showToast("网络不通，应用不可使用！！");
            return;
        }
        String username = ((EditText) findViewById(R.id.et_register_username)).getText().toString();
        String password = ((EditText) findViewById(R.id.et_register_pwd)).getText().toString();
        String name = ((EditText) findViewById(R.id.et_register_name)).getText().toString();
        // Only empty strings are refused; whitespace passes.
        if (username.equals("") || password.equals("") || name.equals("")) {
            showToast("用户名、密码和昵称不能为空！");
            return;
        }
        Intent next = new Intent();
        try {
            // The new row's status is 1, and its id comes back as the first generated-key column.
            ResultSet keys = execute("insert into Users(username,password,name,status) values(?,?,?,1)", username, password, name);
            // next() moves to the single key row before it can be read.
            keys.next();
            next.putExtra("myId", keys.getString(1));
            keys.getStatement().getConnection().close();
        } catch (Exception e) {
            showToast("注册失败！——" + e.getMessage());
            return;
        }
        next.setClass(MainActivity.this, Attr_select.class);
        next.putExtra("purpose", "register");
        next.putExtra("name", name);
        next.putExtra("username", username);
        startActivity(next);
        finish();
    }

    //修改：把lookfor记录和按id排序的属性值交给Attr_select。
    public void bt_modify_OnClick(View v) {
        Intent next = new Intent();
        ArrayList<String> attrsIds = new ArrayList<>();
        ArrayList<String> myAttrs = new ArrayList<>();
        ArrayList<String> myLookforAttrs = new ArrayList<>();
        try {
            // Ordering by id makes index i of the three lists describe the same Attrs row, in
            // ascending id order.
            ResultSet attrs = execute("select * from Attrs where lookforId = ? order by id", lookForId);
            while (attrs.next()) {
                attrsIds.add(attrs.getString("id"));
                myAttrs.add(attrs.getString("selfValue"));
                myLookforAttrs.add(attrs.getString("objValue"));
            }
            attrs.getStatement().getConnection().close();
        } catch (Exception e) {
            showToast("属性获取失败！——" + e.getMessage());
            return;
        }
        next.setClass(MainActivity.this, Attr_select.class);
        next.putExtra("purpose", "modify");
        next.putExtra("lookForID", lookForId);
        next.putExtra("attrsIds", attrsIds.toArray(new String[0]));
        next.putStringArrayListExtra("myAttrs", myAttrs);
        next.putStringArrayListExtra("myLookforAttrs", myLookforAttrs);
        next.putExtra("selfDescription", selfDescription);
        next.putExtra("objDescription", objDescription);
        next.putExtra("myId", intent.getStringExtra("myId"));
        next.putExtra("name", intent.getStringExtra("name"));
        next.putExtra("username", intent.getStringExtra("username"));
        startActivity(next);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        if ("register".equals(intent.getStringExtra("purpose"))) {
            setContentView(R.layout.activity_main_register);
            return;
        }
        //用户主页：昵称、两段描述和两个总分。
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.tv_main_name)).setText(intent.getStringExtra("name"));
        try {
            ResultSet lookfor = execute("select * from Lookfors where userId = ?", intent.getStringExtra("myId"));
            // Only the first matching row is read; with none, the two text views keep their layout
            // text.
            if (lookfor.next()) {
                lookForId = lookfor.getString("id");
                selfDescription = lookfor.getString("selfDescription");
                objDescription = lookfor.getString("objDescription");
                ((TextView) findViewById(R.id.tv_main_self)).setText("自我描述：" + selfDescription + "\n总分：" + lookfor.getString("selfFinalScore"));
                ((TextView) findViewById(R.id.tv_main_obj)).setText("要找的人：" + objDescription + "\n总分：" + lookfor.getString("objFinalScore"));
            }
            lookfor.getStatement().getConnection().close();
        } catch (Exception e) {
            showToast("没有lookfor记录——" + e.getMessage());
        }
    }
}
