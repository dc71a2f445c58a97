/*
 * Drives the reminder pipeline end to end under Robolectric. Tasks with reminders are saved
 * through the app's DAO. The shadow AlarmManager is searched for the one alarm aimed at
 * ReminderSendReceiver, that alarm is fired, and the DoitReminderService intent it starts is run
 * by hand so the popup, the notification and the vibration can be checked. The static helpers
 * share the Robolectric application and its shadows, and they must run in order (save, fire, run),
 * because each step consumes what the step before it queued. ReminderScreensTest imports these
 * helpers statically. The last test checks that the weekend switch of ReminderSettingsActivity
 * saves only once the fake server reports paid dates.
 */
package im.doit.pro.reminder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.CompoundButton;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import im.doit.pro.DoitTestBase;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.ReminderSettingsActivity;
import im.doit.pro.activity.RemindPopupActivity;
import im.doit.pro.db.metadata.ReminderMessage;
import im.doit.pro.model.Reminder;
import im.doit.pro.model.Repeater;
import im.doit.pro.model.RepeaterDaily;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.model.enums.RepeaterMode;
import im.doit.pro.receiver.ReminderSendReceiver;
import im.doit.pro.service.DoitReminderService;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

/**
 * Next reminder -> alarm -> ReminderSendReceiver -> DoitReminderService -> popup / notification,
 * the next-reminder rule, and the pro-gated weekend setting of G3.
 */
public class ReminderFlowTest extends DoitTestBase {

    /**
     * One minute in milliseconds; every reminder offset in these tests is a multiple of it, so 2 *
     * MIN is 120000.
     */
    static final long MIN = 60_000;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAlarmManager alarms() {
        // The shadow lets the test list pending alarms and fire them at once instead of waiting
        // for their trigger time.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Builds an absolute-time reminder with a fresh UUID. The tests pass "popup" or "email" as
     * mode. The all-day case below switches the view to "relative".
     */
    static Reminder reminder(String mode, long at) {
        Reminder r = new Reminder();
        r.setUuid(UUID.randomUUID().toString());
        r.setMode(mode);
        r.setView("absolute");
        r.setTime(DateUtils.convertToDate(at));
        return r;
    }

    /** Saves a task through the app's DAO, as the task screen does, and lets its broadcasts run. */
    static Task saveTask(String title, Repeater repeater, Calendar startAt, Reminder... reminders) {
        Task t = new Task();
        t.setUuid(UUID.randomUUID().toString());
        t.setName(title);
        t.setAttribute(Attribute.plan);
        t.setStartAt(startAt);
        t.setRepeater(repeater);
        // The varargs are copied into a new list, so a call with no reminders still gives the task
        // an empty list rather than null.
        ArrayList<Reminder> list = new ArrayList<>();
        for (Reminder r : reminders) {
            list.add(r);
        }
        t.setReminders(list);
        DoitApp.persist().taskDao.createAndSaveLog(t);
        // Without idling, the alarm reads that follow could run before the app has rescheduled for
        // this task.
        ShadowLooper.idleMainLooper();
        return t;
    }

    /**
     * Shortcut for a plain task starting now, with one popup reminder per time given. For example,
     * ("Twice", now + 5 * MIN, now + 3 * MIN) gives one task two reminders, stored in that order.
     */
    static Task saveTask(String title, long... popupAt) {
        Reminder[] rs = new Reminder[popupAt.length];
        for (int i = 0; i < popupAt.length; i++) {
            rs[i] = reminder("popup", popupAt[i]);
        }
        return saveTask(title, null, Calendar.getInstance(), rs);
    }

    /** The pending alarms that carry a reminder to ReminderSendReceiver. */
    static List<ScheduledAlarm> reminderAlarms() {
        List<ScheduledAlarm> list = new ArrayList<>();
        // The shadow holds every alarm the app scheduled, so the list is narrowed by the intent
        // action of each PendingIntent.
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (ReminderSendReceiver.ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                list.add(a);
            }
        }
        return list;
    }

    static long nextReminderAt() {
        // Asserting exactly one alarm checks the rule that only the soonest reminder has a pending
        // alarm, not one alarm per reminder.
        assertEquals(1, reminderAlarms().size());
        return reminderAlarms().get(0).triggerAtTime;
    }

