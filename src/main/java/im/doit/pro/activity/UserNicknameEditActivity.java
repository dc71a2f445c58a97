/*
 * Lets the user edit a nickname passed in the "nickname" intent extra and send the trimmed result
 * back to the caller. The init steps run in a fixed order: read the extra, find the views, fill
 * the text field, attach listeners, then set the save button state. Each text change stores the
 * trimmed text in the nickname field and re-enables or disables save. Save returns RESULT_OK with
 * that value, and cancel simply finishes.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

public class UserNicknameEditActivity extends DSwipeBackBaseActivity {

	private Button cancelBtn, saveBtn;
	private EditText nicknameET;
	private String nickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_nickname_edit);
		init();
	}

	private void init() {
		initData();
		initView();
		initViewContent();
		initListener();
		// This explicit call is needed because setText in initViewContent runs before the watcher
		// is attached. The watcher never sees the initial value, so without this call the button
		// state would not match the prefilled text.
		setSaveBtnStatus();
	}

	private void initData() {
		// If the extra is absent, nickname stays null until the user types.
		nickname = this.getIntent().getStringExtra("nickname");
	}

	private void initView() {
		initActionBar();
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		saveBtn = (Button) findViewById(R.id.save_btn);
		nicknameET = (EditText) findViewById(R.id.nickname);
	}

	private void initViewContent() {
		nicknameET.setText(nickname);
	}

	private void initListener() {
		cancelBtn.setOnClickListener(new OnCancelClick());
		saveBtn.setOnClickListener(new OnSaveBtnClick());
		nicknameET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The trimmed text is what save returns, so typing "  Bob " yields "Bob".
				// Whitespace-only input becomes empty and so disables save.
				nickname = s.toString().trim();
				setSaveBtnStatus();
			}
		});
	}

	private void setSaveBtnStatus() {
		boolean saveBtnEnabled = !StringUtils.isEmpty(nickname);
		saveBtn.setEnabled(saveBtnEnabled);
		// The button is always made visible here, whatever visibility the layout gives it.
		saveBtn.setVisibility(View.VISIBLE);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.layout_normal_detail_topbar);
	}

	private class OnCancelClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// No setResult call is made, so the caller gets the Activity's default canceled result
			// and no nickname.
			UserNicknameEditActivity.this.finish();
		}

	}

	private class OnSaveBtnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// If the user never edits the field, this is the untrimmed value from the intent,
			// because only the watcher trims.
			intent.putExtra("nickname", nickname);
			UserNicknameEditActivity.this.setResult(Activity.RESULT_OK, intent);
			UserNicknameEditActivity.this.finish();
		}

	}

}
