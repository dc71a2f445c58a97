/*
 * Settings hub that shows the user's date format, time format, week start and working hours, with
 * each row opening an editor. The date, time and week rows start separate activities that edit the
 * user. When this screen resumes, it re-reads DoitApp.user() and refreshes the labels. Working
 * hours are edited in a dialog whose completion callback refreshes only that row.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import im.doit.pro.activity.listener.OnLayoutClickListener;
import im.doit.pro.activity.utils.UserUIHelper;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.User;
import im.doit.pro.ui.component.LabelArrowButton;
import im.doit.pro.ui.component.SelectWorkingHoursDialog;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

public class UserDateAndTimeFormatActivity extends DSwipeBackBaseActivity
{
	private User user;
	/**
	 * True only between onCreate and the first onResume, so the first resume skips a second fill
	 * of views that init already populated.
	 */
	private boolean isCreateView;

	// view
	private LabelArrowButton dateFormatView;
	private LabelArrowButton timeFormatView;
	private LabelArrowButton weekStartsOnView;
	private LabelArrowButton workingHoursView;

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		isCreateView = true;
		setContentView(R.layout.activity_user_date_and_time_format);
		init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(!isCreateView)
		{
			// Re-fetches the user so edits made in the sub-screens show up on return.
			user = DoitApp.user();
			initViewContent();
		}
		isCreateView = false;
	}

	private void init()
	{
		initData();
		initView();
		initViewContent();
		initListener();
	}

	private void initData()
	{
		user = DoitApp.user();
	}

	private void initView()
	{
		initActionBar();
		dateFormatView = findViewById(R.id.date_format);
		timeFormatView = findViewById(R.id.time_format);
		weekStartsOnView = findViewById(R.id.week_starts_on);
		workingHoursView = findViewById(R.id.working_hours);
	}

	private void initActionBar()
	{
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.date_and_time);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
	}

	private void initViewContent()
	{
		dateFormatView.setText(UserUIHelper.getDateFormatForView(user.getDateFormat()));
		timeFormatView.setText(UserUIHelper.getTimeFormatForView(user.getTimeFormat()));
		weekStartsOnView.setText(UserUIHelper.getWeekStartsOnForView(user.getWeekStart()));
		setWorkingHoursViewContent();

		// Both blocks are restyled on every refresh, not only at creation.
		ViewUtils.setChildBackground((RelativeLayout)findViewById(R.id.block_1));
		ViewUtils.setChildBackground((RelativeLayout)findViewById(R.id.block_2));
	}

	private void setWorkingHoursViewContent()
	{
		// Only the start time is checked. With start "09:00" and end "18:00" the row reads "09:00
		// - 18:00"; an empty start leaves the row's text unchanged.
		if(StringUtils.isNotEmpty(user.getWorkingStartTime()))
		{
			workingHoursView.setText(user.getWorkingStartTime() + " - " + user.getWorkingEndTime());
		}
	}

	private void initListener()
	{
		// The listener fields are assigned when the activity is constructed, so they are non-null
		// by the time onCreate reaches this step.
		dateFormatView.setOnLayoutClickListener(onDateFormatClick);
		timeFormatView.setOnLayoutClickListener(onTimeFormatClick);
		weekStartsOnView.setOnLayoutClickListener(onWeekStartsOnClick);
		workingHoursView.setOnLayoutClickListener(onWorkingHoursClick);
	}

	private OnLayoutClickListener onDateFormatClick = new OnLayoutClickListener() {
		@Override
		public void click(View v)
		{
			Intent intent = new Intent(UserDateAndTimeFormatActivity.this, UserDateFormatActivity.class);
			startActivity(intent);
		}
	};

	private OnLayoutClickListener onTimeFormatClick = new OnLayoutClickListener() {
		@Override
		public void click(View v)
		{
			Intent intent = new Intent(UserDateAndTimeFormatActivity.this, UserTimeFormatActivity.class);
			startActivity(intent);
		}
	};

	private OnLayoutClickListener onWeekStartsOnClick = new OnLayoutClickListener() {
		@Override
		public void click(View v)
		{
			Intent intent = new Intent(UserDateAndTimeFormatActivity.this, UserWeekStartsOnActivity.class);
			startActivity(intent);
		}
	};

	private OnLayoutClickListener onWorkingHoursClick = new OnLayoutClickListener() {

		@Override
		public void click(View v)
		{
			SelectWorkingHoursDialog dialog = new SelectWorkingHoursDialog(UserDateAndTimeFormatActivity.this);
			dialog.setOnSelectDateTimeListner(new SelectWorkingHoursDialog.OnSelectWorkingHoursDoneListner() {
				@Override
				public void finish()
				{
					// Refreshes only this row, from the user object held by the activity.
					setWorkingHoursViewContent();
				}
			});
			dialog.showDialog();
		}
	};
}
