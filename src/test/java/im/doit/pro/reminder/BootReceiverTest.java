/*
 * Simulates a device reboot and checks what BootReceiver does afterwards. reboot cancels every
 * scheduled alarm, clears notifications and the reminder queue, and drains the started-service
 * record. bootCompleted then delivers the boot broadcast. When logged in, the test expects
 * DoitService to be started; running it is expected to reschedule the earliest reminder and post
 * notification 1 for smart add. When logged out, nothing is expected to start.
 */
package im.doit.pro.reminder;

import static im.doit.pro.reminder.ReminderFlowTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import im.doit.pro.DoitTestBase;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.SmartAddActivity;
import im.doit.pro.receiver.BootReceiver;
import im.doit.pro.service.DoitService;

/** After a reboot, BootReceiver restores the reminder alarm and the smart-add entry. */
public class BootReceiverTest extends DoitTestBase {

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** What a reboot wipes: pending alarms, posted notifications, the app's memory. */
    private static void reboot() {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            am.cancel(alarm.operation);
        }
        notifications().cancelAll();
        DoitApp.clearReminderQueue();
        // Drains the record of services started so far, so after boot getNextStartedService
        // returns only what the receiver started.
        while (shadowOf(app()).getNextStartedService() != null) {
        }
        // Every alarm is gone, so any alarm found later was set after the boot.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    private static void bootCompleted() {
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootRestoresReminderAlarmAndSmartAddWhenLoggedIn() {
        signUpAndLogin();
        long now = System.currentTimeMillis();
        // The reminders are 3 and 2 minutes ahead. The earlier one, now + 2 * MIN, is expected
        // next after boot even though it was saved second.
        saveTask("Call Bob", now + 3 * MIN);
        saveTask("Pay rent", now + 2 * MIN);
        reboot();

        bootCompleted();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(DoitService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records startService calls, so the service is created and started by
        // hand with the captured intent.
        Robolectric.buildService(DoitService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        assertEquals(now + 2 * MIN, nextReminderAt());
        Notification smartAdd = shadowOf(notifications()).getNotification(1);
        // The smart-add notification is expected at minimum priority, with a content intent that
        // opens SmartAddActivity.
        assertEquals(Notification.PRIORITY_MIN, smartAdd.priority);
        assertEquals(SmartAddActivity.class.getName(),
                shadowOf(smartAdd.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootDoesNothingWhenLoggedOut() {
        // No account is logged in here, so no service, notification or alarm is expected.
        bootCompleted();
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
