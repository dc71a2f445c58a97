/*
 * Walks the reminder settings for daily planning and daily review. A free account only gets the
 * upgrade prompt. A paid account (pay dates set on the test server, then synced) opens each
 * settings screen, turns reminding on and steps single weekday times. The stored user is then
 * checked for both flags and all seven times, and the two alarm-setting broadcasts are counted.
 * Two syncs show that the flag reaches the server and that a server change to another user field
 * keeps the local times.
 */
package im.doit.pro.daily;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import im.doit.pro.DoitTestBase;
import im.doit.pro.StartApp;
import im.doit.pro.activity.DailyPlanSettingsActivity;
import im.doit.pro.activity.DailyReviewSettingsActivity;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.ReminderSettingsActivity;
import im.doit.pro.model.User;
import im.doit.pro.v4.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailySettingsTest extends DoitTestBase {

    /** Taps a weekday row, steps its time with the dialog's buttons, closes it; returns the shown time. */
    static String step(android.app.Activity a, int day, int... buttons) {
        a.findViewById(day).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Each button steps the time by 30 minutes in the checks below: 09:00 after two nexts is
        // 10:00, and after one back it is 08:30.
        for (int b : buttons) {
            d.findViewById(b).performClick();
        }
        String shown = ((TextView) d.findViewById(R.id.time)).getText().toString();
        d.findViewById(R.id.close_btn).performClick();
        return shown;
    }

    @Test
    public void planAndReviewTimesPerWeekday() throws Exception {
        String email = signUpAndLogin();
        ReminderSettingsActivity rs = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        rs.findViewById(R.id.daily_plan).performClick();
        assertNull("not pro: only the upgrade prompt", shadowOf(rs).getNextStartedActivity());
        long now = System.currentTimeMillis();
        // Paid from one day ago to thirty days ahead, in milliseconds; the sync brings the pay
        // dates to the local user.
        server.setPayDates(email, now - 86400000L, now + 30 * 86400000L);
        DoitApp.doitAPI().sync();

        rs.findViewById(R.id.daily_plan).performClick();
        Intent intent = shadowOf(rs).getNextStartedActivity();
        ActivityController<DailyPlanSettingsActivity> plan = Robolectric.buildActivity(DailyPlanSettingsActivity.class, intent).setup();
        DailyPlanSettingsActivity p = plan.get();
        // The weekday times stay hidden until reminding is switched on.
        assertEquals(View.GONE, p.findViewById(R.id.remind_times).getVisibility());
        p.findViewById(R.id.remind_switch).findViewById(R.id.switch_btn).performClick();
        // Even with reminding on, the Saturday row is not shown.
        assertEquals(View.GONE, p.findViewById(R.id.saturday).getVisibility());
        assertEquals("10:00", step(p, R.id.tuesday, R.id.next_btn, R.id.next_btn));
        assertEquals("08:30", step(p, R.id.thursday, R.id.pre_btn));
        ShadowLooper.idleMainLooper();
        StartApp.screenshot(p, "/tmp/daily-f3-plan.png");
        // The screen is paused before the stored user is read, and the values checked below are
        // what it saved.
        plan.pause();

        rs.findViewById(R.id.daily_review).performClick();
        ActivityController<DailyReviewSettingsActivity> review = Robolectric.buildActivity(DailyReviewSettingsActivity.class,
                shadowOf(rs).getNextStartedActivity()).setup();
        review.get().findViewById(R.id.remind_switch).findViewById(R.id.switch_btn).performClick();
        // Review times start at 21:00, and one step back gives 20:30.
        assertEquals("20:30", step(review.get(), R.id.monday, R.id.pre_btn));
        review.pause();

        User stored = DoitApp.persist().userDao.findByUUID(DoitApp.user().getUuid());
        assertTrue(stored.isRemindDailyPlan() && stored.isRemindDailyReview());
        // Index 0 is Monday: Tuesday is at 10:00 and Thursday at 08:30, while the rest keep 09:00.
        assertEquals(Arrays.asList("09:00", "10:00", "09:00", "08:30", "09:00", "09:00", "09:00"), stored.getDailyPlanningTimes());
        assertEquals(Arrays.asList("20:30", "21:00", "21:00", "21:00", "21:00", "21:00", "21:00"), stored.getDailyReviewTimes());
        // the saved times reschedule today's alarms
        int sent = 0;
        // String.valueOf turns a missing action into text, so endsWith never meets null; one
        // broadcast is expected for each of the two receivers.
        for (Intent b : shadowOf(p.getApplication()).getBroadcastIntents()) {
            String action = String.valueOf(b.getAction());
            sent += action.endsWith("SetTodayDailyPlanAlarmReceiver") || action.endsWith("SetTodayDailyReviewAlarmReceiver") ? 1 : 0;
        }
        assertEquals(2, sent);
        DoitApp.doitAPI().sync();
        assertTrue(server.items(email, "user").get(0).get("remind_daily_review").getAsBoolean());
        // the times travel with the user: another device's nickname change pulled back keeps them
        JsonObject nickname = new JsonObject();
        nickname.addProperty("nickname", "Elsewhere");
        // The server gets a user item carrying only a nickname, which the next sync pulls.
        server.putItem(email, "user", nickname);
        DoitApp.doitAPI().sync();
        assertEquals("Elsewhere", DoitApp.user().getNickname());
        assertEquals(stored.getDailyPlanningTimes(), DoitApp.user().getDailyPlanningTimes());
        assertEquals(stored.getDailyReviewTimes(), DoitApp.user().getDailyReviewTimes());
    }
}
