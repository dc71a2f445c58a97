/*
 * Tests of the sync engine against the test server from SyncTestBase. They cover pushing local
 * edits and pulling other devices' records, recovery from a stale usn, checkout of a large
 * account, 401 handling, pro-only background and midnight alarms, crash upload, the calendar pull,
 * the avatar round trip, and nested parts of pulled records. Local records are written through the
 * DAOs' createAndSaveLog or updateAndSaveLog, so each write leaves an op log entry that a sync
 * uploads and then clears. The server gives every record a usn, and after a sync the client's max
 * USN must equal the largest usn on the server. Many steps only queue a service, and runServices
 * runs them, so the order of queuing and running matters.
 */
package im.doit.pro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.FileOutputStream;
import org.robolectric.shadows.ShadowAlertDialog;
import im.doit.pro.activity.AccountInfoActivity;
import im.doit.pro.activity.utils.ViewUtils;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.LoginAgainActivity;
import im.doit.pro.exception.DoitCrashException;
import im.doit.pro.model.Filter;
import im.doit.pro.model.OpLog.ItemType;
import im.doit.pro.model.Project;
import im.doit.pro.model.Tag;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.receiver.DoitSyncReceiver;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

public class SyncTest extends SyncTestBase {

    private static Task newTask(String title) {
        // A fresh uuid, the inbox attribute and the all-day flag make a valid task. Saving it with
        // a log marks it for upload on the next sync.
        Task t = new Task();
        t.setUuid(UUID.randomUUID().toString());
        t.setName(title);
        t.setAttribute(Attribute.inbox);
        t.setAllDay(true);
        DoitApp.persist().taskDao.createAndSaveLog(t);
        return t;
    }

    private static Map<String, JsonObject> byUuid(List<JsonObject> items) {
        Map<String, JsonObject> map = new HashMap<>();
        // Keyed by uuid, so a later item with the same uuid replaces an earlier one. An item
        // without a uuid makes getAsString throw, since get returns null.
        items.forEach(o -> map.put(o.get("uuid").getAsString(), o));
        return map;
    }

    private static long serverMaxUsn(String email) {
        // Starting at 0 makes an account with no items on the server give 0.
        long max = 0;
        // Covers all seven record types, because the client's max USN is compared against every
        // record, not only tasks.
        for (String type : new String[]{"user", "boxes", "filters", "tasks", "projects", "contexts", "tags"}) {
            for (JsonObject o : server.items(email, type)) {
                max = Math.max(max, o.get("usn").getAsLong());
            }
        }
        return max;
    }

