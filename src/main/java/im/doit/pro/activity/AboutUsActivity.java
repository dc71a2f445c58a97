package im.doit.pro.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.v4.R;

public class AboutUsActivity extends DSwipeBackBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.about_us);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        TextView versionTV = (TextView) findViewById(R.id.version);
        versionTV.setText(ViewUtils.format(ViewUtils.getText(R.string.current_version_with_colon_formatter),
                DoitApp.getVersionName()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