    /** Fires the one pending reminder alarm and returns the service intent ReminderSendReceiver started. */
    static Intent fireReminderAlarm() {
        assertEquals(1, reminderAlarms().size());
        ScheduledAlarm alarm = reminderAlarms().get(0);
        // The PendingIntent's intent must name the app's own package.
        assertEquals(app().getPackageName(), shadowOf(alarm.operation).getSavedIntent().getPackage());
        alarms().fireAlarm(alarm);
        // Idling lets ReminderSendReceiver handle the fired broadcast and start the service.
        ShadowLooper.idleMainLooper();
        Intent service;
        // Other services started along the way are skipped. If no DoitReminderService intent was
        // queued, getNextStartedService returns null and the loop throws a NullPointerException,
        // failing the test.
        do {
            service = shadowOf(app()).getNextStartedService();
        } while (!DoitReminderService.class.getName().equals(service.getComponent().getClassName()));
        return service;
    }

    /** Runs DoitReminderService as the system runs an IntentService, then delivers what it broadcast. */
    static DoitReminderService runReminderService(Intent intent) {
        // create() runs only onCreate. onHandleIntent is protected, so it is called by reflection
        // on the test thread instead of an IntentService worker thread.
        DoitReminderService service = Robolectric.buildService(DoitReminderService.class, intent).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // Delivers the broadcasts and activity starts the service queued, so callers can inspect
        // them right after.
        ShadowLooper.idleMainLooper();
        return service;
    }

    static ReminderMessage message(Intent popup) {
        // The popup intent's extras are parsed back into the message the popup would show, to read
        // its title and task uuid.
        return new ReminderMessage(app(), popup.getExtras());
    }

