/*
 * Walks the account info and date-and-time settings screens, then checks the values in the local
 * user DAO and on the fake server after a sync. Each sub-screen is built from the intent the
 * previous screen started, found with next(). Results come back through receiveResult, because
 * Robolectric does not pass them to the caller by itself. The avatar upload runs as its own
 * DoitService start, picked out of the started services and run with onStartCommand after the
 * sync.
 */
package im.doit.pro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.Calendar;

import im.doit.pro.DoitTestBase;
import im.doit.pro.StartApp;
import im.doit.pro.activity.AccountInfoActivity;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.SettingsActivity;
import im.doit.pro.activity.UserDateAndTimeFormatActivity;
import im.doit.pro.activity.UserDateFormatActivity;
import im.doit.pro.activity.UserGenderEditActivity;
import im.doit.pro.activity.UserNicknameEditActivity;
import im.doit.pro.activity.UserTimeFormatActivity;
import im.doit.pro.activity.UserWeekStartsOnActivity;
import im.doit.pro.model.User;
import im.doit.pro.service.DoitService;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

/**
 * Native graphics mode renders real pixels, which the screenshots and the PNG the fake camera
 * writes rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountSettingsTest extends DoitTestBase {

    private static Intent next(Activity activity, Class<?> expected) {
        // Takes the next activity the screen started and asserts its class. If nothing was
        // started, the null intent makes the getComponent call throw.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Nickname, gender and avatar edited from Settings > Account info, saved and synced. */
    @Test
    public void accountInfoEditsAreSavedAndSynced() throws Exception {
        String email = signUpAndLogin();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.account_info).performClick();
        Intent toInfo = next(settings, AccountInfoActivity.class);
        AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class, toInfo).setup().get();

        // Nickname: spaces only keep Save disabled; a real name is returned, saved and shown.
        info.findViewById(R.id.nickname).performClick();
        Intent toNick = next(info, UserNicknameEditActivity.class);
        UserNicknameEditActivity nick = Robolectric.buildActivity(UserNicknameEditActivity.class, toNick).setup().get();
        EditText field = nick.findViewById(R.id.nickname);
        // Three spaces must not count as a nickname; " Neo " later shows and saves as "Neo".
        field.setText("   ");
        assertFalse(nick.findViewById(R.id.save_btn).isEnabled());
        field.setText(" Neo ");
        nick.findViewById(R.id.save_btn).performClick();
        assertTrue(nick.isFinishing());
        // The editor's result intent is handed to the account screen by hand, standing in for the
        // system returning it.
        shadowOf(info).receiveResult(toNick, Activity.RESULT_OK, shadowOf(nick).getResultIntent());

        // Gender: a tap saves and closes.
        info.findViewById(R.id.gender).performClick();
        Intent toGender = next(info, UserGenderEditActivity.class);
        UserGenderEditActivity gender = Robolectric.buildActivity(UserGenderEditActivity.class, toGender).setup().get();
        gender.findViewById(R.id.female).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gender).getResultCode());
        // Gender returns no data intent; the choice is already saved, as the DAO check below
        // shows.
        shadowOf(info).receiveResult(toGender, Activity.RESULT_OK, null);

        // Avatar: take a photo, the camera writes the file, the app stores and uploads it.
        info.findViewById(R.id.avatar_wrap).performClick();
        // The latest dialog is the avatar menu, whose item 0 takes a photo through an
        // IMAGE_CAPTURE intent.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        Intent camera = shadowOf(info).getNextStartedActivity();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 400 by 300 bitmap of one colour is written as PNG to the EXTRA_OUTPUT path, doing the
        // camera's part.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        try (FileOutputStream fos = new FileOutputStream(out.getPath())) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        Intent upload;
        // Other service starts are skipped until the one whose SYNC_TYPE is TYPE_UPLOAD_AVATARS; a
        // missing extra reads as 0.
        do {
            upload = shadowOf(info).getNextStartedService();
        } while (upload.getIntExtra(DoitService.SYNC_TYPE, 0) != DoitService.TYPE_UPLOAD_AVATARS);

        assertEquals("Neo", ((TextView) info.findViewById(R.id.nickname).findViewById(R.id.content)).getText().toString());
        ShadowLooper.idleMainLooper();
        StartApp.screenshot(info, "/tmp/settings-I1.png");
        // All three fields are read back from the DAO, not from the screen, to prove they were
        // stored.
        assertEquals("Neo", DoitApp.persist().userDao.findCurrentUser(email).getNickname());
        assertEquals("female", DoitApp.persist().userDao.findCurrentUser(email).getGender());
        assertNotNull(DoitApp.persist().userDao.findCurrentUser(email).getAvatar());

        assertTrue(DoitApp.doitAPI().sync().isSucces());
        // The upload service runs only after the sync, and the server's user item then carries an
        // avatar_id.
        Robolectric.buildService(DoitService.class, upload).create().get().onStartCommand(upload, 0, 1);
        ShadowLooper.idleMainLooper();
        JsonObject remote = server.items(email, "user").get(0);
        assertEquals("Neo", remote.get("nickname").getAsString());
        assertEquals("female", remote.get("gender").getAsString());
        assertTrue(remote.has("avatar_id"));
    }

    /** Date format, time format, week start and working hours, saved, shown and synced. */
    @Test
    public void dateAndTimeFormatsAreSavedAndUsed() throws Exception {
        String email = signUpAndLogin();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The controller is kept so the hub can be paused and resumed once its sub-screens are
        // done.
        settings.findViewById(R.id.date_and_time_format).performClick();
        ActivityController<UserDateAndTimeFormatActivity> hub = Robolectric.buildActivity(
                UserDateAndTimeFormatActivity.class, next(settings, UserDateAndTimeFormatActivity.class)).setup();
        UserDateAndTimeFormatActivity formats = hub.get();

        formats.findViewById(R.id.date_format).performClick();
        UserDateFormatActivity date = Robolectric.buildActivity(UserDateFormatActivity.class,
                next(formats, UserDateFormatActivity.class)).setup().get();
        RadioGroup group = date.findViewById(R.id.formats);
        ((RadioButton) group.getChildAt(1)).performClick();
        assertTrue(date.isFinishing());

        formats.findViewById(R.id.time_format).performClick();
        UserTimeFormatActivity time = Robolectric.buildActivity(UserTimeFormatActivity.class,
                next(formats, UserTimeFormatActivity.class)).setup().get();
        time.findViewById(R.id.hour_time_12).performClick();

        formats.findViewById(R.id.week_starts_on).performClick();
        UserWeekStartsOnActivity week = Robolectric.buildActivity(UserWeekStartsOnActivity.class,
                next(formats, UserWeekStartsOnActivity.class)).setup().get();
        RadioGroup days = week.findViewById(R.id.groups);
        ((RadioButton) days.getChildAt(1)).performClick();

        // Working hours: each step of the picker is saved at once; start 09:00, end 17:30.
        formats.findViewById(R.id.working_hours).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The counts 18 and 13 depend on the picker's default times and step size; changing either
        // changes the expected 09:00 and 17:30.
        for (int i = 0; i < 18; i++) {
            dialog.findViewById(R.id.pre_start_btn).performClick();
        }
        for (int i = 0; i < 13; i++) {
            dialog.findViewById(R.id.next_end_btn).performClick();
        }
        dialog.findViewById(R.id.close_btn).performClick();

        // The rows are read only after the hub has gone through onPause and onResume.
        hub.pause().resume();
        assertEquals("dd/mm/yyyy", content(formats, R.id.date_format));
        assertEquals(formats.getString(R.string.hour_time_12), content(formats, R.id.time_format));
        assertEquals(formats.getString(R.string.sunday), content(formats, R.id.week_starts_on));
        assertEquals("09:00 - 17:30", content(formats, R.id.working_hours));
        StartApp.screenshot(formats, "/tmp/settings-I2.png");

        User saved = DoitApp.persist().userDao.findCurrentUser(email);
        assertEquals("dd/mm/yyyy", saved.getDateFormat());
        // The 12-hour choice is stored as the number 12.
        assertEquals(12, saved.getTimeFormat());
        assertEquals("Sunday", saved.getWeekStart());
        assertEquals("09:00", saved.getWorkingStartTime());

        // Lists show dates in the chosen formats.
        Calendar c = Calendar.getInstance();
        c.set(2031, Calendar.MARCH, 4, 15, 5);
        // With the saved formats the day comes before the month, and hour 15 prints as 03 with PM.
        assertEquals("04/03/2031 03:05 PM", DateUtils.formatDateHourMinute(c));
        // The week start is also used as a Calendar constant, here Calendar.SUNDAY.
        assertEquals(Calendar.SUNDAY, UserUtils.getDayOfWeekStart());

        assertTrue(DoitApp.doitAPI().sync().isSucces());
        JsonObject remote = server.items(email, "user").get(0);
        assertEquals("dd/mm/yyyy", remote.get("date_format").getAsString());
        assertEquals(12, remote.get("time_format").getAsInt());
        assertEquals("Sunday", remote.get("week_start").getAsString());
        // The end time is checked on the server, and the start time locally above.
        assertEquals("17:30", remote.get("working_end_time").getAsString());
    }

    private static String content(Activity activity, int row) {
        // Like the helper in ReminderScreensTest, but for any Activity; it reads the value shown
        // in a row's content TextView.
        return ((TextView) activity.findViewById(row).findViewById(R.id.content)).getText().toString();
    }
}
