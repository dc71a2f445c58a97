package im.doit.pro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import im.doit.pro.utils.LocalSettings;

/**
 * Sends a logged-out user to login and shows the passcode lock when the app comes back.
 */
public class BaseActivity extends Activity {

    protected DoitApp mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (DoitApp) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!DoitApp.isLogin()) {
            toLogin();
        } else if (isShowLockView()) {
            showLockViewIfResumed(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveAppResumedIfLeft(this);
    }

    protected void toLogin() {
        Class<?> login = DoitApp.isLoginAgain() ? LoginAgainActivity.class : LoginActivity.class;
        Intent intent = new Intent(this, login);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    protected boolean isShowLockView() {
        return true;
    }

    /** Leaves the app for the device's home screen. */
    protected void goToScreen() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** The app came back: locks it when a passcode is set, else takes it as unlocked. */
    static void showLockViewIfResumed(Activity activity) {
        DoitApp app = (DoitApp) activity.getApplication();
        if (app.isAppResumed()) {
            if (LocalSettings.isShowGenstureLock()) {
                activity.startActivity(new Intent(activity, LockActivity.class));
            } else {
                app.saveAppResumed(false);
            }
        }
    }

    /** Marks the app as to be resumed once its last visible screen has stopped. */
    static void saveAppResumedIfLeft(Activity activity) {
        if (!DoitApp.isApplicationInForeground()) {
            ((DoitApp) activity.getApplication()).saveAppResumed(true);
        }
    }
}
