/*
 * Base for widget configuration screens; its login check, called by subclasses at startup, opens
 * the start-up screen and closes the activity when nobody is logged in.
 */
package im.doit.pro.activity;

import android.content.Intent;
import android.os.Bundle;

public class WidgetBaseConfigureActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    protected boolean isWidgetEnabled() {
        if (!DoitApp.isLogin()) {
            Intent i = new Intent(this, StartUpActivity.class);
            startActivity(i);

            finish();
            return false;
        } else {
            return true;
        }

    }
}
