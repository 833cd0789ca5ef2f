/*
 * Drives LoginActivity through its intent extras: mode 10 unlocks against a stored pattern or PIN,
 * and mode 2 sets up a new PIN. The helpers start the activity, type a PIN by clicking the digit
 * buttons, and draw a pattern with synthetic touches on a 3×3 grid. Each test then checks whether
 * the activity is finishing, its result, and the LOGIN_MODE and lock preferences it writes.
 */
package com.lornevel.vivibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.andrognito.patternlockview.PatternLockView;
import com.lornevel.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Builds the intent, runs the activity to the resumed state with setup() and returns it.
     */
    private LoginActivity start(int mode, String pattern, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        intent.putExtra("login_mode", mode);
        // Only mode 10 carries the stored pattern and password, with fingerprint turned off. Other
        // modes start with no stored secret.
        if (mode == 10) {
            intent.putExtra("pattern", pattern);
            intent.putExtra("password", password);
            intent.putExtra("fingerprint", false);
        }
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void typePin(Activity a, String pin) {
        for (char c : pin.toCharArray()) {
            // Each character is mapped to a view id named "button" plus that character. A PIN may
            // therefore hold only characters that have such a button.
            a.findViewById(a.getResources().getIdentifier("button" + c, "id", a.getPackageName())).performClick();
        }
        // Advances the main looper by 300 ms so that any delayed check after the last digit runs
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void drawPattern(PatternLockView view, int... dots) {
        long t = SystemClock.uptimeMillis();
        // The view's width is split into three equal cells. Dot n sits in column n % 3 and row n /
        // 3, and it is touched at the cell's centre; dot 5 is at (2.5·cell, 1.5·cell).
        float cell = view.getWidth() / 3f;
        for (int i = 0; i < dots.length; i++) {
            float x = cell * (dots[i] % 3 + 0.5f), y = cell * (dots[i] / 3 + 0.5f);
            // The first dot starts the gesture with DOWN and later dots extend it with MOVE. An UP
            // on the last dot ends it so the pattern is submitted.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            if (i == dots.length - 1) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    @Test
    public void unlockWithPin_wrongRefused_rightAccepted() {
        LoginActivity a = start(10, "", "1234");
        typePin(a, "9999");
        assertFalse(a.isFinishing());
        typePin(a, "1234");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A PIN unlock stores LOGIN_MODE 1, while the pattern test below expects 0. The preference
        // records which method unlocked last.
        assertEquals(1, Utils.pref.getInt("LOGIN_MODE", -1));
    }

    @Test
    public void unlockWithPattern() {
        // LOGIN_MODE is preset to 1 so that reading 0 afterwards proves the pattern unlock wrote
        // it.
        Utils.savePrefs("LOGIN_MODE", 1);
        LoginActivity a = start(10, "0125", "");
        PatternLockView view = a.findViewById(R.id.pattern_lock_view);
        // Dots 0,1,2,4 differ from the stored "0125" only in the last dot, so the activity must
        // stay open.
        drawPattern(view, 0, 1, 2, 4);
        assertFalse(a.isFinishing());
        drawPattern(view, 0, 1, 2, 5);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(0, Utils.pref.getInt("LOGIN_MODE", -1));
    }

    @Test
    public void pinSetup_needsTheSamePinTwice() {
        // Mode 2 starts with no stored secret. A second PIN that differs from the first does not
        // finish the activity, and typing 1357 again does, returning it as resultPassword.
        LoginActivity a = start(2, null, null);
        typePin(a, "1357");
        typePin(a, "2468");
        assertFalse(a.isFinishing());
        typePin(a, "1357");
        assertTrue(a.isFinishing());
        assertEquals("1357", shadowOf(a).getResultIntent().getStringExtra("resultPassword"));
    }

    @Test
    public void holdingTheHintFiveSecondsClearsTheLock() {
        // Both lock preferences are set first, so the assertions can see that each was cleared.
        Utils.savePrefs("LOGIN_PASSWORD", "1234");
        Utils.savePrefs("LOGIN_CHECK_ONE", true);
        LoginActivity a = start(10, "", "1234");
        View info = a.findViewById(R.id.login_info);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no UP, so the hint counts as held while five seconds of
        // looper time pass.
        info.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(a.isFinishing());
        assertEquals("", Utils.pref.getString("LOGIN_PASSWORD", null));
        assertFalse(Utils.pref.getBoolean("LOGIN_CHECK_ONE", true));
    }
}
