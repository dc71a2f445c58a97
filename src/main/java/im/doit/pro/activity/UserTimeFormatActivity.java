/*
 * Shows a 24-hour and a 12-hour choice that mirror the current user's time format. Tapping one
 * writes that value into the User, persists it through userDao.updateAndSaveLog, and closes the
 * screen. The up arrow closes the screen without saving.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import im.doit.pro.model.User;
import im.doit.pro.v4.R;

public class UserTimeFormatActivity extends DSwipeBackBaseActivity {

	private User user;
	private RadioButton hourTime24Btn, hourTime12Btn;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_time_format);
		init();
	}

	private void init() {
		initData();
		initView();
		initViewContent();
		initListener();
	}

	private void initData() {
		user = DoitApp.user();
	}

	private void initView() {
		initActionBar();
		hourTime24Btn = (RadioButton) findViewById(R.id.hour_time_24);
		hourTime12Btn = (RadioButton) findViewById(R.id.hour_time_12);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.time_format);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
	}

	private void initViewContent() {
		int timeFormat = user.getTimeFormat();
		// A stored value other than 24 or 12 leaves both buttons unchecked.
		hourTime24Btn.setChecked(24 == timeFormat);
		hourTime12Btn.setChecked(12 == timeFormat);
	}

	private void initListener() {
		// A click listener is used rather than a checked-change one, so tapping the already
		// checked option still saves and closes.
		hourTime24Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This modifies the User obtained in initData in place before persisting it.
				user.setTimeFormat(24);
				DoitApp.persist().userDao.updateAndSaveLog(user);
				UserTimeFormatActivity.this.finish();
			}
		});
		
		hourTime12Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				user.setTimeFormat(12);
				DoitApp.persist().userDao.updateAndSaveLog(user);
				UserTimeFormatActivity.this.finish();
			}
		});
	}

}
