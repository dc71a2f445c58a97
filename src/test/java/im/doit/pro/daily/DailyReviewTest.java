/*
 * Drives one full daily review through the screens as a user would. It stores a rated review for
 * yesterday and makes five Today tasks: two completed with estimates and three open, the last of
 * them sent to a contact. It then opens the review from Home's menu and walks the pager page by
 * page. Each page's buttons are pressed and their effect is read back from the stored task. The
 * done page's rating and notes are saved, and the chart page's figures are checked against the
 * tasks. The shared image is decoded, and a sync is checked to carry the review to the test
 * server. The helpers keep no state and read the activity's pager afresh on each call.
 */
package im.doit.pro.daily;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import im.doit.pro.DoitTestBase;
import im.doit.pro.StartApp;
import im.doit.pro.activity.DailyReviewActivity;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.SelectContactsActivity;
import im.doit.pro.model.Contact;
import im.doit.pro.model.DailyReview;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class DailyReviewTest extends DoitTestBase {

    /**
     * Builds a contact whose user id, email and name are all the given address, so one string
     * identifies it in every field.
     */
    static Contact contact(String email) {
        Contact c = new Contact();
        c.setUserId(email);
        c.setEmail(email);
        c.setName(email);
        return c;
    }

    /**
     * Makes a Today task with the given estimate in minutes, the unit the chart totals use (60 +
     * 30 gives the 90.0 checked at the end). It saves the task with a log entry and completes it
     * through the DAO when asked.
     */
    static Task task(String title, int estimated, boolean complete) {
        Task t = DailyPlanTest.newTask(BoxType.today, title);
        t.setEstimatedTime(estimated);
        DoitApp.persist().taskDao.updateAndSaveLog(t);
        if (complete) {
            DoitApp.persist().taskDao.complete(t);
        }
        return t;
    }

    /**
     * Moves the pager to page i with a smooth scroll and lets it land. The scroll only advances
     * when computeScroll runs, so each round gives 500 ms of looper time and then one
     * computeScroll. The looper is then drained so the new page's fragment is attached.
     */
    static void page(DailyReviewActivity a, int i) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        pager.setCurrentItem(i, true);
        // the frames the system draws while the page settles
        for (int f = 0; f < 3; f++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            pager.computeScroll();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The action bar title shows position over count, such as 1/5.
     */
    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.task_actionbar_title)).getText().toString();
    }

    /** The task shown on the current page, found by the title the page shows. */
    static Task shown(DailyReviewActivity a, Task... tasks) {
        ViewPager p = a.findViewById(R.id.viewpager);
        // The adapter keeps the fragment made for each position, and matching its title back to a
        // task makes the check independent of the pager's order.
        Fragment f = ((DailyReviewActivity.DailyPlanPagerAdapter) p.getAdapter()).getRegisteredFragment(p.getCurrentItem());
        String title = ((TextView) f.getView().findViewById(R.id.title)).getText().toString();
        for (Task t : tasks) {
            if (t.getTitle().equals(title)) {
                // Reloads the task from the database by uuid, so the assertions see what the
                // page's buttons saved rather than the test's own object.
                return DoitApp.persist().taskDao.findByUUIDAndRepeatNo(t.getUuid(), null);
            }
        }
        // No task matches, and the failure message is the shown title.
        throw new AssertionError(title);
    }

    @Test
    public void reviewTheDay() throws Exception {
        // Returns the account's email, used at the end to read the server's items.
        String email = DailyPlanTest.makePro();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Yesterday gets a rated review, so it does not count as unreviewed, and the menu then
        // opens today's review, as the date extra asserts.
        DailyReview old = new DailyReview();
        // The review's uuid is its day in repeat-number form and doubles as its date.
        old.setUuid(DateUtils.formatRepeatNo(yesterday));
        old.setDate(old.getUuid());
        old.setRate(3);
        DoitApp.persist().dailyReviewDao.createAndSaveLog(old);
        // Two completed tasks with estimates of 60 and 30, three open; the fifth is the one sent
        // before the review opens.
        Task[] all = {task("Report", 60, true), task("Slides", 30, true), task("Call Anna", 0, false),
                task("Gift", 0, false), task("Order", 0, false)};
        ArrayList<Contact> bob = new ArrayList<>(List.of(contact("bob@example.com")));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Sends the last task to the contact with the final flag false; the review later trashes
        // it from its own page.
        TaskUtils.sendTask(home, all[4], bob, false);
        shadowOf(home).clickMenuItem(R.id.action_daily_review);
        // The menu item's intent is captured rather than run, then used to build the review
        // activity by hand.
        Intent intent = shadowOf(home).getNextStartedActivity();
        String today = DateUtils.formatRepeatNo(Calendar.getInstance());
        assertEquals(today, intent.getStringExtra("daily_review_date"));
        DailyReviewActivity a = Robolectric.buildActivity(DailyReviewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        StartApp.screenshot(a, "/tmp/daily-f2-task.png");
        // The title counts pages from 1, while the pager's indexes start at 0.
        assertEquals("1/5", title(a));

        // completed tasks: spent time from the picker
        Task done = shown(a, all);
        // On a completed task the move-to-tomorrow button is hidden, and time spent is set from a
        // time picker instead.
        assertTrue(done.isCompleted());
        assertEquals(View.GONE, a.findViewById(R.id.tomorrow_btn).getVisibility());
        a.findViewById(R.id.record_time_spent_btn).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 1 h 30 min in the picker is stored as 90 minutes of spent time.
        picker.updateTime(1, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(90, shown(a, all).getSpentTime());
        page(a, 1);
        assertTrue(shown(a, all).isCompleted());

        // not completed: move to tomorrow and comment; send the next one
        page(a, 2);
        // Page index 2 is the third page, shown as 3/5.
        assertEquals("3/5", title(a));
        Task open = shown(a, all);
        assertFalse(open.isCompleted());
        a.findViewById(R.id.tomorrow_btn).performClick();
        assertTrue(shown(a, all).isTomorrow());
        // The comment dialog's text is saved as a task comment, found by the task's uuid.
        a.findViewById(R.id.add_comment_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.content)).setText("ask about Friday");
        d.findViewById(R.id.ok_btn).performClick();
        assertEquals("ask about Friday", DoitApp.persist().taskCommentDao.findByTask(open.getUuid(), null).get(0).getContent());
        page(a, 3);
        // Send opens contact selection, and its result is fed back with the contact list under the
        // contacts key, which makes the shown task an assignment.
        a.findViewById(R.id.send_btn).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectContactsActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("contacts", bob));
        assertTrue(shown(a, all).isAssignment());

        // the sent task: trash it
        page(a, 4);
        // The title check ties index 4 to the sent task before it is trashed.
        assertEquals("Order", shown(a, all).getTitle());
        ((ViewGroup) a.findViewById(R.id.bottombar_wrap)).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DoitApp.persist().taskDao.findByUUIDAndRepeatNo(all[4].getUuid(), null).isTrashed());

        // done page: rating and notes, saved and synced
        assertEquals(4, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        Button save = a.findViewById(R.id.done_btn);
        assertFalse("nothing rated yet", save.isEnabled());
        View stars = a.findViewById(R.id.star_4);
        // Tapping star 4 twice leaves star 3 as the rating. The second tap on the same star steps
        // it back by one, as the selection check and the stored rate of 3 show.
        stars.performClick();
        stars.performClick();
        ((EditText) a.findViewById(R.id.review_comment)).setText("Good day");
        ShadowLooper.idleMainLooper();
        assertTrue(a.findViewById(R.id.star_3).isSelected() && !a.findViewById(R.id.star_4).isSelected());
        StartApp.screenshot(a, "/tmp/daily-f2-done.png");
        save.performClick();
        // Saving is given two seconds of looper time before the stored review is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DailyReview saved = DoitApp.persist().dailyReviewDao.findByDate(today);
        assertEquals(3, saved.getRate());
        assertEquals("Good day", saved.getNotes());
        // There is one review info per task, the trashed task included.
        assertEquals(5, saved.getTaskReviewInfos().size());
        // chart page: figures from the day's tasks, shared as one image
        ViewPager pager = a.findViewById(R.id.viewpager);
        assertEquals(5, pager.getCurrentItem());
        // Saving moves the pager on to the chart at index 5, and that fragment's arguments hold
        // the figures.
        Bundle fig = ((DailyReviewActivity.DailyPlanPagerAdapter) pager.getAdapter()).getRegisteredFragment(5).getArguments();
        // There are 2 completed tasks and 1 open one (the sent task). The task moved to tomorrow
        // is the 1 deferred, and the trashed task is not counted. Estimates 60 + 30 give 90.0, and
        // the spent total is the 90 set in the picker plus 0.
        assertEquals("2 1 1 90.0 90.0", fig.getInt("completed_count") + " " + fig.getInt("uncompleted_count") + " "
                + fig.getInt("deferred_count") + " " + fig.getFloat("total_estimated_time") + " " + fig.getFloat("total_spent_time"));
        StartApp.screenshot(a, "/tmp/daily-f2-chart.png");
        a.findViewById(R.id.share_btn).performClick();
        // Share starts a chooser, and the real send intent is carried in its EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        byte[] file = Files.readAllBytes(Paths.get(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        Files.write(Paths.get("/tmp/daily-f2-share.png"), file);
        Bitmap png = BitmapFactory.decodeByteArray(file, 0, file.length);
        // The streamed image is taller than the on-screen chart area, so the shared picture holds
        // more than that view alone.
        assertTrue(png.getHeight() > a.findViewById(R.id.chart_wrap).getHeight());

        DoitApp.doitAPI().sync();
        JsonObject up = null;
        // Scans the server's daily reviews for today's, skipping reviews for other days; the last
        // match wins.
        for (JsonObject r : server.items(email, "daily_reviews")) {
            up = today.equals(r.get("date").getAsString()) ? r : up;
        }
        assertEquals(3, up.get("rate").getAsInt());
        assertEquals("Good day", up.get("notes").getAsString());
        // On the server the per-task infos are under task_review_info, five as locally.
        assertEquals(5, up.getAsJsonArray("task_review_info").size());
    }
}
