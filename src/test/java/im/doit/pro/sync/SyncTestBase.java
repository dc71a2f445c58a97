package im.doit.pro.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import im.doit.pro.DoitTestBase;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.service.DoitService;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.v4.R;

/** What the system does for the sync jobs here: runs the services the app started. */
abstract class SyncTestBase extends DoitTestBase {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Delivers pending broadcasts and runs every DoitService start they lead to, in order. */
    static void runServices() {
        // Queued broadcasts must reach their receivers first, as they are what start the services.
        ShadowLooper.idleMainLooper();
        Intent i;
        // At most 20 starts, so a service that keeps restarting itself cannot loop forever. Starts
        // of other services are dropped, and the loop index serves as startId.
        for (int n = 0; n < 20 && (i = shadowOf(app()).getNextStartedService()) != null; n++) {
            if (DoitService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(DoitService.class, i).create().get().onStartCommand(i, 0, n);
            }
            // Runs what this start posted, so its broadcasts and follow-up starts join the queue.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The last SYNC_FINISH broadcast sent, or null. */
    static Intent lastSyncFinish() {
        Intent last = null;
        // Scans the whole list, so the most recent match wins.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if ("im.doit.pro.service.DoitSyncService.SYNC_FINISH".equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    /** A user who signed up elsewhere: the server knows the account, this device holds nothing. */
    static String userOfAnotherDevice() {
        String email = signUpAndLogin();
        PrefUtils.clearPrefs();
        DoitApp.doitAPI().clearCredentials("japan");
        DoitApp.clearDataExceptLoginInfo();
        // Drops the starts left by sign-up, so a later runServices does not run them.
        shadowOf(app()).clearStartedServices();
        return email;
    }

    /** The message of the app's dialog shown under the given tag, or null. */
    static String dialogBody(Activity a, String tag) {
        // Showing a dialog commits its fragment later; both calls make it findable. The fragment
        // must be a DialogFragment with an R.id.body TextView.
        ShadowLooper.idleMainLooper();
        a.getFragmentManager().executePendingTransactions();
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        return f == null ? null : ((TextView) f.getView().findViewById(R.id.body)).getText().toString();
    }

    static String nextStarted(Activity a) {
        // Takes the next started activity off the queue.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
