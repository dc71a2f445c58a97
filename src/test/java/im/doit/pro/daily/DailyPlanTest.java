/*
 * Tests daily planning from the home menu: an unpaid account gets no planning screen, while a paid
 * one walks today's tasks, picks more from the Next box, finishes and syncs. makePro signs a user
 * up, sets server pay dates from a day ago to thirty days ahead and syncs so the app sees the paid
 * state. newTask saves a titled task into the box of the given type. The last part checks that
 * Done returns to a page whose title was cleared instead of showing the done page.
 */
package im.doit.pro.daily;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import im.doit.pro.DoitTestBase;
import im.doit.pro.StartApp;
import im.doit.pro.activity.DailyPlanActivity;
import im.doit.pro.activity.DailyPlanOnNextActivity;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyPlanTest extends DoitTestBase {

    static String makePro() {
        String email = signUpAndLogin();
        long now = System.currentTimeMillis();
        // 86400000 ms is one day, so the paid period runs from yesterday to thirty days from now
        // and covers the current time.
        server.setPayDates(email, now - 86400000L, now + 30 * 86400000L);
        DoitApp.doitAPI().sync();
        return email;
    }

    static Task newTask(BoxType type, String title) {
        Task t = TaskUtils.createTask(DoitApp.persist().boxDao.findByType(type), null, null, null);
        t.setTitle(title);
        DoitApp.persist().taskDao.createAndSaveLog(t);
        return t;
    }

    @Test
    public void planTheDayWithTasksFromNext() throws Exception {
        String email = signUpAndLogin();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_daily_plan);
        // Without paid status the menu item starts no activity.
        assertNull("not pro: only the upgrade prompt", shadowOf(home).getNextStartedActivity());

        long now = System.currentTimeMillis();
        server.setPayDates(email, now - 86400000L, now + 30 * 86400000L);
        DoitApp.doitAPI().sync();
        // One task goes in Today and two in Next: the plan first pages only the Today task, and
        // the Next screen offers the other two.
        newTask(BoxType.today, "Write report");
        Task a = newTask(BoxType.next, "Call Anna");
        newTask(BoxType.next, "Buy milk");
        shadowOf(home).clickMenuItem(R.id.action_daily_plan);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DailyPlanActivity.class.getName(), intent.getComponent().getClassName());

        DailyPlanActivity plan = Robolectric.buildActivity(DailyPlanActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        StartApp.screenshot(plan, "/tmp/daily-f1-plan.png");
        assertEquals("1/1", ((TextView) plan.findViewById(R.id.task_actionbar_title)).getText().toString());
        plan.findViewById(R.id.done_btn).performClick();
        // Done and then Next hand over to the screen that lists the Next tasks.
        plan.findViewById(R.id.next_btn).performClick();
        intent = shadowOf(plan).getNextStartedActivity();
        assertEquals(DailyPlanOnNextActivity.class.getName(), intent.getComponent().getClassName());

        DailyPlanOnNextActivity next = Robolectric.buildActivity(DailyPlanOnNextActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        StartApp.screenshot(next, "/tmp/daily-f1-next.png");
        ListView list = next.findViewById(R.id.list_view);
        View mark = null;
        // Scans the visible rows for a shown mark-today button whose tagged Task has the first
        // Next task's uuid.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(R.id.mark_today_btn);
            if (v != null && v.getVisibility() == View.VISIBLE && ((Task) v.getTag()).getUuid().equals(a.getUuid())) {
                mark = v;
            }
        }
        mark.performClick();
        ShadowLooper.idleMainLooper();
        // Marking takes effect in storage at once; the task is looked up by uuid with no repeat
        // number.
        assertTrue(DoitApp.persist().taskDao.findByUUIDAndRepeatNo(a.getUuid(), null).isToday());
        next.findViewById(R.id.done_btn).performClick();
        intent = shadowOf(next).getNextStartedActivity();
        // The picked task returns to the plan as its unique uuid in the daily_plan_from_next_tasks
        // list extra.
        assertEquals(new ArrayList<>(java.util.List.of(a.getUniqUuid())), intent.getStringArrayListExtra("daily_plan_from_next_tasks"));

        plan = Robolectric.buildActivity(DailyPlanActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The plan rebuilt from that intent again has a single page.
        assertEquals("1/1", ((TextView) plan.findViewById(R.id.task_actionbar_title)).getText().toString());
        plan.findViewById(R.id.done_btn).performClick();
        ShadowLooper.idleMainLooper();
        StartApp.screenshot(plan, "/tmp/daily-f1-done.png");
        String summary = ((TextView) plan.findViewById(R.id.summary)).getText().toString();
        // The summary must contain 2, matching the two tasks now planned for today.
        assertTrue(summary, summary.contains("2"));
        plan.findViewById(R.id.finish_btn).performClick();
        assertTrue(plan.isFinishing());
        // Finishing stores today as the last time a daily plan was done.
        assertTrue(DateUtils.isToday(PrefUtils.getLastDailyPlanDoneTime()));

        DoitApp.doitAPI().sync();
        // After a sync, the server's copy of the picked task must carry the "plan" attribute.
        for (com.google.gson.JsonObject t : server.items(email, "tasks")) {
            if (t.get("uuid").getAsString().equals(a.getUuid())) {
                assertEquals("plan", t.get("attribute").getAsString());
            }
        }

        // Done brings back a page whose task can't be saved instead of the done page.
        plan = Robolectric.buildActivity(DailyPlanActivity.class).setup().get();
        ViewPager pager = plan.findViewById(R.id.viewpager);
        // Opening page 1 and idling creates its fragment, so its title field can be reached
        // through the fragment manager.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        EditText title = plan.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.title);
        // Clearing the title makes that page's task unsavable; Done on page 0 must then jump to
        // page 1, keep the done view hidden and show the required-title hint.
        title.setText("");
        pager.setCurrentItem(0);
        plan.findViewById(R.id.done_btn).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, plan.findViewById(R.id.done_wrap).getVisibility());
        assertEquals(plan.getString(R.string.title_required), title.getHint().toString());
    }
}
