/*
 * Covers the ways text becomes a task: text shared from other apps, the notes length limit, the
 * smart-add screen opened from the notification and the home widget, and the parser that reads
 * start and due dates out of free text. Shared text must survive a login detour and is cut to fit
 * the title and notes fields. The notes limit is 2000 characters or 20000, depending on whether
 * the account has pay dates on the server. Parsed phrases are checked for hour, day, month and
 * weekday against the current clock.
 */
package im.doit.pro.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import im.doit.pro.DoitTestBase;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.LoginActivity;
import im.doit.pro.activity.ReceiveOtherAppData;
import im.doit.pro.activity.SmartAddActivity;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.model.Task;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.SmartAddUtils;
import im.doit.pro.v4.R;
import im.doit.pro.widget.WidgetAddProvider;

public class SmartAddTest extends DoitTestBase {

    /**
     * A new char array holds only '\0', which replace then swaps for c. So n of 0 gives an empty
     * string.
     */
    private static String repeat(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void sharedTextBecomesTaskWithCutNotes() {
        Context app = RuntimeEnvironment.getApplication();
        // 300 'a's followed by 2200 'b's, 2500 characters in all, more than either the title or
        // the notes can hold.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, repeat('a', 300) + repeat('b', 2200));
        // The share intent must resolve first to ReceiveOtherAppData. It is then made explicit so
        // the same intent can be built into that activity.
        assertEquals(ReceiveOtherAppData.class.getName(),
                app.getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.name);
        share.setClassName(app, ReceiveOtherAppData.class.getName());
        // Logged out: log in first.
        Activity loggedOut = Robolectric.buildActivity(ReceiveOtherAppData.class, share).setup().get();
        Intent login = shadowOf(loggedOut).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // In the same task, so the login's result comes back and the text goes on to the editor.
        assertEquals(0, login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        signUpAndLogin();
        // Once the user is logged in, a successful login result makes the same activity go on to
        // the task editor.
        shadowOf(loggedOut).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(TaskDetailActivity.class.getName(),
                shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
        // A share with no text gives nothing to save, so the activity closes at once.
        Activity empty = Robolectric.buildActivity(ReceiveOtherAppData.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain")).setup().get();
        assertTrue(empty.isFinishing());
        Activity receive = Robolectric.buildActivity(ReceiveOtherAppData.class, share).setup().get();
        // The editor is started for a result. That result, returned below, lets the receiving
        // activity finish.
        Intent edit = shadowOf(receive).getNextStartedActivityForResult().intent;
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        detail.findViewById(R.id.save_btn).performClick();
        shadowOf(receive).receiveResult(edit, Activity.RESULT_OK, null);
        assertTrue(receive.isFinishing());
        Task task = DoitApp.persist().taskDao.findInbox().get(0);
        // The title keeps the first 255 characters, all 'a's. The notes hold 2000 characters, the
        // limit for an account without pay dates.
        assertEquals(repeat('a', 255), task.getTitle());
        assertEquals(2000, task.getNotes().length());
    }

    @Test
    public void notesLengthLimitFollowsProGate() {
        String email = signUpAndLogin();
        Task task = TaskDetailTest.newTask("Essay", null);
        EditText notes = TaskDetailTest.open(task).findViewById(R.id.notes);
        // Without pay dates, 2500 typed characters are cut to 2000.
        notes.setText(repeat('x', 2500));
        assertEquals(2000, notes.length());
        long now = System.currentTimeMillis();
        // A paid period from one day back to one day ahead, synced so the client sees it.
        server.setPayDates(email, now - 86400000L, now + 86400000L);
        DoitApp.doitAPI().sync();
        // A fresh screen is opened after the sync, and its field cuts 25000 characters to 20000.
        notes = TaskDetailTest.open(task).findViewById(R.id.notes);
        notes.setText(repeat('x', 25000));
        assertEquals(20000, notes.length());
    }

    @Test
    public void smartAddFromNotificationAndWidgetParsesDates() {
        signUpAndLogin();
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Building the home screen posts a notification, and its content intent must target
        // SmartAddActivity.
        ArrayList<Notification> posted = new ArrayList<>(shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
        Intent fromBar = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(SmartAddActivity.class.getName(), fromBar.getComponent().getClassName());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates a widget with the add layout. Clicking its wrap view, after the looper runs,
        // must start the same activity.
        int id = widgets.createWidget(WidgetAddProvider.class, R.layout.widget_add);
        widgets.getViewFor(id).findViewById(R.id.widget_wrap).performClick();
        ShadowLooper.idleMainLooper();
        Intent fromWidget = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SmartAddActivity.class.getName(), fromWidget.getComponent().getClassName());

        SmartAddActivity activity = Robolectric.buildActivity(SmartAddActivity.class, fromBar).setup().get();
        EditText input = activity.findViewById(R.id.smart_add_input);
        // Submitting empty input sets the title_required hint.
        activity.findViewById(R.id.smart_add_btn).performClick();
        assertEquals(activity.getString(R.string.title_required), input.getHint().toString());
        input.setText("Call Tom tomorrow 3pm");
        activity.findViewById(R.id.smart_add_btn).performClick();
        // Three days ahead: never today or tomorrow, so the task stays in the inbox.
        Calendar due = DateUtils.startOfToday();
        due.add(Calendar.DATE, 3);
        // With Locale.US, %tA prints the full English weekday name of the date three days ahead,
        // so the phrase names a due weekday.
        input.setText(String.format(Locale.US, "Pay rent due %tA", due));
        activity.findViewById(R.id.smart_add_btn).performClick();

        // Call Tom must land in the tomorrow list, start at 15:00 and not be all-day. The rent
        // task must be in the inbox with its deadline on the chosen weekday.
        Task call = DoitApp.persist().taskDao.findTomorrow().get(0);
        assertEquals("Call Tom tomorrow 3pm", call.getTitle());
        assertFalse(call.isAllDay());
        assertEquals(15, call.getStartAt().get(Calendar.HOUR_OF_DAY));
        Task rent = DoitApp.persist().taskDao.findInbox().get(0);
        assertEquals(due.get(Calendar.DAY_OF_WEEK), rent.getEndAt().get(Calendar.DAY_OF_WEEK));
        ListView added = activity.findViewById(R.id.list_view);
        // Only two entries are listed, so the empty submit added none. The first one's text ends
        // with the tomorrow success message.
        assertEquals(2, added.getAdapter().getCount());
        assertTrue(added.getAdapter().getItem(0).toString().endsWith(activity.getString(R.string.smartadd_success_tomorrow)));
    }

    /**
     * Returns only the parsed start date, or null when the parser finds no date in the text.
     */
    private static Calendar start(String text) {
        SmartAddUtils.SmartAddDate date = SmartAddUtils.getInstance().parseStartAt(text);
        return date == null ? null : date.date;
    }

    @Test
    public void smartAddParsesDatePhrases() {
        signUpAndLogin();
        SmartAddUtils parser = SmartAddUtils.getInstance();
        Calendar today = Calendar.getInstance();

        Calendar dinner = start("dinner at 7pm");
        assertEquals(19, dinner.get(Calendar.HOUR_OF_DAY));
        // The result must be later than the moment captured above.
        assertTrue(dinner.after(today));
        Calendar meet = start("Meet 2026-03-05 9:30");
        // %tF %<tR formats the same Calendar as yyyy-MM-dd HH:mm, so the date and 09:30 are
        // checked together.
        assertEquals("2026-03-05 09:30", String.format("%tF %<tR", meet));
        Calendar dentist = start("Dentist mar 5th");
        assertEquals(Calendar.MARCH, dentist.get(Calendar.MONTH));
        assertEquals(5, dentist.get(Calendar.DAY_OF_MONTH));
        // Must not be before now, whatever the current date is.
        assertFalse(dentist.before(today));
        // A number after "in", "on" or a month is the month or the day, not a time.
        Calendar rent = start("Pay rent on 5");
        assertEquals(5, rent.get(Calendar.DAY_OF_MONTH));
        // Calendar months start at 0, so "in 3" must give Calendar.MARCH, whose value is 2.
        assertEquals(Calendar.MARCH, start("Taxes in 3").get(Calendar.MONTH));
        Calendar vet = start("Vet march 5 at 3pm");
        // %tm prints the month counting from 1, so "03-05 15" means March 5 at 15:00.
        assertEquals("03-05 15", String.format("%tm-%<td %<tH", vet));
        Calendar trip = start("Trip next monday");
        assertEquals(Calendar.MONDAY, trip.get(Calendar.DAY_OF_WEEK));
        long oven = start("Check oven 2 hours from now").getTimeInMillis() - today.getTimeInMillis();
        // Two hours is 7200000 ms. The check allows a gap of 60000 ms, one minute, for time that
        // passes while parsing.
        assertTrue(Math.abs(oven - 2 * 3600000L) < 60000L);
        assertFalse(parser.parseStartAt("dinner at 7pm").allDay);
        assertEquals(15, start("Call Bob 3 pm").get(Calendar.HOUR_OF_DAY));
        long nap = start("Nap 1.25 hours from now").getTimeInMillis() - today.getTimeInMillis();
        // 1.25 hours is 75 minutes, or 4500000 ms, with the same one-minute allowance.
        assertTrue(Math.abs(nap - 75 * 60000L) < 60000L);
        Calendar call = start("Remind mom 2 days from now at 5pm");
        assertEquals(17, call.get(Calendar.HOUR_OF_DAY));
        // One phrase sets both the day and the hour: two days after the start of today, at 17:00.
        assertEquals(2, DateUtils.diffDay(call, DateUtils.startOfToday()));

        // Two dates, or none, give nothing.
        assertNull(start("today tomorrow"));
        assertNull(start("plain words"));
        // Only a "due", "deadline" or "endline" phrase is a deadline.
        assertNull(parser.parseEndAt("Trip next monday"));
        // "due friday" and "due on friday" must both give a Friday deadline.
        assertEquals(Calendar.FRIDAY, parser.parseEndAt("Pay rent due friday").date.get(Calendar.DAY_OF_WEEK));
        assertEquals(Calendar.FRIDAY, parser.parseEndAt("Pay rent due on friday").date.get(Calendar.DAY_OF_WEEK));
        assertEquals("2026-03-05", String.format("%tF", parser.parseEndAt("Report deadline 2026-03-05").date));
    }
}
