/*
 * Checks two settings actions against the test server. The update check shows either the
 * newest-version message or the newer version number. The sync log row shows the last sync error
 * and offers to mail it. The second test first stores a purchase whose sync ends in an error, then
 * follows the log from the dialog, through a chooser intent, to the content of the attached file.
 */
package im.doit.pro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.SettingsActivity;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.DPurchase;
import im.doit.pro.model.enums.SyncLogType;
import im.doit.pro.ui.component.LabelTextView;
import im.doit.pro.v4.R;

public class SettingsSyncTest extends SyncTestBase {

    @Test
    public void checkForUpdateAsksTheServer() {
        signUpAndLogin();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.check_for_update).performClick();
        assertEquals(ViewUtils.getText(R.string.latest_version_msg),
                dialogBody(settings, "showCurrentVersionIsNewestDialog"));

        // Sets a version above the one the server reports by default, so the second click must
        // open the update dialog. The finally block puts "4.0" back even when an assertion fails,
        // so this server state does not carry into later checks.
        server.setLatestVersion("4.10.1");
        try {
            settings.findViewById(R.id.check_for_update).performClick();
            String body = dialogBody(settings, "dialog");
            assertNotNull(body);
            assertTrue(body, body.contains("4.10.1"));
        } finally {
            server.setLatestVersion("4.0");
        }
    }

    @Test
    public void syncErrorIsShownAndMailed() throws Exception {
        signUpAndLogin();
        // A purchase with only an order id in its data. After the sync, an error log of type
        // PURCHASE must exist, and the settings row shows it as code E400.
        DPurchase purchase = new DPurchase();
        purchase.setUuid(UUID.randomUUID().toString());
        purchase.setPurchaseData("{\"orderId\":\"1\"}");
        DoitApp.persist().purchaseDao.createAndSaveLog(purchase);
        DoitApp.doitAPI().sync();
        assertEquals(SyncLogType.PURCHASE, DoitApp.persist().lastSyncLogDao.findLastErrorLog().getType());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LabelTextView row = settings.findViewById(R.id.sync_log);
        row.performClick();
        assertEquals(ViewUtils.getText(R.string.error_code_with_colon) + "E400", dialogBody(settings, "syncLogDialog"));
        android.app.DialogFragment dialog = (android.app.DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("syncLogDialog");
        // The negative button of the log dialog starts the mail flow, which the test sees as the
        // next started activity.
        dialog.getView().findViewById(R.id.negative_btn).performClick();

        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(DoitApp.user().getEmail()));
        // A content link with a read grant: the mail app can't open a file:// link to it.
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String text = new String(settings.getContentResolver().openInputStream(log).readAllBytes());
        assertTrue(text, text.contains(purchase.getUuid()));
    }
}
