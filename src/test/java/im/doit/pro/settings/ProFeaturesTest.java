/*
 * Tests of the paid features reached from settings. One test covers the upgrade screen's purchase
 * path when in-app billing is unavailable. The other covers the Evernote flow, which is gated by
 * pro status, from linking through attaching a picked note to a task and opening it. makePro
 * grants pro by giving the account pay dates on the test server and syncing, so the local user
 * record learns of the subscription. next checks and returns the next started intent. The Evernote
 * test carries one task through the detail screen, the database and the note viewer, so its steps
 * must run in order.
 */
package im.doit.pro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import im.doit.pro.DoitTestBase;
import im.doit.pro.StartApp;
import im.doit.pro.activity.AttachFromEvernoteActivity;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.SettingsActivity;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.activity.UpgradeToProActivity;
import im.doit.pro.activity.ViewNotesActivity;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.utils.DEvernoteUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProFeaturesTest extends DoitTestBase {

    private static Intent next(Activity activity, Class<?> expected) {
        // Consumes the next started intent; if none was started, the intent is null and the check
        // throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void makePro(String email) {
        // The paid period runs from one day ago (86400000 ms) to thirty days ahead, so now falls
        // inside it. The sync pulls the changed user record, which the pro check below reads.
        server.setPayDates(email, System.currentTimeMillis() - 86400000L, System.currentTimeMillis() + 30 * 86400000L);
        assertTrue(DoitApp.doitAPI().sync().isSucces());
        assertTrue(UserUtils.isValidPro());
    }

    /** Buy now runs through the real BillingProcessor; with no Play Store it stays unpaid. */
    @Test
    public void upgradeToProStaysUnpaidWithoutPlayStore() throws Exception {
        signUpAndLogin();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.upgrade_to_pro).performClick();
        UpgradeToProActivity upgrade = Robolectric.buildActivity(UpgradeToProActivity.class,
                next(settings, UpgradeToProActivity.class)).setup().get();
        // Runs work posted during setup before the click; the second idle lets the billing failure
        // post its toast before the assertions.
        ShadowLooper.idleMainLooper();
        upgrade.findViewById(R.id.buy_now_btn).performClick();
        ShadowLooper.idleMainLooper();
        StartApp.screenshot(upgrade, "/tmp/settings-I5.png");
        assertEquals(upgrade.getString(R.string.in_app_billing_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(upgrade.getString(R.string.tip_for_free_account),
                ((TextView) upgrade.findViewById(R.id.account_type_message)).getText().toString());
        // A fresh sync after the failed purchase still reports a free account.
        assertTrue(DoitApp.doitAPI().sync().isSucces());
        assertFalse(UserUtils.isValidPro());
    }

    /** Evernote behind the pro gate: link (to the sign-in), attach a picked note to a task, view it. */
    @Test
    public void evernoteLinkAttachAndView() throws Exception {
        String email = signUpAndLogin();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.evernote).performClick();
        ShadowLooper.idleMainLooper();
        // Without pro, the click only adds a dialog fragment tagged "not pro dialog" and shows no
        // service list.
        assertNotNull(settings.getFragmentManager().findFragmentByTag("not pro dialog"));

        makePro(email);
        settings.findViewById(R.id.evernote).performClick();
        AlertDialog services = (AlertDialog) ShadowDialog.getLatestDialog();
        // Once pro, the same row offers a two-item list; item 0 starts linking and creates the
        // Evernote client.
        assertEquals(2, services.getListView().getCount());
        shadowOf(services).clickOnItem(0);
        assertNotNull(DoitApp.evernote());
        // The sign-in stand-in never links, so the row still offers the link.
        assertFalse(DEvernoteUtils.isAuth());
        assertEquals(settings.getString(R.string.link_to_evernote), ((TextView) settings.findViewById(R.id.evernote)
                .findViewById(R.id.label)).getText().toString());

        // The task is saved with an op log entry in the inbox and handed to the detail screen as
        // the "task" extra.
        Task task = TaskUtils.createTask(null, null, null, null);
        task.setTitle("Read the report");
        task.setAttribute(Attribute.inbox);
        DoitApp.persist().taskDao.createAndSaveLog(task);
        Intent open = new Intent().putExtra("task", task);
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, open).setup().get();
        detail.findViewById(R.id.add_evernote_btn).performClick();
        Intent pick = next(detail, AttachFromEvernoteActivity.class);
        AttachFromEvernoteActivity attach = Robolectric.buildActivity(AttachFromEvernoteActivity.class, pick).setup().get();
        // The picker shows its sign-in area because the account is not linked.
        assertEquals(View.VISIBLE, attach.findViewById(R.id.auth_wrap).getVisibility());
        StartApp.screenshot(attach, "/tmp/settings-I4-attach.png");

        // What the picker returns once a note is chosen after sign-in.
        Intent note = new Intent().putExtra("evernote_note_guid", "g-1").putExtra("evernote_note_title", "Report notes")
                .putExtra("evernote_note_share_url", "https://www.evernote.com/shard/s1/sh/g-1/k1");
        // Delivers the picker's result straight to the detail screen for the pick intent, carrying
        // the note's guid, title and share URL as extras.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, note);
        ShadowLooper.idleMainLooper();
        StartApp.screenshot(detail, "/tmp/settings-I4-task.png");
        Task saved = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(task.getUuid(), null);
        // The detail screen stores the chosen note as one media item on the task, titled with the
        // note title.
        assertEquals(1, saved.getMedias().size());
        assertEquals("Report notes", saved.getMedias().get(0).getTitle());

        ViewGroup list = detail.findViewById(R.id.evernote_list);
        // Tapping the title in the first row of the note list opens the viewer with the note.
        list.getChildAt(0).findViewById(R.id.evernote_title).performClick();
        Intent view = next(detail, ViewNotesActivity.class);
        ViewNotesActivity notes = Robolectric.buildActivity(ViewNotesActivity.class, view).setup().get();
        ShadowLooper.idleMainLooper();
        WebView web = notes.findViewById(R.id.webview);
        // The viewer loads the share URL that came with the picked note.
        assertEquals("https://www.evernote.com/shard/s1/sh/g-1/k1", shadowOf(web).getLastLoadedUrl());
    }
}
