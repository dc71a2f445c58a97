/*
 * Tests of sign-in, sign-up, login-again, logout, server choice and Google sign-in against the
 * test server from SyncTestBase. Each test builds a screen, fills its fields with type and clicks
 * a button. It then idles the main looper so the request's callback runs before toasts, login
 * state and nextStarted are checked. A successful login or signup fills the local database from
 * the server. Logout must push pending changes before it wipes local data, saved login info and
 * alarms.
 */
package im.doit.pro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import java.util.UUID;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import im.doit.pro.activity.AccountInfoActivity;
import im.doit.pro.activity.SigninWithGoogleDialogActivity;
import im.doit.pro.api.utils.D;
import im.doit.pro.model.enums.Attribute;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.LoginActivity;
import im.doit.pro.activity.LoginAgainActivity;
import im.doit.pro.activity.SignupActivity;
import im.doit.pro.activity.StartUpActivity;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.v4.R;

public class AccountTest extends SyncTestBase {

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void loginFillsTheDbAndGoesHome() {
        String email = userOfAnotherDevice();
        JsonObject task = new JsonObject();
        task.addProperty("uuid", "task-from-web");
        task.addProperty("title", "Written on the web");
        task.addProperty("attribute", "inbox");
        // The task is put on the server before login, so the sync that follows login must pull it.
        // Its "title" comes back as the local task's name.
        server.putItem(email, "tasks", task);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Signing in stays off while the fields are empty.
        assertFalse(login.findViewById(R.id.signin_btn).isEnabled());
        type(login, R.id.username, email);
        type(login, R.id.password, "wrong-pass");
        login.findViewById(R.id.signin_btn).performClick();
        ShadowLooper.idleMainLooper();
        // A wrong password shows the 401 message, leaves the app logged out and starts no other
        // screen.
        assertEquals(ViewUtils.getText(R.string.error_message_401), ShadowToast.getTextOfLatestToast());
        assertFalse(DoitApp.isLogin());
        assertNull(nextStarted(login));

        type(login, R.id.password, "secret1");
        login.findViewById(R.id.signin_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(HomeActivity.class.getName(), nextStarted(login));
        assertTrue(DoitApp.isLogin());
        assertEquals(email, DoitApp.user().getEmail());
        // A successful login also creates the default boxes, so a today box exists.
        assertNotNull(DoitApp.persist().boxDao.findToday());
        Task fromWeb = DoitApp.persist().taskDao.findByUUIDAndRepeatNo("task-from-web", null);
        assertEquals("Written on the web", fromWeb.getName());
    }

    @Test
    public void signupMapsServerErrorsThenGoesHome() {
        String taken = userOfAnotherDevice();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.username, "someone");
        type(signup, R.id.email, taken);
        type(signup, R.id.password, "12345");
        // A five-character password keeps the button off; with six it is enabled and the request
        // goes out.
        assertFalse(signup.findViewById(R.id.signin_btn).isEnabled());
        type(signup, R.id.password, "123456");
        signup.findViewById(R.id.signin_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The server's answer for an address in use is shown as the email_taken toast.
        assertEquals(ViewUtils.getText(R.string.email_taken), ShadowToast.getTextOfLatestToast());
        assertFalse(DoitApp.isLogin());

        String email = newEmail();
        type(signup, R.id.email, email);
        signup.findViewById(R.id.signin_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(HomeActivity.class.getName(), nextStarted(signup));
        assertTrue(DoitApp.isLogin());
        // The username field becomes the account name, and signup creates a trash box and two
        // visible filters.
        assertEquals("someone", DoitApp.user().getAccount());
        assertNotNull(DoitApp.persist().boxDao.findByType(BoxType.trash));
        assertEquals(2, DoitApp.persist().filterDao.findAllNotHiddenNotDelete().size());
    }

    @Test
    public void loginAgainAfterA401() {
        String email = signUpAndLogin();
        // Setting the saved flag puts the app in the login-again state, and the screen fills in
        // the stored email.
        PrefUtils.saveLoginAgain(true);
        assertTrue(DoitApp.isLoginAgain());
        LoginAgainActivity again = Robolectric.buildActivity(LoginAgainActivity.class).setup().get();
        assertEquals(email, ((TextView) again.findViewById(R.id.username)).getText().toString());
        type(again, R.id.password, "not-it");
        again.findViewById(R.id.signin_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ViewUtils.getText(R.string.error_message_401), ShadowToast.getTextOfLatestToast());
        // A failed retry leaves the app logged out and on the same screen.
        assertFalse(DoitApp.isLogin());

        type(again, R.id.password, "secret1");
        again.findViewById(R.id.signin_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(HomeActivity.class.getName(), nextStarted(again));
        assertTrue(DoitApp.isLogin());
    }

    @Test
    public void loginAgainLogout() {
        signUpAndLogin();
        PrefUtils.saveLoginAgain(true);
        LoginAgainActivity again = Robolectric.buildActivity(LoginAgainActivity.class).setup().get();
        again.findViewById(R.id.logout).performClick();
        // Logging out from the login-again screen returns to start-up, ends authentication and
        // clears local boxes.
        assertEquals(StartUpActivity.class.getName(), nextStarted(again));
        assertFalse(DoitApp.isAuth());
        assertNull(DoitApp.persist().boxDao.findToday());
    }

    @Test
    public void chooseServerSwitchesTheApiAndUnknownUsersTryTheOther() {
        String email = userOfAnotherDevice();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView server = login.findViewById(R.id.choose_server);
        // Each click moves the server choice on: international, then mainland China (pref "china",
        // Google sign-in hidden), then back to international (pref "japan", Google sign-in shown).
        assertEquals(ViewUtils.getText(R.string.international), server.getText().toString());
        server.performClick();
        assertEquals(ViewUtils.getText(R.string.mainland_china), server.getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.signin_with_google).getVisibility());
        assertEquals("china", PrefUtils.getServer());
        server.performClick();
        assertEquals("japan", PrefUtils.getServer());
        assertEquals(View.VISIBLE, login.findViewById(R.id.signin_with_google).getVisibility());

        // an account unknown here (E1001) is tried once on the other server
        type(login, R.id.username, "nobody-" + email);
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.signin_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The failed attempt ends on the other server, so the choice switches to "china" and the
        // 401 message is shown. The next login with the known email then succeeds and stays on
        // "china".
        assertEquals("china", PrefUtils.getServer());
        assertEquals(ViewUtils.getText(R.string.error_message_401), ShadowToast.getTextOfLatestToast());
        type(login, R.id.username, email);
        login.findViewById(R.id.signin_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DoitApp.isLogin());
        assertEquals("china", PrefUtils.getServer());
    }

    @Test
    public void logoutAfterSyncWipesEverything() {
        String email = signUpAndLogin();
        // Lets the services queued by login run first, so alarms exist and a first sync has
        // happened before the new task is added.
        runServices();
        Task task = new Task();
        task.setUuid(UUID.randomUUID().toString());
        task.setName("Last words");
        task.setAttribute(Attribute.inbox);
        DoitApp.persist().taskDao.createAndSaveLog(task);
        AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        info.onLogoutClick(null);
        // Item 0 of the logout dialog confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        runServices();

        // The task added just before logout reached the server, so the wipe came after the upload.
        assertTrue(server.items(email, "tasks").toString().contains("Last words"));
        assertEquals(StartUpActivity.class.getName(), nextStarted(info));
        assertFalse(DoitApp.isAuth());
        assertNull(PrefUtils.getLoginUsername());
        assertNull(DoitApp.persist().boxDao.findToday());
        assertNull(DoitApp.persist().taskDao.findByUUIDAndRepeatNo(task.getUuid(), null));
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // No alarm whose target class is in the im.doit.pro.receiver package remains after logout.
        assertTrue(shadowOf(am).getScheduledAlarms().stream().noneMatch(a -> shadowOf(a.operation)
                .getSavedIntent().getComponent().getClassName().startsWith("im.doit.pro.receiver.")));
    }

    @Test
    public void googleSigninRunsUpToTheServer() {
        SigninWithGoogleDialogActivity google = Robolectric.buildActivity(SigninWithGoogleDialogActivity.class).setup().get();
        // The sign-in screen's web view is the first child of the content frame.
        ShadowWebView shadow = shadowOf((WebView) ((android.view.ViewGroup) google.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(shadow.getLastLoadedUrl().startsWith(D.GOOGLE_LOGIN_ADDRESS));
        WebView view = (WebView) ((android.view.ViewGroup) google.findViewById(android.R.id.content)).getChildAt(0);
        // The client lets ordinary URLs load. It only takes over the success address, whose query
        // carries the email and token.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://elsewhere.example/"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view,
                D.GOOGLE_LOGIN_SUCCESS + "email=g%40example.com&token=abc"));
        ShadowLooper.idleMainLooper();
        // the stand-in server has no Google accounts: it refuses, and the screen says so
        assertEquals(ViewUtils.getText(R.string.sign_in_with_google_auth_failed), ShadowToast.getTextOfLatestToast());
        // A refused Google sign-in closes the screen and leaves the app logged out.
        assertTrue(google.isFinishing());
        assertFalse(DoitApp.isLogin());
    }
}
