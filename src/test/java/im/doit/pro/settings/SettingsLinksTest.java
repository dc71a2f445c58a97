/*
 * Tests that settings rows open the right screens and outside intents. They cover feedback form
 * checks and posting, the help, about, follow, rate and terms links, the e-mail-to-task contact
 * insert, and the smart-add notification switch. next checks the next started intent's component,
 * and nextView checks that it is an ACTION_VIEW. Both take intents from the shadow's queue of
 * started activities, so the checks must follow the clicks in the same order.
 */
package im.doit.pro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import im.doit.pro.DoitTestBase;
import im.doit.pro.StartApp;
import im.doit.pro.activity.AboutUsActivity;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.FeedbackActivity;
import im.doit.pro.activity.FollowUsActivity;
import im.doit.pro.activity.SettingsActivity;
import im.doit.pro.activity.SignupActivity;
import im.doit.pro.activity.SmartAddActivity;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.v4.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsLinksTest extends DoitTestBase {

    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent nextView(Activity activity) {
        // Throws on a null intent when nothing was started, before the assertion runs.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    /** Feedback needs a title and content; posting goes to the outside help address. */
    @Test
    public void feedbackChecksFieldsAndPosts() throws Exception {
        signUpAndLogin();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.feedback).performClick();
        // The feedback row shows a list dialog; choosing item 1 starts the form with type "bug".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent intent = next(settings, FeedbackActivity.class);
        assertEquals("bug", intent.getStringExtra("type"));
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        View post = feedback.findViewById(R.id.post_btn);
        // Posting stays off until both the title and the notes have text.
        assertFalse(post.isEnabled());
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.private_tips).getVisibility());
        ((EditText) feedback.findViewById(R.id.title)).setText("Sync stops");
        assertFalse(post.isEnabled());
        // The private tips line shows only while the title is empty.
        assertEquals(View.GONE, feedback.findViewById(R.id.private_tips).getVisibility());
        ((EditText) feedback.findViewById(R.id.notes)).setText("After an hour offline nothing syncs.");
        assertTrue(post.isEnabled());
        StartApp.screenshot(feedback, "/tmp/settings-I6.png");
        post.performClick();
        // Runs the posted request callback so its toast exists before the assertion.
        ShadowLooper.idleMainLooper();
        // The help address can't be reached here: the screen stays open with its error.
        assertEquals(feedback.getString(R.string.sync_failed_connection_error), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
    }

    /** Help, follow us, rate, about and terms start their intents. */
    @Test
    public void helpFollowRateAboutAndTermsOpen() throws Exception {
        signUpAndLogin();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.help_center).performClick();
        // Help opens an ACTION_VIEW intent for the forum address rather than an in-app screen.
        assertEquals("http://forums.example/forums/en/", nextView(settings).getDataString());

        settings.findViewById(R.id.about_us).performClick();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, next(settings, AboutUsActivity.class))
                .setup().get();
        // The version line is the formatter string filled with DoitApp's version name.
        assertEquals(about.getString(R.string.current_version_with_colon_formatter, DoitApp.getVersionName()),
                ((TextView) about.findViewById(R.id.version)).getText().toString());

        settings.findViewById(R.id.follow_us).performClick();
        FollowUsActivity follow = Robolectric.buildActivity(FollowUsActivity.class, next(settings, FollowUsActivity.class))
                .setup().get();
        // The weibo button is hidden in this configuration, while the other follow buttons each
        // fire a view intent.
        assertEquals(View.GONE, follow.findViewById(R.id.btn_weibo).getVisibility());
        follow.findViewById(R.id.btn_facebook).performClick();
        assertEquals("http://www.facebook.com/exampleapp", nextView(follow).getDataString());
        follow.findViewById(R.id.btn_twitter).performClick();
        assertEquals("https://twitter.com/exampleapp", nextView(follow).getDataString());
        follow.findViewById(R.id.btn_write_review_in_google_play).performClick();
        // The rating link is a market search for the app's own package name.
        assertEquals("market://search?q=" + follow.getPackageName(), nextView(follow).getDataString());

        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // The terms handler is called directly with a null view; only the path ending of its view
        // intent is checked.
        signup.onTermsOfServiceClick(null);
        assertTrue(nextView(signup).getDataString().endsWith("/terms"));
    }

    /** The e-mail-to-task address goes to a new contact; the switch shows and hides the smart-add entry. */
    @Test
    public void emailToTaskAndSmartAddSwitch() throws Exception {
        signUpAndLogin();
        // Signup gives the user an e-mail-to-task address, read here from the user record.
        String address = DoitApp.user().getEmailToTaskAddress();
        assertNotNull(address);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.task_mailbox).performClick();
        Intent contact = shadowOf(settings).getNextStartedActivity();
        // The mailbox row starts ACTION_INSERT for a new contact, with the address in the EMAIL
        // extra.
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals(address, contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        View smartAdd = settings.findViewById(R.id.open_smartadd_switch).findViewById(R.id.switch_btn);
        // The first click turns the switch off and removes notification 1, so the setting starts
        // out on.
        smartAdd.performClick();
        assertFalse(LocalSettings.isShowSmartaddOnNotification());
        assertNull(shadowOf(nm).getNotification(1));
        smartAdd.performClick();
        assertTrue(LocalSettings.isShowSmartaddOnNotification());
        // Turning the switch back on posts notification 1, whose pending intent opens
        // SmartAddActivity.
        Notification bar = shadowOf(nm).getNotification(1);
        assertEquals(settings.getString(R.string.smartadd_msg_on_bar), shadowOf(bar).getContentText().toString());
        Intent open = shadowOf(bar.contentIntent).getSavedIntent();
        assertEquals(SmartAddActivity.class.getName(), open.getComponent().getClassName());
    }
}