    @Test
    public void dueReminderPopsUpNotifiesAndSchedulesTheNext() {
        signUpAndLogin();
        long now = System.currentTimeMillis();
        // The later task is saved first, so the alarm must come from comparing times, not from
        // save order: now + MIN wins over now + 2 * MIN.
        Task later = saveTask("Call Bob", now + 2 * MIN);
        Task sooner = saveTask("Pay rent", now + MIN);
        assertEquals(now + MIN, nextReminderAt());

        DoitReminderService service = runReminderService(fireReminderAlarm());

        ShadowVibrator vibrator = shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE));
        // The service's vibration pattern has six entries.
        assertEquals(6, vibrator.getPattern().length);
        Intent popup = shadowOf(app()).getNextStartedActivity();
        assertEquals(RemindPopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Pay rent", message(popup).title);
        assertEquals(sooner.getUuid(), message(popup).uuid);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Pay rent", shadowOf(n).getContentTitle().toString());
        // the next reminder is scheduled after this one went out
        assertEquals(now + 2 * MIN, nextReminderAt());
        // Firing the second alarm delivers the later task, and with both reminders spent no
        // reminder alarm stays pending.
        runReminderService(fireReminderAlarm());
        assertEquals(later.getUuid(), message(shadowOf(app()).getNextStartedActivity()).uuid);
        assertTrue(reminderAlarms().isEmpty());
    }

    static Task stored(Task t) {
        // A null repeat number loads the task itself rather than a repeat instance, so the test
        // sees what the app wrote back, such as completion or added snooze reminders.
        return DoitApp.persist().taskDao.findByUUIDAndRepeatNo(t.getUuid(), null);
    }

    @Test
    public void nextReminderIsTheEarliestPopupStillDueToday() {
        signUpAndLogin();
        long now = System.currentTimeMillis();
        // Each of the next four tasks is a candidate that must lose: one already past, one a day
        // ahead, an email reminder, and a completed task.
        saveTask("Past", now - MIN);
        saveTask("Tomorrow", now + 24 * 60 * MIN);
        saveTask("By mail", null, Calendar.getInstance(), reminder("email", now + MIN));
        Task done = saveTask("Done", now + 2 * MIN);
        DoitApp.persist().taskDao.complete(done);
        ShadowLooper.idleMainLooper();
        // The reminders are given out of order (5 then 3 minutes), so the 3-minute one must be
        // picked by time.
        Task twice = saveTask("Twice", now + 5 * MIN, now + 3 * MIN);
        assertEquals(now + 3 * MIN, nextReminderAt());

        // the alarm took the first of the queue; the rest is used up one reminder at a time
        assertEquals(now + 5 * MIN, DoitApp.getLastReminder().reminderTime);
        // The first call took the 5-minute reminder, so a second call finds the queue empty.
        assertNull(DoitApp.getLastReminder());

        // with no reminder left, the pending alarm goes too
        DoitApp.persist().taskDao.complete(stored(twice));
        // Completing the last task with reminders must also cancel the pending alarm, not leave it
        // ringing for a done task.
        ShadowLooper.idleMainLooper();
        assertTrue(reminderAlarms().isEmpty());

        // an all-day task's relative reminder rings at the user's working start time
        Calendar work = Calendar.getInstance();
        // Seconds and milliseconds are cleared because "HH:mm" keeps only the minute. The expected
        // trigger time has to match that to the millisecond.
        work.add(Calendar.MINUTE, 2);
        work.set(Calendar.SECOND, 0);
        work.set(Calendar.MILLISECOND, 0);
        DoitApp.user().setWorkingStartTime(DateUtils.format(work, "HH:mm"));
        // The working start time is saved through the user DAO, the source the rescheduling reads
        // the user from.
        DoitApp.persist().userDao.updateAndSaveLog(DoitApp.user());
        // A relative reminder placed at the start of today; its ring time is expected to come from
        // the working start time, two minutes from now.
        Reminder onTheDay = reminder("popup", DateUtils.startOfToday().getTimeInMillis());
        onTheDay.setView("relative");
        Task allDay = saveTask("Plan the day", null, DateUtils.startOfToday(), onTheDay);
        allDay.setAllDay(true);
        // The all-day flag is applied in a second save, and the alarm is read after that update.
        DoitApp.persist().taskDao.updateAndSaveLog(allDay);
        ShadowLooper.idleMainLooper();
        assertEquals(work.getTimeInMillis(), nextReminderAt());
    }

    @Test
    public void reminderAheadOfARepeatBuildsItsInstance() {
        signUpAndLogin();
        // Daily repeater with a cycle of 1, starting two days ahead, while its reminder rings in
        // one minute.
        Repeater daily = new Repeater();
        daily.setMode(RepeaterMode.daily);
        RepeaterDaily everyDay = new RepeaterDaily();
        everyDay.setCycle(1);
        daily.setDaily(everyDay);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 2);
        Task master = saveTask("Standup", daily, start, reminder("popup", System.currentTimeMillis() + MIN));
        String repeatNo = DateUtils.formatRepeatNo(start);
        // Before the alarm fires, no instance exists for that repeat number.
        assertNull(DoitApp.persist().taskDao.findByUUIDAndRepeatNo(master.getUuid(), repeatNo));

        runReminderService(fireReminderAlarm());

        // After the service runs, an instance with the master's title is stored under the start
        // date's repeat number.
        Task instance = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(master.getUuid(), repeatNo);
        assertEquals("Standup", instance.getTitle());
        assertEquals("Standup", message(shadowOf(app()).getNextStartedActivity()).title);
    }

    @Test
    public void weekendSwitchSavesTheUserOnlyForPro() {
        String email = signUpAndLogin();
        JsonObject planOn = new JsonObject();
        // Turning on the daily plan reminder on the server and syncing is what enables the weekend
        // switch checked below.
        planOn.addProperty("remind_daily_plan", true);
        server.putItem(email, "user", planOn);
        DoitApp.doitAPI().sync();
        ReminderSettingsActivity activity = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        CompoundButton weekends = activity.findViewById(R.id.remind_me_on_weekends).findViewById(R.id.switch_btn);
        assertTrue(weekends.isEnabled());
        // Without paid dates, the click leaves the switch unchecked, shows the "not pro dialog"
        // fragment and keeps the user's flag false.
        weekends.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(weekends.isChecked());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("not pro dialog"));
        assertFalse(DoitApp.user().isPlanReviewRemindOnWeekends());

        long now = System.currentTimeMillis();
        // Paid from one day ago (24 * 60 * MIN = 86400000 ms) to thirty days ahead; the sync
        // brings that status down before the second click.
        server.setPayDates(email, now - 24 * 60 * MIN, now + 30 * 24 * 60 * MIN);
        DoitApp.doitAPI().sync();
        weekends.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DoitApp.user().isPlanReviewRemindOnWeekends());
        // This sync pushes the saved flag, and the server's user item then holds
        // plan_review_remind_on_weekends as true.
        DoitApp.doitAPI().sync();
        assertTrue(server.items(email, "user").get(0).get("plan_review_remind_on_weekends").getAsBoolean());
    }
}
