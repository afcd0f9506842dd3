/*
 * Robolectric tests of MainActivity's two modes against the database. The registration form either
 * inserts a Users row or refuses an empty field. The user page shows a Lookfors row and, through
 * Modify, hands its Attrs to Attr_select. Intents are built as Login would send them and
 * redirected to MainActivity by start.
 */
package com.sollerex.wema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final String username = "test-" + System.nanoTime();

    @After
    public void clean() throws Exception {
        TestDb.clean();
    }

    private static MainActivity start(Intent intent) {
        // setClass lets callers pass bare intents that carry only extras.
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    }

    /**
     * Fills the three registration fields, clicks submit and returns the screen so the caller can
     * check the next intent or toast.
     */
    private static MainActivity register(String username, String password, String name) {
        // the intent of Login's register button
        MainActivity screen = start(new Intent().putExtra("purpose", "register"));
        ((EditText) screen.findViewById(R.id.et_register_username)).setText(username);
        ((EditText) screen.findViewById(R.id.et_register_pwd)).setText(password);
        ((EditText) screen.findViewById(R.id.et_register_name)).setText(name);
        screen.findViewById(R.id.bt_register_submit).performClick();
        return screen;
    }

    @Test
    public void registerCreatesTheAccount() throws Exception {
        Intent next = shadowOf(register(username, "pw", "nick")).getNextStartedActivity();
        // Finding the row by every column checks that password, name and status 1 were stored as
        // given.
        String id = TestDb.query("select id from Users where username = ? and password = 'pw' and name = 'nick' and status = 1", username);
        assertEquals(Attr_select.class.getName(), next.getComponent().getClassName());
        assertEquals("register", next.getStringExtra("purpose"));
        assertEquals(id, next.getStringExtra("myId"));
        assertEquals("nick", next.getStringExtra("name"));
        assertEquals(username, next.getStringExtra("username"));
    }

    @Test
    public void registerRefusesAnEmptyField() throws Exception {
        // An empty nickname stops registration: nothing is started, a toast appears, and no Users
        // row is written.
        assertNull(shadowOf(register(username, "pw", "")).getNextStartedActivity());
        assertEquals("用户名、密码和昵称不能为空！", ShadowToast.getTextOfLatestToast());
        assertNull(TestDb.query("select id from Users where username = ?", username));
    }

    @Test
    public void userPageModifiesTheSavedDescription() throws Exception {
        String id = TestDb.newUser(username, "pw", 1);
        // Scores 12.5 and 40 go straight into the row so they appear in the page text.
        String lookfor = TestDb.update("insert into Lookfors(userId,selfDescription,objDescription,selfFinalScore,objFinalScore) values(?,'me','you',12.5,40)", id);
        String first = TestDb.update("insert into Attrs(lookforId,attribute,selfValue,objValue) values(?,'a',5,1)", lookfor);
        // Inserted after first, so ordering by id puts first before second in every forwarded
        // list.
        String second = TestDb.update("insert into Attrs(lookforId,attribute,selfValue,objValue) values(?,'b',2,3)", lookfor);
        // the intent of Login after a login with a Lookfors row
        MainActivity page = start(new Intent().putExtra("purpose", "nonRegister").putExtra("myId", id).putExtra("name", "nick").putExtra("username", username));
        assertEquals("nick", ((TextView) page.findViewById(R.id.tv_main_name)).getText().toString());
        // Each text is a label, the description, a newline, then the total score as read from the
        // row.
        assertEquals("自我描述：me\n总分：12.5", ((TextView) page.findViewById(R.id.tv_main_self)).getText().toString());
        assertEquals("要找的人：you\n总分：40", ((TextView) page.findViewById(R.id.tv_main_obj)).getText().toString());

        page.findViewById(R.id.bt_modify).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(Attr_select.class.getName(), next.getComponent().getClassName());
        assertEquals("modify", next.getStringExtra("purpose"));
        // The lookfor id travels under the key lookForID.
        assertEquals(lookfor, next.getStringExtra("lookForID"));
        // Index 0 pairs first with 5/1, and index 1 pairs second with 2/3.
        assertArrayEquals(new String[]{first, second}, next.getStringArrayExtra("attrsIds"));
        assertEquals(Arrays.asList("5", "2"), next.getStringArrayListExtra("myAttrs"));
        assertEquals(Arrays.asList("1", "3"), next.getStringArrayListExtra("myLookforAttrs"));
        assertEquals("me", next.getStringExtra("selfDescription"));
        assertEquals("you", next.getStringExtra("objDescription"));
        // myId, name and username are copied from the page's own intent.
        assertEquals(id, next.getStringExtra("myId"));
        assertEquals("nick", next.getStringExtra("name"));
        assertEquals(username, next.getStringExtra("username"));
    }
}
