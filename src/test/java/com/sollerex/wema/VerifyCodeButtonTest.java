/*
 * Tests VerifyCodeButton under Robolectric. The button is built from an attribute set: blue normal
 * background, black countdown background, default text and 60 seconds. The tests advance the main
 * looper's clock, letting one countdown run out and resetting another midway, then check the
 * button's text, clickability and background.
 */
package com.sollerex.wema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerifyCodeButtonTest {

    private static VerifyCodeButton button() {
        return new VerifyCodeButton(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.normalBackground, "@color/colorBlue")
                .addAttribute(R.attr.countdownBackground, "@android:color/black")
                .addAttribute(R.attr.defaultText, "获取验证码")
                .addAttribute(R.attr.countdownSeconds, "60")
                .build());
    }

    /**
     * The cast expects a ColorDrawable background; any other drawable throws ClassCastException.
     */
    private static int background(VerifyCodeButton button) {
        return ((ColorDrawable) button.getBackground()).getColor();
    }

    @Test
    public void countsDownAndEnds() {
        VerifyCodeButton button = button();
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorBlue), background(button));
        button.startCountdown();
        // After 3 of the 60 seconds the text shows 60 - 3 = 57 with an s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("57s", button.getText().toString());
        assertFalse(button.isClickable());
        assertEquals(Color.BLACK, background(button));

        // 60 more seconds, 63 in all, runs past the end, so the default text, clickability and
        // blue return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", button.getText().toString());
        assertTrue(button.isClickable());
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorBlue), background(button));
    }

    @Test
    public void resetStopsTheCountdown() {
        VerifyCodeButton button = button();
        button.startCountdown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        button.reset();
        // Idling on after reset checks that no pending tick rewrites the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("获取验证码", button.getText().toString());
        assertTrue(button.isClickable());
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorBlue), background(button));
    }
}
