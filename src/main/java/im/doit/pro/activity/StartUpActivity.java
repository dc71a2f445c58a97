package im.doit.pro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import im.doit.pro.v4.R;

/**
 * The launcher: a logged-in user goes on to Home, anyone else sees the guide with sign in and sign up.
 */
public class StartUpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged in goes to Home. A login that has to be redone goes to login. Anyone else sees
        // the guide.
        if (DoitApp.isLogin()) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else if (DoitApp.isLoginAgain()) {
            // Calls the base class directly, because the override below does nothing.
            super.toLogin();
        } else {
            setContentView(R.layout.activity_root_guide);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a Home opened by login or signup above this guide leaves the app.
        if (DoitApp.isLogin()) {
            finish();
        }
    }

    /**
     * This screen itself leads to login.
     */
    @Override
    protected void toLogin() {
    }

    public void onSigninClick(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void onSignupClick(View v) {
        startActivity(new Intent(this, SignupActivity.class));
    }
}
