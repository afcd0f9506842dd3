/*
 * Robolectric tests of the Login screen against the database and the wema_sp preferences. They
 * cover where a login leads, which inputs are refused, auto-login, the info links and back key,
 * and the privacy dialog's links and buttons. A user with a Lookfors row goes to MainActivity, and
 * one without goes to Attr_select in register mode. Auto-login happens only when credentials are
 * kept and sp_privacy is true.
 */
package com.sollerex.wema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final String username = "test-" + System.nanoTime();

    @After
    public void clean() throws Exception {
        TestDb.clean();
    }

    private static Login start() {
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    /**
     * Fills both fields, clicks Login and returns the started intent, or null when nothing
     * started.
     */
    private static Intent logIn(Login login, String username, String password) {
        ((EditText) login.findViewById(R.id.et_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.et_login_pwd)).setText(password);
        login.findViewById(R.id.bt_login_submit).performClick();
        return shadowOf(login).getNextStartedActivity();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("wema_sp", Context.MODE_PRIVATE);
    }

    @Test
    public void loginWithLookforOpensUserPageAndKeepsCredentials() throws Exception {
        String id = TestDb.newUser(username, "pw", 1);
        // A Lookfors row routes this user to the user page.
        TestDb.update("insert into Lookfors(userId,selfDescription) values(?,?)", id, "me");
        Login login = start();
        ((CheckBox) login.findViewById(R.id.checkbox_ifAutoLogin)).setChecked(false);
        // Connection count before login, compared by awaitConnections after it.
        String connections = TestDb.connections();
        Intent intent = logIn(login, username, "pw");
        TestDb.awaitConnections(connections);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("nonRegister", intent.getStringExtra("purpose"));
        assertEquals(id, intent.getStringExtra("myId"));
        // The name comes from the Users row that newUser created.
        assertEquals("nick-" + username, intent.getStringExtra("name"));
        assertEquals(username, intent.getStringExtra("username"));
        // The password is kept even with auto-login off.
        assertEquals("pw", prefs().getString("pwd", null));
        assertEquals("No", prefs().getString("ifAutoLogin", null));
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginWithoutLookforRegistersAndReactivatesAccount() throws Exception {
        // The last newUser argument sets status, here 0, which the login resets to 1.
        String id = TestDb.newUser(username, "pw", 0);
        Intent intent = logIn(start(), username, "pw");
        assertEquals(Attr_select.class.getName(), intent.getComponent().getClassName());
        assertEquals("register", intent.getStringExtra("purpose"));
        assertEquals(id, intent.getStringExtra("myId"));
        // await polls until the status update is visible.
        assertEquals("1", TestDb.await("select status from Users where id = ? and status = 1", id));
    }

    @Test
    public void refusedLogins() throws Exception {
        TestDb.newUser(username, "pw", 1);
        Login login = start();
        // A wrong password and an unknown user give the same toast and start nothing.
        assertNull(logIn(login, username, "wrong"));
        assertEquals("登录失败！请检查用户名和密码是否正确！或者没有联网！", ShadowToast.getTextOfLatestToast());
        assertNull(logIn(login, "test-nobody", "pw"));
        assertEquals("登录失败！请检查用户名和密码是否正确！或者没有联网！", ShadowToast.getTextOfLatestToast());
        // An empty password gets its own toast.
        assertNull(logIn(login, username, ""));
        assertEquals("用户名或密码不能为空！", ShadowToast.getTextOfLatestToast());
        // With the network cleared, even correct credentials are refused; Login stays open
        // throughout.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(logIn(login, username, "pw"));
        assertEquals("网络不通，应用不可使用！！", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void autoLoginWithKeptCredentials() throws Exception {
        TestDb.newUser(username, "pw", 1);
        // Kept credentials with Yes fill the username field but do not log in while sp_privacy is
        // unset.
        prefs().edit().putString("username", username).putString("pwd", "pw").putString("ifAutoLogin", "Yes").commit();
        Login login = start();
        assertEquals(username, ((EditText) login.findViewById(R.id.et_login_username)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // Once the privacy flag is true, a fresh Login logs in by itself; without a Lookfors row
        // it opens Attr_select.
        prefs().edit().putBoolean("sp_privacy", true).commit();
        login = start();
        assertEquals(Attr_select.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerLinksAndBackKey() {
        Login login = start();
        // Register opens MainActivity with purpose register, its registration form.
        login.findViewById(R.id.bt_register).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("register", intent.getStringExtra("purpose"));
        login.findViewById(R.id.tv_about).performClick();
        assertEquals("这是一个找对象应用，基于条件匹配。", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.tv_retrieve_account).performClick();
        assertEquals("问题、建议、寻求帮助，请发邮件至：support@mail.example", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.tv_share).performClick();
        assertEquals("请到小米应用商店下载！", ShadowToast.getTextOfLatestToast());
        login = start();
        // Back on Login finishes it.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
    }

    @Test
    public void privacyDialogLinksToTermsAndPolicy() {
        Login login = start();
        // The privacy dialog shown on start holds two links: the first opens TermsActivity, the
        // second PrivacyPolicyActivity.
        TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.tv_privacy_tips);
        ClickableSpan[] links = ((Spanned) tips.getText()).getSpans(0, tips.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(tips);
        assertEquals(TermsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        links[1].onClick(tips);
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyExitAndAgree() {
        Login login = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Enter dismisses the dialog, sets sp_privacy, shows the confirmed toast and keeps Login
        // open.
        dialog.findViewById(R.id.btn_enter).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs().getBoolean("sp_privacy", false));
        assertEquals(login.getString(R.string.confirmed), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        start();
        // With the flag set, a new Login shows no new dialog, so the latest is still the first
        // one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Resetting the flag makes the next Login show the dialog again.
        prefs().edit().putBoolean("sp_privacy", false).commit();

        login = start();
        // Exit leaves the flag false and finishes Login.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertFalse(prefs().getBoolean("sp_privacy", true));
        assertTrue(login.isFinishing());
    }
}
