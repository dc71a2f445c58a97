/*
 * Lets the user pick male or female with two radio buttons. A tap writes the gender to the shared
 * user, saves it, returns RESULT_OK and closes.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import im.doit.pro.v4.R;

public class UserGenderEditActivity extends DSwipeBackBaseActivity
{

	private RadioButton maleBtn;
	private RadioButton femaleBtn;

	/**
	 * Starts as the user's stored gender and is overwritten by whichever button is tapped.
	 */
	private String gender;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_gender_edit);
		init();
	}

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

	private void init()
	{
		initData();
		initView();
		initViewContent();
		initListener();
	}

	private void initData()
	{
		gender = DoitApp.user().getGender();
	}

	private void initView()
	{
		initActionBar();
		maleBtn = findViewById(R.id.male);
		femaleBtn = findViewById(R.id.female);
	}

	private void initViewContent()
	{
		// Any value other than "male" or "female", including null, leaves both buttons unchecked.
		maleBtn.setChecked("male".equals(gender));
		femaleBtn.setChecked("female".equals(gender));
	}

	private void initListener()
	{
		// Click listeners are used instead of a checked-change listener, so tapping the
		// already-selected option still saves and closes.
		maleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				gender = "male";
				saveAndFinish();
			}
		});
		femaleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				gender = "female";
				saveAndFinish();
			}
		});
	}

	private void initActionBar()
	{
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
	}

	private void saveAndFinish()
	{
		// Mutates the shared DoitApp.user() object before persisting it, so other screens reading
		// that object see the new value.
		DoitApp.user().setGender(gender);
		DoitApp.persist().userDao.updateAndSaveLog(DoitApp.user());
		setResult(Activity.RESULT_OK);
		finish();
	}
}
