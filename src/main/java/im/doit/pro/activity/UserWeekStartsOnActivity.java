/*
 * Lists week-start choices in a RadioGroup and saves the one the user picks to the current User,
 * then closes. Each child button gets its stored value as a tag and its display text from parallel
 * UserUIHelper arrays by index. The change listener reads the tag back to save.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import im.doit.pro.activity.utils.UserUIHelper;
import im.doit.pro.model.User;
import im.doit.pro.v4.R;

public class UserWeekStartsOnActivity extends DSwipeBackBaseActivity {

	private RadioGroup groupsView;
	private User user;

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
		setContentView(R.layout.activity_user_week_startson_format);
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
		groupsView = (RadioGroup) findViewById(R.id.groups);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.week_starts_on);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
	}

	/**
	 * The group's children must all be RadioButtons, and both arrays need at least as many entries
	 * as there are children. Index i ties button i to WeekStartsOn[i] and WeekStartsOnForView[i].
	 */
	private void initViewContent() {
		String weekStartStr = user.getWeekStart();
		int len = groupsView.getChildCount();
		for (int i = 0; i < len; i++) {
			RadioButton button = (RadioButton) groupsView.getChildAt(i);
			button.setTag(UserUIHelper.WeekStartsOn[i]);
			button.setText(UserUIHelper.WeekStartsOnForView[i]);
			// These initial checks run before initListener attaches the change listener. If the
			// order were reversed, opening the screen would save and finish immediately.
			button.setChecked(UserUIHelper.WeekStartsOn[i].equals(weekStartStr));
		}
	}

	private void initListener() {
		groupsView
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						RadioButton button = (RadioButton) group
								.findViewById(checkedId);
						// The tag set in initViewContent is the stored value, not the visible
						// label.
						user.setWeekStart(button.getTag().toString());
						DoitApp.persist().userDao.updateAndSaveLog(user);
						UserWeekStartsOnActivity.this.finish();
					}
				});
	}
}