    @Test
    public void syncMenuPushesLocalEditsAndPullsOtherDevices() {
        String email = signUpAndLogin();
        Task buy = newTask("Buy milk");
        Task call = newTask("Call Bob");
        // Completing one task and not the other checks that only the completed one gets a
        // completed time on the server; the other's stays JSON null.
        DoitApp.persist().taskDao.complete(call);
        Project project = new Project();
        project.setUuid(UUID.randomUUID().toString());
        project.setName("Garden");
        DoitApp.persist().projectDao.createAndSaveLog(project);
        TaskContext context = new TaskContext();
        context.setUuid(UUID.randomUUID().toString());
        context.setName("Office");
        DoitApp.persist().taskContextDao.createAndSaveLog(context);
        Tag tag = new Tag();
        tag.setUuid(UUID.randomUUID().toString());
        tag.setName("errand");
        DoitApp.persist().tagDao.createAndSaveLog(tag);
        JsonObject remote = new JsonObject();
        remote.addProperty("uuid", "from-phone");
        remote.addProperty("title", "Written on the phone");
        remote.addProperty("attribute", "next");
        // A record written by another device makes the same sync pull as well as push.
        server.putItem(email, "tasks", remote);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The menu item only queues the sync service; runServices carries it out.
        shadowOf(home).clickMenuItem(R.id.action_sync);
        runServices();

        Map<String, JsonObject> tasks = byUuid(server.items(email, "tasks"));
        assertEquals("Buy milk", tasks.get(buy.getUuid()).get("title").getAsString());
        assertTrue(tasks.get(call.getUuid()).get("completed").getAsLong() > 0);
        assertTrue(tasks.get(buy.getUuid()).get("completed").isJsonNull());
        assertEquals("Garden", server.items(email, "projects").get(0).get("name").getAsString());
        assertEquals("Office", server.items(email, "contexts").get(0).get("name").getAsString());
        assertEquals("errand", server.items(email, "tags").get(0).get("name").getAsString());
        // Uploaded edits leave no op log entries behind for tasks or projects.
        assertTrue(DoitApp.persist().opLogDao.findLogsByItemType(ItemType.task).isEmpty());
        assertTrue(DoitApp.persist().opLogDao.findLogsByItemType(ItemType.project).isEmpty());
        assertEquals("Written on the phone",
                DoitApp.persist().taskDao.findByUUIDAndRepeatNo("from-phone", null).getName());
        // After push and pull, the local max USN equals the largest usn across every record type
        // on the server.
        assertEquals(serverMaxUsn(email), DoitApp.getMaxUSN());
        // The finish broadcast has an action ending in SYNC_FINISH and carries response code 200.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i ->
                i.getAction().endsWith("SYNC_FINISH") && i.getIntExtra("response_code", 0) == 200));
        assertTrue(DoitApp.persist().lastSyncLogDao.isSuccess());
    }

    @Test
    public void staleUsnIsResyncedThenUploaded() {
        String email = signUpAndLogin();
        Task task = newTask("First title");
        // This first sync uploads the task, so the server row gets a usn to compare against later.
        DoitApp.doitAPI().sync();
        long usn = byUuid(server.items(email, "tasks")).get(task.getUuid()).get("usn").getAsLong();
        // the row lost its usn while the local max moved past it: the upload meets E906
        task = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(task.getUuid(), null);
        task.setName("Second title");
        DoitApp.persist().taskDao.updateAndSaveLog(task);
        // Setting the row's usn to 0 while its op log entry remains sets up the stale upload
        // described above.
        DoitApp.persist().taskDao.updateUsn(task.getUuid(), null, 0);
        // The sync still ends with 200. The edited title is stored under a higher usn than before,
        // and the op log is empty, so the rejected upload was retried after a resync.
        assertEquals(200, DoitApp.doitAPI().sync().code);
        JsonObject stored = byUuid(server.items(email, "tasks")).get(task.getUuid());
        assertEquals("Second title", stored.get("title").getAsString());
        assertTrue(stored.get("usn").getAsLong() > usn);
        assertTrue(DoitApp.persist().opLogDao.findLogsByItemType(ItemType.task).isEmpty());
    }

    @Test
    public void checkoutPagesUntilMaxUsn() {
        String email = userOfAnotherDevice();
        // 600 records on the server give checkout a large account to pull.
        for (int i = 0; i < 600; i++) {
            JsonObject t = new JsonObject();
            t.addProperty("uuid", "bulk-" + i);
            t.addProperty("title", "Bulk " + i);
            t.addProperty("attribute", "inbox");
            server.putItem(email, "tasks", t);
        }
        assertEquals(200, DoitApp.doitAPI().checkout(email, "secret1", "DOIT").code);
        // Every record lands locally, and both the in-memory and the saved max USN reach the
        // server's largest usn, so checkout kept pulling until it caught up.
        assertEquals(600, DoitApp.persist().taskDao.countInboxTotal());
        assertEquals(serverMaxUsn(email), DoitApp.getMaxUSN());
        assertEquals(serverMaxUsn(email), PrefUtils.getMaxUSN());
    }

    @Test
    public void unauthorizedSyncAsksToLoginAgain() {
        String email = signUpAndLogin();
        // the password was changed on the web
        PrefUtils.saveLoginInfo(email, "old-secret", "DOIT");
        shadowOf(app()).clearBroadcastIntents();
        new DoitSyncReceiver().onReceive(app(), new Intent(DoitSyncReceiver.ACTION).putExtra("sync_type", 100));
        runServices();
        // The 401 sets the login-again flag, sends no finish broadcast and starts
        // LoginAgainActivity.
        assertTrue(PrefUtils.getLoginAgain());
        assertTrue(DoitApp.isLoginAgain());
        assertNull(lastSyncFinish());
        assertEquals(LoginAgainActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // while logged out nothing syncs; the waiting screens are still told
        new DoitSyncReceiver().onReceive(app(), new Intent(DoitSyncReceiver.ACTION).putExtra("sync_type", 100));
        runServices();
        assertNotNull(lastSyncFinish());
        // In the login-again state the sync request still sends a finish broadcast, but with no
        // response code.
        assertFalse(lastSyncFinish().hasExtra("response_code"));
    }

    private static List<String> alarms() {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        List<String> list = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Each entry is "receiver sync-extra interval", the same form as the widget string
            // below, so entries can be matched as plain text.
            list.add(i.getComponent().getShortClassName() + " " + i.getStringExtra("im.doit.pro.service.DoitSyncService.SYNC")
                    + " " + a.interval);
        }
        return list;
    }

    private static Intent alarmIntent(String sync) {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Returns the first alarm aimed at DoitSyncReceiver with the given sync extra, or null
            // when none is set.
            if (i.getComponent().getClassName().equals(DoitSyncReceiver.class.getName())
                    && sync.equals(i.getStringExtra("im.doit.pro.service.DoitSyncService.SYNC"))) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void backgroundAndMidnightAlarmsForProOnly() {
        String email = signUpAndLogin();
        runServices();
        // The refresh-widget alarm repeats every 86400000 ms, one day.
        String widget = "im.doit.pro.receiver.RefreshWidgetReceiver im.doit.pro.service.DoitSyncService.SYNC_MIDNIGHT 86400000";
        assertTrue(alarms().toString(), alarms().contains(widget));
        // A free account has no background alarm, and a background intent sent by hand starts no
        // service.
        assertNull(alarmIntent("im.doit.pro.service.DoitSyncService.SYNC_BACKGROUND"));
        Intent bg = new Intent(DoitSyncReceiver.ACTION).putExtra("im.doit.pro.service.DoitSyncService.SYNC",
                "im.doit.pro.service.DoitSyncService.SYNC_BACKGROUND");
        new DoitSyncReceiver().onReceive(app(), bg);
        assertNull(shadowOf(app()).getNextStartedService());

        long now = System.currentTimeMillis();
        server.setPayDates(email, now - 86400000L, now + 30 * 86400000L);
        DoitApp.doitAPI().sync();
        // the changed user record asks the service to set the alarms up again (sync_type 500)
        assertEquals(500, shadowOf(app()).peekNextStartedService().getIntExtra("sync_type", 0));
        runServices();
        assertTrue(alarms().toString(), alarms().contains(
                "im.doit.pro.receiver.DoitSyncReceiver im.doit.pro.service.DoitSyncService.SYNC_BACKGROUND 900000"));
        assertFalse(alarms().toString(), alarms().contains(widget));

        Task task = newTask("Synced in the background");
        new DoitSyncReceiver().onReceive(app(), alarmIntent("im.doit.pro.service.DoitSyncService.SYNC_BACKGROUND"));
        runServices();
        // Firing the background alarm's own intent uploads the task created after the alarms were
        // set.
        assertTrue(byUuid(server.items(email, "tasks")).containsKey(task.getUuid()));

        new DoitSyncReceiver().onReceive(app(), alarmIntent("im.doit.pro.service.DoitSyncService.SYNC_MIDNIGHT"));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i ->
                "im.doit.pro.widget.WidgetCalendarProvider.update_selected_date_to_today".equals(i.getAction())));
        assertEquals(100, shadowOf(app()).getNextStartedService().getIntExtra("sync_type", 0));
    }

    @Test
    public void crashIsUploadedByTheNextSync() {
        String email = signUpAndLogin();
        // Login installs the crash handler as the default uncaught exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DoitCrashException);
        DoitCrashException.getInstance().handleException(app(), new IllegalStateException("boom one"));
        DoitCrashException.getInstance().handleException(app(), new IllegalArgumentException("boom two"), "in sync");
        // Each handled exception, with or without an extra message, leaves one agenterror op log
        // entry.
        assertEquals(2, DoitApp.persist().opLogDao.findLogsByItemType(ItemType.agenterror).size());
        DoitApp.doitAPI().sync();
        List<JsonObject> aes = server.items(email, "aes");
        // The next sync uploads both entries to the server's "aes" list, extra message included,
        // and clears the local entries.
        assertEquals(2, aes.size());
        assertTrue(aes.toString(), aes.toString().contains("boom one"));
        assertTrue(aes.toString(), aes.toString().contains("in sync"));
        assertTrue(DoitApp.persist().opLogDao.findLogsByItemType(ItemType.agenterror).isEmpty());
    }

    @Test
    public void calendarPullIsProOnlyAndShowsTheServersAnswer() {
        String email = signUpAndLogin();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_gcal_sync);
        runServices();
        // For a free account the calendar menu shows the not-pro dialog with the standard limit
        // message.
        assertEquals(ViewUtils.getText(R.string.limit_standard_msg), dialogBody(home, "not pro dialog"));

        long now = System.currentTimeMillis();
        server.setPayDates(email, now - 86400000L, now + 30 * 86400000L);
        DoitApp.doitAPI().sync();
        shadowOf(home).clickMenuItem(R.id.action_gcal_sync);
        runServices();
        Intent finish = lastSyncFinish();
        assertEquals("im.doit.pro.service.DoitSyncService.SYNC_GCAL_FINISH", finish.getStringExtra("sync_type"));
        // As pro, the pull's finish broadcast carries code 412, and the result dialog asks for a
        // Google token.
        assertEquals(412, finish.getIntExtra("response_code", 0));
        assertEquals(ViewUtils.getText(R.string.gcal_require_google_token), dialogBody(home, "DIALOG_TAG_GCAL_RESULT"));
    }

    @Test
    public void avatarGoesUpAndComesBackOnAnotherDevice() throws Exception {
        String email = signUpAndLogin();
        runServices();
        AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        info.findViewById(R.id.avatar_wrap).performClick();
        // Item 0 of the avatar dialog starts the camera for a result, with an EXTRA_OUTPUT file
        // URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // A 400 by 300 red PNG written to that path stands in for the photo; the result data is
        // null because the image is read from the file.
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        runServices();
        // After the services run, the server's user record has an avatar_id and no user op log
        // entry remains.
        assertNotNull(server.items(email, "user").get(0).get("avatar_id"));
        assertTrue(DoitApp.persist().opLogDao.findLogsByItemType(ItemType.user).isEmpty());

        // the same account checked out on a fresh device downloads the picture
        String uuid = DoitApp.user().getUuid();
        // Clearing prefs, the "japan" credentials and all data except login info, plus the queue
        // of started services, leaves the device like a fresh one.
        PrefUtils.clearPrefs();
        DoitApp.doitAPI().clearCredentials("japan");
        DoitApp.clearDataExceptLoginInfo();
        shadowOf(app()).clearStartedServices();
        DoitApp.doitAPI().checkout(email, "secret1", "DOIT");
        // Checkout alone brings no avatar; the download happens only when the queued services run.
        assertNull(DoitApp.persist().userDao.findByUUID(uuid).getAvatar());
        runServices();
        Bitmap back = DoitApp.persist().userDao.findByUUID(uuid).getAvatar();
        assertNotNull(back);
        // The downloaded bitmap keeps the uploaded colour at (5, 5).
        assertEquals(Color.RED, back.getPixel(5, 5));
    }

    @Test
    public void pulledRecordsKeepTheirNestedParts() {
        String email = signUpAndLogin();
        JsonObject project = new JsonObject();
        project.addProperty("uuid", "p-web");
        project.addProperty("name", "House");
        server.putItem(email, "projects", project);
        // JsonParser.parseString accepts the single-quoted, unquoted-key form. The task nests its
        // project by uuid, two tags and a reminder list.
        JsonObject task = JsonParser.parseString("{uuid:'t-web',title:'Paint',attribute:'next',project:'p-web',"
                + "tags:['home','weekend'],reminders:[{uuid:'r1',mode:'popup',time:1893456000000,view:'relative'}]}")
                .getAsJsonObject();
        server.putItem(email, "tasks", task);
        long now = System.currentTimeMillis();
        assertFalse(UserUtils.isValidPro());
        // Pay dates from one day back to one day ahead make the account pro, so the same sync also
        // updates the user record.
        server.setPayDates(email, now - 86400000L, now + 86400000L);
        DoitApp.doitAPI().sync();

        Task pulled = DoitApp.persist().taskDao.findByUUIDAndRepeatNo("t-web", null);
        assertEquals(Arrays.asList("home", "weekend"), pulled.getTags());
        assertEquals("popup", pulled.getReminders().get(0).getMode());
        // The pulled task's project uuid resolves to the pulled project.
        assertEquals("House", DoitApp.persist().projectDao.findByUUID(pulled.getProject()).getName());
        assertTrue(UserUtils.isValidPro());
        Filter high = DoitApp.persist().filterDao.findAllNotHiddenNotDelete().stream()
                .filter(f -> "High priority".equals(f.getName())).findFirst().get();
        assertEquals(Arrays.asList(3), high.getPriorities());
    }
}
