/*
 * Checks the reminder settings screen and what the reminder service does with those settings.
 * Values are changed through the list dialogs, switches and style buttons of
 * ReminderSettingsActivity. A reminder is then driven through ReminderFlowTest's static helpers to
 * confirm a detail popup in TaskDetailActivity, no notification, no vibration and a started
 * ringtone. The second test feeds four reminders into one RemindPopupActivity through newIntent
 * and presses a different button on each page. Helpers idle the main looper after clicks, so
 * dialog fragments and click effects are in place before anything is read.
 */
package im.doit.pro.reminder;

import static im.doit.pro.reminder.ReminderFlowTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import im.doit.pro.DoitTestBase;
import im.doit.pro.StartApp;
import im.doit.pro.activity.RemindPopupActivity;
import im.doit.pro.activity.ReminderSettingsActivity;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Reminder;
import im.doit.pro.model.Task;
import im.doit.pro.service.DoitReminderService;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.v4.R;

/** The reminder screens: settings saved and used, and the popup's buttons. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReminderScreensTest extends DoitTestBase {

    private static ListView dialogList(ReminderSettingsActivity activity, int rowId, String tag) {
        // After the click, idling applies the DialogFragment transaction. Otherwise the tag lookup
        // returns null and the cast dialog's getView call throws.
        activity.findViewById(rowId).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return dialog.getView().findViewById(R.id.list_view);
    }

    private static void clickRow(ListView list, int position) {
        // performItemClick needs a row view, so the adapter builds a fresh one; the position
        // doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static String content(ReminderSettingsActivity activity, int rowId) {
        // Each settings row shows its current value in a child TextView with id content.
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void settingsAreSavedAndUsedByTheNextReminder() throws Exception {
        signUpAndLogin();
        // Inserting this row into the media store makes a sound file the ringtone list can offer;
        // its DATA column holds the path the app saves.
        ContentValues bell = new ContentValues();
        bell.put(MediaStore.Audio.Media.TITLE, "Morning bell");
        bell.put(MediaStore.MediaColumns.DISPLAY_NAME, "bell.mp3");
        bell.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/");
        // a sound file in the device's storage, as the media store lists it
        Cursor stored = app().getContentResolver().query(app().getContentResolver().insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, bell), null, null, null, null);
        // The query runs on the inserted row's own URI, so the cursor holds that single row.
        stored.moveToFirst();
        String bellPath = stored.getString(stored.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        ReminderSettingsActivity activity = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();

        // The third entry (index 2) of the snooze list is 15 minutes, as the assertions show; the
        // row's text is checked against the same formatter.
        clickRow(dialogList(activity, R.id.reminder_snooze_time, "set reminder snooze time"), 2);
        assertEquals(15, LocalSettings.getReminderSnoozeTime());
        assertEquals(ViewUtils.format(R.string.n_min_formatter, 15), content(activity, R.id.reminder_snooze_time));

        ListView ringtones = dialogList(activity, R.id.reminder_ringtone, "set reminder ringtone");
        // Row 0 of the ringtone list carries the vibrate switch rather than a sound; index 2 then
        // selects the inserted bell.
        View vibrate = ringtones.getAdapter().getView(0, null, ringtones);
        ((CompoundButton) vibrate.findViewById(R.id.switch_btn)).performClick();
        clickRow(ringtones, 2);
        ((View) ringtones.getParent()).getRootView().findViewById(R.id.ok_btn).performClick();
        // Vibrate, ringtone path and row text are checked only after OK has been pressed.
        ShadowLooper.idleMainLooper();
        assertFalse(LocalSettings.isVibrate());
        assertEquals(bellPath, LocalSettings.getUrlRingtone());
        assertEquals("Morning bell", content(activity, R.id.reminder_ringtone));

        // Turning this off is why the reminder later leaves no notification.
        activity.findViewById(R.id.reminder_is_show_in_notification).findViewById(R.id.switch_btn).performClick();
        assertFalse(LocalSettings.isReminderShowInNotification());

        View titlePop = activity.findViewById(R.id.titlepop);
        View detailPop = activity.findViewById(R.id.detailpop);
        // The title popup style is the preselected one, and choosing detail deselects it.
        assertTrue(titlePop.isSelected());
        detailPop.performClick();
        assertFalse(titlePop.isSelected());
        // tapping the chosen style again clears it
        detailPop.performClick();
        assertNull(LocalSettings.getReminderPopupStyle());
        assertFalse(detailPop.isSelected());
        // The third press sets "detail_pop", which makes the service open TaskDetailActivity
        // instead of RemindPopupActivity.
        detailPop.performClick();
        assertEquals("detail_pop", LocalSettings.getReminderPopupStyle());
        ShadowLooper.idleMainLooper();
        StartApp.screenshot(activity, "/tmp/reminder-G3.png");

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // An empty MediaInfo for any source lets the shadow player accept the bell path; the
        // listener keeps each player created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // the ringtone sounds only while the notification volume is up
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // The task is saved after all settings, so the alarm and service run with them.
        Task task = saveTask("Pay rent", System.currentTimeMillis() + MIN);
        DoitReminderService service = runReminderService(fireReminderAlarm());

        Intent detail = shadowOf(app()).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("is_detail_popup", false));
        assertEquals(task.getUuid(), ((Task) detail.getSerializableExtra("task")).getUuid());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // No notifications because show-in-notification was switched off.
        assertEquals(0, shadowOf(nm).size());
        // A null pattern means the service never vibrated, matching the vibrate switch turned off.
        assertNull(shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        // Exactly one player was created, and it reached STARTED, so the chosen bell played.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // the detail popup snoozes by the chosen 15 minutes
        TaskDetailActivity popup = Robolectric.buildActivity(TaskDetailActivity.class, detail).setup().get();
        // Idling lets the detail popup finish setting up before the screenshot and the snooze
        // click.
        ShadowLooper.idleMainLooper();
        StartApp.screenshot(popup, "/tmp/reminder-G1-detail.png");
        popup.findViewById(R.id.reminder_snooze).performClick();
        ShadowLooper.idleMainLooper();
        // Snooze adds a second reminder to the stored task instead of moving the first.
        List<Reminder> reminders = stored(task).getReminders();
        assertEquals(2, reminders.size());
        long snoozeIn = reminders.get(1).getTime().getTimeInMillis() - System.currentTimeMillis();
        // The window allows for time passed between the click and this check: 15 minutes minus a
        // few milliseconds passes, and more than 15 minutes fails.
        assertTrue(snoozeIn > 14 * MIN && snoozeIn <= 15 * MIN);
        assertTrue(popup.isFinishing());
    }

    /** Clicks a button on the popup page that shows the given task title. */
    static void clickOnPage(RemindPopupActivity popup, String title, int buttonId) {
        // Pages are matched by their task_title text, so the test does not depend on the pager's
        // page order.
        ViewGroup pager = popup.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.equals(((TextView) page.findViewById(R.id.task_title)).getText().toString())) {
                page.findViewById(buttonId).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no child page shows the title.
        fail("no page for " + title);
    }

    @Test
    public void popupDismissesCompletesSnoozesAndViews() throws Exception {
        signUpAndLogin();
        // Style and snooze time are written straight to preferences, skipping the settings screen
        // covered above.
        PrefUtils.saveReminderPopupStyle("title_pop");
        LocalSettings.saveReminderSnoozeTime(10);
        long now = System.currentTimeMillis();
        // Four tasks one minute apart, so each fireReminderAlarm call delivers the next one in
        // order.
        Task[] tasks = {saveTask("Water plants", now + MIN), saveTask("Buy milk", now + 2 * MIN),
                saveTask("Email Ann", now + 3 * MIN), saveTask("Book flight", now + 4 * MIN)};
        ActivityController<RemindPopupActivity> controller = null;
        for (int i = 0; i < tasks.length; i++) {
            runReminderService(fireReminderAlarm());
            Intent popup = shadowOf(app()).getNextStartedActivity();
            // The first popup intent creates the activity; later ones arrive through newIntent, so
            // all four reminders end up as pages of one activity.
            if (controller == null) {
                controller = Robolectric.buildActivity(RemindPopupActivity.class, popup).setup();
            } else {
                controller.newIntent(popup);
            }
            ShadowLooper.idleMainLooper();
        }
        RemindPopupActivity activity = controller.get();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification per reminder, since show-in-notification is on by default here.
        assertEquals(4, shadowOf(nm).size());
        // The page indicator is shown when the popup holds several pages.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.indicator).getVisibility());
        StartApp.screenshot(activity, "/tmp/reminder-G1-popup.png");

        // Dismissing leaves the task open and adds no snooze reminder: only its original reminder
        // remains.
        clickOnPage(activity, "Water plants", R.id.positive_btn);
        assertNull(stored(tasks[0]).getCompleted());
        assertEquals(1, stored(tasks[0]).getReminders().size());

        clickOnPage(activity, "Buy milk", R.id.complete_btn);
        assertNotNull(stored(tasks[1]).getCompleted());

        // Snoozing uses the saved 10 minutes, so the new reminder lies between 9 and 10 minutes
        // from now.
        clickOnPage(activity, "Email Ann", R.id.snooze_btn);
        List<Reminder> snoozed = stored(tasks[2]).getReminders();
        assertEquals(2, snoozed.size());
        long snoozeAt = snoozed.get(1).getTime().getTimeInMillis() - System.currentTimeMillis();
        assertTrue(snoozeAt > 9 * MIN && snoozeAt <= 10 * MIN);

        // The negative button opens that task in TaskDetailActivity and finishes the popup.
        clickOnPage(activity, "Book flight", R.id.negative_btn);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(tasks[3].getUuid(), ((Task) view.getSerializableExtra("task")).getUuid());
        assertTrue(activity.isFinishing());
        // every page closed its own notification; dismiss left only its own
        assertEquals(1, shadowOf(nm).size());
    }
}
