/*
 * Robolectric tests that drive Attr_select against the real tables through TestDb, then check both
 * the next started activity and what reached Lookfors and Attrs. The covered paths are a first
 * save after registration, a failed save, a modify started from MainActivity's user page, cancel
 * and back navigation, and the options menu. Writes that the screen completes later are polled
 * with TestDb.await rather than read once.
 */
package com.sollerex.wema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttrSelectTest {
    private final String username = "test-" + System.nanoTime();

    @After
    public void clean() throws Exception {
        TestDb.clean();
    }

    // The intent that Login sends to a user without a Lookfors row.
    private Intent fromLogin(String myId) {
        return new Intent(RuntimeEnvironment.getApplication(), Attr_select.class).putExtra("purpose", "register")
                .putExtra("myId", myId).putExtra("name", "nick").putExtra("username", username);
    }

    private static Attr_select start(Intent intent) {
        // setup() carries the activity through create, start and resume and makes it visible, so
        // both lists have laid-out rows for getChildAt.
        return Robolectric.buildActivity(Attr_select.class, intent).setup().get();
    }

    // The rating bar of the row that the user sees on the screen.
    private static RatingBar stars(Attr_select screen, int list, int row) {
        // ListView.getChildAt counts only rows on screen, so row must be a visible position; child
        // 1 of the row layout is the RatingBar and child 0 the keyword text.
        return (RatingBar) ((LinearLayout) ((ListView) screen.findViewById(list)).getChildAt(row)).getChildAt(1);
    }

    private static int keywords() throws Exception {
        return Integer.parseInt(TestDb.query("select count(*) from AttrKeywords"));
    }

    @Test
    public void saveNewDescription() throws Exception {
        String id = TestDb.newUser(username, "pw", 1);
        Attr_select screen = start(fromLogin(id));
        ListView self = screen.findViewById(R.id.lv_self_attr_select);
        int count = keywords();
        assertEquals(count, self.getCount());
        assertEquals(count, ((ListView) screen.findViewById(R.id.lv_obj_attr_select)).getCount());
        // Taken without order by, so it relies on the database returning keywords in the order the
        // list shows them.
        String first = TestDb.query("select attrKeyword from AttrKeywords");
        assertEquals(first, ((TextView) ((LinearLayout) self.getChildAt(0)).getChildAt(0)).getText().toString());
        // Only row 0 of each list is rated; every other row stays at 0 stars.
        stars(screen, R.id.lv_self_attr_select, 0).setRating(5);
        stars(screen, R.id.lv_obj_attr_select, 0).setRating(3);
        ((EditText) screen.findViewById(R.id.et_self_description)).setText("it's me");
        ((EditText) screen.findViewById(R.id.et_obj_description)).setText("you");
        screen.findViewById(R.id.btn_attrs_ok).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("nonRegister", next.getStringExtra("purpose"));
        assertEquals(id, next.getStringExtra("myId"));
        String lookfor = TestDb.query("select id from Lookfors where userId = ? and selfDescription = ? and objDescription = ?", id, "it's me", "you");
        // Expected score is the ratings times 20, averaged over all keywords, to two decimals:
        // with 8 keywords, 10000/8 = 1250 gives self 12.5, and 6000/8 = 750 gives obj 7.5.
        assertEquals(String.valueOf(Math.round(10000.0 / count) / 100.0),
                TestDb.await("select selfFinalScore from Lookfors where id = ? and objFinalScore is not null", lookfor));
        assertEquals(String.valueOf(Math.round(6000.0 / count) / 100.0), TestDb.query("select objFinalScore from Lookfors where id = ?", lookfor));
        // having count(*) = count yields a row only once every keyword's Attrs row exists.
        assertEquals(String.valueOf(count), TestDb.await("select count(*) from Attrs where lookforId = ? having count(*) = ?", lookfor, count));
        // The first keyword's row stores self/obj as 5/3.
        assertEquals("5/3", TestDb.query("select concat(selfValue,'/',objValue) from Attrs where lookforId = ? and attribute = ?", lookfor, first));
    }

    @Test
    public void failedSaveEnablesTheButtonAgain() throws Exception {
        // Read before the click, so awaitConnections has the count from before the failed save.
        String connections = TestDb.connections();
        // A myId that is not a number makes the save fail, as the toast check shows.
        Attr_select screen = start(fromLogin("not a number"));
        View ok = screen.findViewById(R.id.btn_attrs_ok);
        ok.performClick();
        assertEquals("保存lookfor失败，请重新提交。", ShadowToast.getTextOfLatestToast());
        // After a failure the button is enabled again, so the user can resubmit.
        assertTrue(ok.isEnabled());
        TestDb.awaitConnections(connections);
        // Clearing the shadow's active network makes the connectivity check report offline for the
        // second click.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ok.performClick();
        assertEquals("网络不通，应用不可使用！！", ShadowToast.getTextOfLatestToast());
        assertTrue(ok.isEnabled());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void modifyFromTheUserPage() throws Exception {
        String id = TestDb.newUser(username, "pw", 1);
        String lookfor = TestDb.update("insert into Lookfors(userId,selfDescription,objDescription) values(?,?,?)", id, "old me", "old you");
        int count = keywords();
        for (int i = 0; i < count; i++) {
            // Old rows are tagged 'old', with selfValue i % 6 and objValue 1, so row 0 holds 0/1
            // and row 1 holds 1/1.
            TestDb.update("insert into Attrs(lookforId,attribute,selfValue,objValue) values(?,'old',?,?)", lookfor, i % 6, 1);
        }
        Intent page = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("purpose", "nonRegister")
                .putExtra("myId", id).putExtra("name", "nick").putExtra("username", username);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, page).setup().get();
        main.findViewById(R.id.bt_modify).performClick();
        // The Modify intent is replayed into a real Attr_select to check that it carries the saved
        // values.
        Attr_select screen = start(shadowOf(main).getNextStartedActivity());
        assertEquals("old me", ((EditText) screen.findViewById(R.id.et_self_description)).getText().toString());
        // Row 1 of the self list shows 1 % 6 = 1 star; row 0 of the obj list shows 1.
        assertEquals(1f, stars(screen, R.id.lv_self_attr_select, 1).getRating(), 0);
        assertEquals(1f, stars(screen, R.id.lv_obj_attr_select, 0).getRating(), 0);
        stars(screen, R.id.lv_obj_attr_select, 0).setRating(4);
        ((EditText) screen.findViewById(R.id.et_obj_description)).setText("new you");
        screen.findViewById(R.id.btn_attrs_ok).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        TestDb.await("select id from Lookfors where id = ? and objDescription = 'new you'", lookfor);
        // Rows whose attribute is no longer 'old' are those written by this save; the lowest id is
        // taken as the first keyword's row.
        String firstAttr = TestDb.await("select min(id) from Attrs where lookforId = ? and attribute <> 'old'", lookfor);
        assertEquals(TestDb.query("select attrKeyword from AttrKeywords"), TestDb.query("select attribute from Attrs where id = ?", firstAttr));
        // Self keeps row 0's old value 0, and obj takes the new 4.
        assertEquals("0/4", TestDb.query("select concat(selfValue,'/',objValue) from Attrs where id = ?", firstAttr));
    }

    @Test
    public void cancelAndBackKey() throws Exception {
        Attr_select screen = start(fromLogin("1"));
        screen.findViewById(R.id.btn_attr_select_cancel).performClick();
        // From the register flow, cancel returns to Login and finishes.
        assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // The modify flow needs both value lists, with one entry per keyword; all zeros suffice.
        ArrayList<String> zeros = new ArrayList<>(Collections.nCopies(keywords(), "0"));
        screen = start(fromLogin("1").putExtra("purpose", "modify").putStringArrayListExtra("myAttrs", zeros).putStringArrayListExtra("myLookforAttrs", zeros));
        // In modify mode, back returns to the user page with purpose nonRegister.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("nonRegister", next.getStringExtra("purpose"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void menuShowsNicknameAndLogsOut() {
        // commit() writes synchronously, so the values are there when the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("wema_sp", Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("pwd", "pw").putString("name", "nick").commit();
        Attr_select screen = start(fromLogin("1"));
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        // The menu item's title is set to the stored nickname.
        assertEquals("nick", menu.findItem(R.id.action_QQLogin).getTitle());
        screen.onContextItemSelected(new RoboMenuItem(R.id.action_QQLogin));
        assertEquals("上下文项目被选择了", ShadowToast.getTextOfLatestToast());

        // Both the action_unsubscribe and action_QQLogin items open Login; after them the wema_sp
        // file is empty.
        shadowOf(screen).clickMenuItem(R.id.action_unsubscribe);
        assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.action_QQLogin);
        assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals("{}", RuntimeEnvironment.getApplication().getSharedPreferences("wema_sp", Context.MODE_PRIVATE).getAll().toString());
    }
}
