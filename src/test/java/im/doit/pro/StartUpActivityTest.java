/*
 * Checks both routes of the launcher activity. With no signed-in user, its sign-in button opens
 * the login screen. After a sign-up, it forwards straight to the home screen and finishes itself.
 */
package im.doit.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.LoginActivity;
import im.doit.pro.activity.StartUpActivity;
import im.doit.pro.v4.R;

public class StartUpActivityTest extends DoitTestBase {

    @Test
    public void launcherShowsGuideWhenLoggedOut() {
        // Confirms the app's own Application class is running, not a default one.
        assertTrue(RuntimeEnvironment.getApplication() instanceof DoitApp);
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        activity.findViewById(R.id.signin_btn).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherGoesHomeWhenLoggedIn() {
        // Signs a user in before the launcher is built, because the route is taken during setup
        // without any click.
        signUpAndLogin();
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
