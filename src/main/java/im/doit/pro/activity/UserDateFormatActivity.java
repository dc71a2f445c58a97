/*
 * Lists the supported date formats as radio buttons, marks the user's current one, and on a new
 * choice saves it to the user and closes.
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

public class UserDateFormatActivity extends DSwipeBackBaseActivity
{
	private User user;

	private RadioGroup dateFormatRadioGroup;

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

		setContentView(R.layout.activity_user_date_format);
		init();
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
		dateFormatRadioGroup = findViewById(R.id.formats);
	}

	private void initActionBar()
	{
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.date_format);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
	}

	private void initViewContent()
	{
		String dateFormat = user.getDateFormat();
		int length = dateFormatRadioGroup.getChildCount();
		RadioButton raButton;
		for(int i = 0; i < length; i++)
		{
			// Assumes every child of the group is a RadioButton and that the child count does not
			// exceed the UserUIHelper.DateFormat and DateFormatForView arrays, which are read by
			// the same index.
			raButton = (RadioButton)dateFormatRadioGroup.getChildAt(i);
			// The tag holds the stored format value and the text holds its display form, so the
			// listener can save the tag directly.
			raButton.setTag(UserUIHelper.DateFormat[i]);
			raButton.setText(UserUIHelper.DateFormatForView[i]);
			// This runs before initListener attaches the listener, so pre-checking the current
			// format does not trigger a save.
			raButton.setChecked(UserUIHelper.DateFormat[i].equals(dateFormat));
		}
	}

	private void initListener()
	{
		dateFormatRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{

				// RadioGroup fires only on a change, so tapping the already-checked format leaves
				// the screen open.
				RadioButton rb = group.findViewById(checkedId);
				user.setDateFormat(rb.getTag().toString());

				DoitApp.persist().userDao.updateAndSaveLog(user);

				finish();
			}
		});
	}
}
