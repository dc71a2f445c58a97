/*
 * Robolectric tests drive the gesture lock through its screens. A pattern is set from the settings
 * switch, and the lock screen asks for it when the settings activity comes back from the
 * background. Turning the lock off or changing the pattern first requires the current pattern. The
 * draw helper feeds a touch gesture to the pattern view, tips reads the hint text each screen
 * rewrites after an attempt, and next takes the next started intent and checks its target class.
 * Whether the lock is on and the stored pattern string live in LocalSettings, so each step builds
 * on the state left by the previous one.
 */
package im.doit.pro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import im.doit.pro.DoitTestBase;
import im.doit.pro.StartApp;
import im.doit.pro.activity.LockActivity;
import im.doit.pro.activity.LockSetupActivity;
import im.doit.pro.activity.SettingsActivity;
import im.doit.pro.ui.component.LockPatternView;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.v4.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PasscodeLockTest extends DoitTestBase {

    /** Drags across the given cells (0..8, row by row) of the activity's pattern view. */
    private static void draw(Activity activity, int... cells) {
        LockPatternView view = activity.findViewById(R.id.lock_pattern);
        // Cells are a third of the view width each; cell n sits at column n % 3 and row n / 3. For
        // example, cell 5 is column 2, row 1, with its centre at (2.5 * size, 1.5 * size). The row
        // position also uses this width-based step.
        float size = view.getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = size * (cells[i] % 3) + size / 2;
            float y = size * (cells[i] / 3) + size / 2;
            // The first cell gets ACTION_DOWN and later cells get ACTION_MOVE, all with the same
            // timestamp t. The extra ACTION_UP at the last point ends the gesture, so the screen
            // checks the pattern.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static String tips(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tips)).getText().toString();
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so successive calls
        // see successive launches. If nothing was started, the intent is null and the next line
        // throws instead of failing the assertion.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Set a pattern from Settings, the lock on return passes only the right one, then unset it. */
    @Test
    public void passcodeIsSetAskedOnReturnAndUnset() throws Exception {
        signUpAndLogin();
        ActivityController<SettingsActivity> settingsCtl = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = settingsCtl.get();
        settings.findViewById(R.id.passcode_switch).findViewById(R.id.switch_btn).performClick();
        ActivityController<LockSetupActivity> setupCtl = Robolectric.buildActivity(LockSetupActivity.class,
                next(settings, LockSetupActivity.class)).setup();
        LockSetupActivity setup = setupCtl.get();
        // The first drawing only records a candidate. A different second drawing is rejected and
        // leaves the lock off; only a matching repeat stores the pattern and turns the lock on.
        draw(setup, 0, 1, 2, 5, 8);
        assertEquals(setup.getString(R.string.draw_the_new_pattern_again), tips(setup));
        draw(setup, 0, 3, 6);
        assertEquals(setup.getString(R.string.incorrect_pattern), tips(setup));
        assertFalse(LocalSettings.isShowGenstureLock());
        draw(setup, 0, 1, 2, 5, 8);
        assertEquals(setup.getString(R.string.new_passcode_set), tips(setup));
        assertTrue(LocalSettings.isShowGenstureLock());
        // The stored form is the cell indices in drawing order: 0,1,2,5,8 becomes "01258".
        assertEquals("01258", LocalSettings.getGenstureLockKey());
        setupCtl.pause().stop().destroy();

        // The app goes to the background and comes back: the lock screen is shown.
        settingsCtl.resume();
        // A plain resume without a stop in between does not ask for the pattern.
        assertNull(shadowOf(settings).getNextStartedActivity());
        settingsCtl.pause().stop();
        // Going through pause, stop, restart and resume counts as returning from the background,
        // so the settings activity starts LockActivity.
        settingsCtl.restart().resume();
        ActivityController<LockActivity> lockCtl = Robolectric.buildActivity(LockActivity.class,
                next(settings, LockActivity.class)).setup();
        LockActivity lock = lockCtl.get();
        StartApp.screenshot(lock, "/tmp/settings-I3-lock.png");
        // A prefix of the right pattern counts as wrong and keeps the lock screen open; only the
        // full pattern finishes it.
        draw(lock, 0, 1, 2, 5);
        assertEquals(lock.getString(R.string.incorrect_pattern), tips(lock));
        assertFalse(lock.isFinishing());
        draw(lock, 0, 1, 2, 5, 8);
        assertTrue(lock.isFinishing());
        lockCtl.pause().stop().destroy();
        settingsCtl.resume();
        // After a successful unlock, resuming settings again launches nothing.
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Unset: the switch off asks for the pattern first.
        settings.findViewById(R.id.passcode_switch).findViewById(R.id.switch_btn).performClick();
        Intent unsetIntent = next(settings, LockSetupActivity.class);
        // Turning the switch off opens the setup screen with the unset_passcode extra rather than
        // clearing the lock at once.
        assertTrue(unsetIntent.getBooleanExtra("unset_passcode", false));
        LockSetupActivity unset = Robolectric.buildActivity(LockSetupActivity.class, unsetIntent).setup().get();
        // The same cells in reverse order are a different pattern, so order matters in the check.
        draw(unset, 8, 5, 2, 1, 0);
        assertEquals(unset.getString(R.string.incorrect_pattern), tips(unset));
        assertTrue(LocalSettings.isShowGenstureLock());
        draw(unset, 0, 1, 2, 5, 8);
        assertFalse(LocalSettings.isShowGenstureLock());
        // A successful unset turns the lock off and removes the stored key.
        assertNull(LocalSettings.getGenstureLockKey());
    }

    /** Pattern rules: stored form, the skipped middle cell, and a change needs the old pattern first. */
    @Test
    public void patternRules() {
        // Cell.of takes row then column, and a cell's digit is row * 3 + column: (0,0), (1,1),
        // (2,2) give "048". In reverse, "72" becomes (2,1) and (0,2).
        assertEquals("048", LockPatternView.patternToString(Arrays.asList(LockPatternView.Cell.of(0, 0),
                LockPatternView.Cell.of(1, 1), LockPatternView.Cell.of(2, 2))));
        assertEquals(Arrays.asList(LockPatternView.Cell.of(2, 1), LockPatternView.Cell.of(0, 2)),
                LockPatternView.stringToPattern("72"));

        signUpAndLogin();
        // A straight move over a cell takes it too: 0 -> 2 -> 8 is 0,1,2,5,8.
        LockSetupActivity setup = Robolectric.buildActivity(LockSetupActivity.class).setup().get();
        // The two matching drawings confirm the pattern, and the cells 1 and 5 crossed on the way
        // are stored as well.
        draw(setup, 0, 2, 8);
        draw(setup, 0, 2, 8);
        assertEquals("01258", LocalSettings.getGenstureLockKey());

        LockSetupActivity change = Robolectric.buildActivity(LockSetupActivity.class).setup().get();
        // With a pattern already stored, a new setup screen first asks for the current one.
        assertEquals(change.getString(R.string.draw_an_unlock_pattern), tips(change));
        draw(change, 3, 4, 5);
        assertEquals(change.getString(R.string.incorrect_pattern), tips(change));
        draw(change, 0, 1, 2, 5, 8);
        assertEquals(change.getString(R.string.draw_a_new_unlock_pattern), tips(change));
        // The correct old pattern only moves the screen on to asking for a new one; the stored key
        // stays the same until the new pattern is drawn twice.
        assertEquals("01258", LocalSettings.getGenstureLockKey());
        draw(change, 6, 7, 8);
        draw(change, 6, 7, 8);
        assertEquals("678", LocalSettings.getGenstureLockKey());
        assertTrue(LocalSettings.isShowGenstureLock());
    }
}
