/*
 * Exercises reminders of a timed, planned task that starts tomorrow at 10:00. The first test uses
 * the reminder dialog: its list of offset rows, with switches and up/down steppers, and its add
 * button, which opens a date picker for an absolute reminder. It then checks the reminders stored
 * on the task, the summary text and the update op log. The second test opens the detail activity
 * as a reminder popup, where a snooze button stores one absolute reminder about five minutes ahead
 * and closes the popup.
 */
package im.doit.pro.task;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import im.doit.pro.DoitTestBase;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.Reminder;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

public class TaskReminderTest extends DoitTestBase {

    /**
     * Tomorrow at 10:00:00.000 local time; seconds and millis are zeroed so that reminder offsets
     * come out in whole minutes.
     */
    private static Calendar tomorrowAt10() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    /**
     * Not all-day, with the plan attribute and a start time; it is saved through createAndSaveLog
     * so the activity and later reloads find it.
     */
    private static Task plannedTask(String title, Calendar start) {
        Task task = TaskUtils.createTask(null, null, null, null);
        task.setTitle(title);
        task.setAllDay(false);
        task.setAttribute(Attribute.plan);
        task.setStartAt(start);
        DoitApp.persist().taskDao.createAndSaveLog(task);
        return task;
    }

    /**
     * Integer division truncates. For example, a reminder at 9:50 for a 10:00 start gives 600000
     * ms / 60000 = 10.
     */
    private static long minutesBefore(Calendar start, Reminder reminder) {
        return (start.getTimeInMillis() - reminder.getTime().getTimeInMillis()) / 60000;
    }

    @Test
    public void remindersOnTimeRelativeAndAbsoluteAreSaved() {
        signUpAndLogin();
        Calendar start = tomorrowAt10();
        Task task = plannedTask("Dentist", start);
        TaskDetailActivity activity = TaskDetailTest.open(task);
        // The reminder row is clicked only after edit_more has been clicked.
        activity.findViewById(R.id.edit_more).performClick();
        activity.findViewById(R.id.reminder).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.list_view);
        // Offered: on time and 5 minutes ahead. Switch on the first, step the second up to 10.
        assertEquals(2, list.getAdapter().getCount());
        ((CompoundButton) list.getAdapter().getView(0, null, list).findViewById(R.id.switch_btn)).setChecked(true);
        // Steps the 5-minute row up to 10, which the final check reads back as 10 minutes before
        // the start.
        list.getAdapter().getView(1, null, list).findViewById(R.id.up_btn).performClick();
        // A spare 5-minute row is added; stepping it down wraps to 2 days ahead, then it is switched off.
        assertEquals(3, list.getAdapter().getCount());
        View spare = list.getAdapter().getView(2, null, list);
        spare.findViewById(R.id.down_btn).performClick();
        ((CompoundButton) list.getAdapter().getView(2, null, list).findViewById(R.id.switch_btn)).setChecked(false);
        // Adds an absolute reminder: today is picked in the date picker, then confirmed.
        dialog.findViewById(R.id.add_btn).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.today_btn).performClick();
        picker.findViewById(R.id.ok_btn).performClick();
        // The same date picked a second time is the same reminder: it is saved once.
        dialog.findViewById(R.id.add_btn).performClick();
        picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.today_btn).performClick();
        picker.findViewById(R.id.ok_btn).performClick();
        // The dialog's ok saves the reminders; rows that are switched off, such as the spare one,
        // are not among the three saved.
        dialog.findViewById(R.id.ok_btn).performClick();

        // The saved order is the absolute reminder for today, then on time (0 minutes), then 10
        // minutes before.
        List<Reminder> saved = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(task.getUuid(), null).getReminders();
        assertEquals(3, saved.size());
        assertFalse(saved.get(0).isRelative());
        assertEquals(0, TaskDetailTest.daysFromToday(saved.get(0).getTime()));
        assertEquals(0, minutesBefore(start, saved.get(1)));
        assertEquals(10, minutesBefore(start, saved.get(2)));
        // The reminder row's summary shows the plural text for 3.
        assertEquals(activity.getString(R.string.n_reminders_formatter, 3),
                ((android.widget.TextView) activity.findViewById(R.id.reminder).findViewById(R.id.content)).getText().toString());
        // Saving reminders records an update op log for the task itself.
        assertFalse(DoitApp.persist().opLogDao.findLogsByOpTypeAndItemId(OpLog.OpType.update, task.getUuid(), null).isEmpty());
    }

    @Test
    public void snoozeFromReminderPopupAddsReminderAfterSnoozeTime() {
        signUpAndLogin();
        Task task = plannedTask("Call mum", tomorrowAt10());
        // These two flags make this a reminder popup, which shows the snooze area checked below.
        TaskDetailActivity activity = Robolectric.buildActivity(TaskDetailActivity.class, new Intent()
                .putExtra("task", task).putExtra("is_detail_popup", true).putExtra("is_reminder_view", true))
                .setup().get();
        // Lets posted UI work run before visibility is read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reminder_snooze_wrap).getVisibility());
        // Taken before the click, so the stored time minus before covers the snooze delay plus the
        // time the click takes.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.reminder_snooze).performClick();
        assertTrue(activity.isFinishing());
        ArrayList<Reminder> reminders = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(task.getUuid(), null).getReminders();
        assertEquals(1, reminders.size());
        long minutes = (reminders.get(0).getTime().getTimeInMillis() - before) / 60000;
        // With truncating division, an accepted range of 4 to 5 whole minutes leaves room for that
        // gap.
        assertTrue(minutes >= 4 && minutes <= 5);
        // Snoozing stores an absolute time, not an offset from the task's start.
        assertFalse(reminders.get(0).isRelative());
    }
}
