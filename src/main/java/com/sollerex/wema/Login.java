/*
 * Login screen that checks the typed username and password against the Users table, then routes
 * the user onward. onCreate fills the fields from saved preferences and, if the privacy terms were
 * accepted before, submits them at once; otherwise onPostCreate shows the privacy dialog.
 * bt_login_OnClick runs the credential query on a one-thread executor and waits up to 30 seconds
 * for it. On a match it reactivates accounts whose status is 0, saves credentials and the name,
 * and queries Lookfors. A user with no record goes to Attr_select and any other user goes to
 * MainActivity, with the id kept on the WeMa application object.
 */
package com.sollerex.wema;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.res.attrs.LookforRecord;
import app.res.attrs.PrivacyDialog;
import app.res.attrs.PrefsUtil;
import app.res.attrs.NetworkUtil;

import com.mob.MobSDK;
import com.tencent.bugly.crashreport.CrashReport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Login extends Activity {
    private EditText editText_username = null;
    private EditText editText_pwd = null;
    private Button bt_login = null;
    private CheckBox checkBox_ifAutoLogin = null;
    /**
     * Opened in restoreCredentials; bt_login_OnClick writes to it, so restoreCredentials must run
     * first, as onCreate ensures.
     */
    private SharedPreferences sharedPreferences = null;

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Runs on the UI thread and blocks it while waiting on each future. Empty fields stop the
     * method before any query. The credential query returns its ResultSet open, so both the match
     * and the no-match branches close its connection through getStatement().getConnection().
     */
    public void bt_login_OnClick(View v) throws SQLException {

        if (!NetworkUtil.isNetworkAvailable(this)) {
            showToast("网络不通，应用不可使用！！");
            return;
        }
        String username = ((EditText) findViewById(R.id.et_login_username)).getText().toString();
        String password = ((EditText) findViewById(R.id.et_login_pwd)).getText().toString();
        if (username.equals("") || password.equals("")) {
            showToast("用户名或密码不能为空！");
            return;
        }

        // A fresh single-thread executor for each query; shutdown right after submit lets the
        // submitted task finish while refusing new ones.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        ResultSet resultSet = null;
        Future<ResultSet> future = executor.submit(new Callable<ResultSet>() {
            @Override
            public ResultSet call() throws Exception {
                Class.forName("com.mysql.jdbc.Driver");
                Connection connection = DriverManager.getConnection(WeMa.config.getProperty("url"), WeMa.config.getProperty("user"), WeMa.config.getProperty("password"));
                PreparedStatement statement = connection.prepareStatement("select * from Users where username = ? and password = ?");
                statement.setString(1, username);
                statement.setString(2, password);
                return statement.executeQuery();
            }
        });
        executor.shutdown();
        try {
            // Waits at most 30 seconds; a timeout, a query error and a driver failure all land in
            // the same catch, which shows only a generic toast. next moves onto the first matching
            // row, if there is one.
            resultSet = future.get(30, TimeUnit.SECONDS);
            resultSet.next();
        } catch (Exception e) {
            showToast("发生异常！");
            return;
        }
        // getRow is 1 only when next found a row; with no match there is no current row, getRow
        // returns 0, and the failure branch runs.
        if (resultSet.getRow() == 1) {
            showToast("用户名和密码正确");
            //注销状态解除
            if (String.valueOf(resultSet.getObject("status")).equals("0")) {
                // id is read here on the UI thread because the result set's connection is closed
                // further down, possibly before the thread runs.
                String reactivateSql = "Update Users set status=1 where id = " + resultSet.getInt("id");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Connection connection = DriverManager.getConnection(WeMa.config.getProperty("url"), WeMa.config.getProperty("user"), WeMa.config.getProperty("password"));
                            Statement st = connection.createStatement();
                            st.execute(reactivateSql);
                            connection.close();
                            runOnUiThread(() -> showToast("注销状态已解除！"));
                        } catch (Exception e) {
                            runOnUiThread(() -> showToast("注销状态解除未成功！请稍后再试。" + e.getMessage()));
                        }
                    }
                }).start();
            }

            WeMa weMa = (WeMa) getApplication();
            weMa.userId = resultSet.getString("id");
            // These values feed restoreCredentials on the next launch; ifAutoLogin follows the
            // checkbox as it is at the moment of login.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("username", username);
            editor.putString("pwd", password);
            editor.putString("name", resultSet.getString("name"));
            if (((CheckBox) findViewById(R.id.checkbox_ifAutoLogin)).isChecked())
                editor.putString("ifAutoLogin", "Yes");
            else
                editor.putString("ifAutoLogin", "No");
            editor.apply();

            // id must be read before the next line, which closes the credential query's connection
            // along with its result set.
            String sql = "select * from Lookfors where userId = " + resultSet.getString("id");
            resultSet.getStatement().getConnection().close();
            executor = Executors.newFixedThreadPool(1);
            // A select through QueryTask returns an open ResultSet. If the query fails, it returns
            // the null passed in, and the check below treats that null the same as no rows.
            future = executor.submit(new QueryTask<LookforRecord, ResultSet>(sql, LookforRecord.class, null));
            executor.shutdown();
            resultSet = null;
            try {
                resultSet = future.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                showToast("没有lookfor记录——" + e.getMessage());
            }
            Intent intent;
            // A user with no Lookfors row, or with no result at all, goes to Attr_select with
            // purpose register; otherwise the user goes to MainActivity with purpose nonRegister.
            if (resultSet == null || !resultSet.next()) {
                intent = new Intent();
                intent.setClass(Login.this, Attr_select.class);
                intent.putExtra("purpose", "register");
            } else {
                //设置行动——MainActivity
                intent = new Intent();
                intent.setClass(Login.this, MainActivity.class);
                intent.putExtra("purpose", "nonRegister");
            }
            // This is the caller's share of QueryTask's rule that whoever reads a returned result
            // set closes its connection.
            if (resultSet != null)
                resultSet.getStatement().getConnection().close();
            intent.putExtra("myId", weMa.userId);
            // name and username are read back from the preferences just written; apply has already
            // updated the in-memory values, so they are current.
            intent.putExtra("name", sharedPreferences.getString("name", ""));
            intent.putExtra("username", sharedPreferences.getString("username", ""));

            //startActivity
            startActivity(intent);
            // finish removes Login from the back stack, so pressing Back on the next screen does
            // not return here.
            finish();
        } else {
            resultSet.getStatement().getConnection().close();
            showToast("登录失败！请检查用户名和密码是否正确！或者没有联网！");
        }
    }

    /**
     * Register skips the database and opens MainActivity with purpose register.
     */
    public void bt_register_OnClick(View v) {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            showToast("网络不通，应用不可使用！！");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("purpose", "register");
        intent.setClass(Login.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * When ifAutoLogin is Yes, or was never saved, it ticks the checkbox and fills the two fields,
     * but only if both stored values are non-empty.
     */
    public void restoreCredentials() {
        sharedPreferences = getSharedPreferences("wema_sp", MODE_PRIVATE);
        if (sharedPreferences.getString("ifAutoLogin", "Yes").equals("Yes")) {
            checkBox_ifAutoLogin.setChecked(true);
            String username = sharedPreferences.getString("username", "");
            String pwd = sharedPreferences.getString("pwd", "");
            if (!username.equals("") && !pwd.equals("")) {
                editText_username.setText(username);
                editText_pwd.setText(pwd);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        setContentView(R.layout.activity_main_login);

        //检查网络
        if (!NetworkUtil.isNetworkAvailable(this)) {
            showToast("网络不通，应用不可使用！！");
            // finish does not return from onCreate, so the rest of the setup still runs on this
            // call.
            finish();
        }

        //初始化视界
        editText_username = findViewById(R.id.et_login_username);
        editText_pwd = findViewById(R.id.et_login_pwd);
        bt_login = findViewById(R.id.bt_login_submit);
        checkBox_ifAutoLogin = findViewById(R.id.checkbox_ifAutoLogin);

        //检查是否可以自动登录
        restoreCredentials();
        privacyIf = sharedPreferences.getBoolean(privacyKey, false);
        // Auto-login happens only when the privacy flag was stored as true and restoreCredentials
        // filled both fields. It passes the login button as the view, so it takes the same path as
        // a tap.
        if (privacyIf && !editText_username.getText().toString().isEmpty() && !editText_pwd.getText().toString().isEmpty())
            try {
                bt_login_OnClick(bt_login);
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
    }

    // 按返回键时退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event finishes the screen, so a held key does not repeat it; the
        // event still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private String privacyKey = "sp_privacy"; //标记是否同意了隐私政策
    private String versionKey = "sp_version_code"; //版本更新检测
    private boolean privacyIf = false;
    private long versionCode;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The dialog shows only while privacy has not been accepted; privacyIf was already set in
        // onCreate, which runs before this.
        if (privacyIf)
            return;

        final PrivacyDialog dialog = new PrivacyDialog(this);
        final TextView mTipsTv = dialog.findViewById(R.id.tv_privacy_tips);
        final TextView mExitTv = dialog.findViewById(R.id.btn_exit);
        final TextView mEnterTv = dialog.findViewById(R.id.btn_enter);

        dialog.show();

        String mTips = getResources().getString(R.string.privacy_tips);
        String keyOne = getResources().getString(R.string.privacy_tips_key1);
        String keyTwo = getResources().getString(R.string.privacy_tips_key2);
        // Positions of the two key phrases in the tips text; each phrase gets a colour, an 18 dp
        // size and a click handler over the same range. indexOf gives -1 for a missing phrase, and
        // setSpan rejects that position.
        int start1 = mTips.indexOf(keyOne);
        int start2 = mTips.indexOf(keyTwo);
        SpannableString mSpannable = new SpannableString(mTips);
        //设置部分文字颜色
        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.colorBlue));
        ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.colorBlue));
        mSpannable.setSpan(foregroundColorSpan1, start1, start1 + keyOne.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mSpannable.setSpan(foregroundColorSpan2, start2, start2 + keyTwo.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        //设置部分文字大小
        AbsoluteSizeSpan span1 = new AbsoluteSizeSpan(18, true);
        AbsoluteSizeSpan span2 = new AbsoluteSizeSpan(18, true);
        mSpannable.setSpan(span1, start1, start1 + keyOne.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mSpannable.setSpan(span2, start2, start2 + keyTwo.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        //---------生成可点击的字符串,并设置点击事件-----start-----------------
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        mSpannable.setSpan(clickableSpan1, start1, start1 + keyOne.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mSpannable.setSpan(clickableSpan2, start2, start2 + keyTwo.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The transparent highlight hides the press colour, and LinkMovementMethod is what makes
        // the clickable spans respond to taps.
        mTipsTv.setHighlightColor(Color.TRANSPARENT);
        mTipsTv.setMovementMethod(LinkMovementMethod.getInstance());
        mTipsTv.setText(mSpannable);

        //----------设置弹窗的宽度  start--------------------------
        Display mDisplay = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams mParams = dialog.getWindow().getAttributes();
        // The dialog is 80% of the display width; for example, 1080 px gives 864 px.
        mParams.width = (int) (mDisplay.getWidth() * 0.8);
        dialog.getWindow().setAttributes(mParams);
        //----------设置弹窗的宽度  end--------------------------

        //退出按钮
        mExitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Exit still stores the version and saves privacy as false, so the dialog appears
                // again on the next launch, and then it closes the screen.
                PrefsUtil.put(getApplicationContext(), versionKey, versionCode);
                PrefsUtil.put(getApplicationContext(), privacyKey, false);
                finish();
            }
        });
        //确定按钮
        mEnterTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PrefsUtil.put(getApplicationContext(), versionKey, versionCode);
                // Accepting stores true, which lets the next onCreate log in automatically, and
                // reports consent to MobSDK; this time the screen stays open for a manual login.
                PrefsUtil.put(getApplicationContext(), privacyKey, true);
                MobSDK.submitPolicyGrantResult(true); //通知Mob用户同意隐私政策
                Toast.makeText(getApplicationContext(), getString(R.string.confirmed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void tv_about_onClick(View view) {
        showToast("这是一个找对象应用，基于条件匹配。");
    }

    public void tv_retrieve_account_OnClick(View view) {
        showToast("问题、建议、寻求帮助，请发邮件至：support@mail.example");
    }

    public void tv_share_onClick(View view) {
        showToast("请到小米应用商店下载！");
    }
}
