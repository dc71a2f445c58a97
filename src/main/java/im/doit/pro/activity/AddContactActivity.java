/*
 * Adds a contact by email address. The Add button is enabled only while the field holds a valid
 * email. Tapping it lowercases the address and rejects the user's own email or one already stored.
 * It then creates a contact in the waiting state and closes the screen. The action bar is replaced
 * by a custom top bar.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Contact;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.v4.R;

import java.util.Locale;
import java.util.UUID;

public class AddContactActivity extends DSwipeBackBaseActivity {

	private Button cancenBtn;
	private Button addBtn;
	private EditText mEmailET;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);

		init();
	}


	/**
	 * Views are looked up before initViewContent, which reads the email field to set the button
	 * state.
	 */
	private void init() {
		initView();
		initData();
		initViewContent();

		initListener();
	}

	private void initView() {
		initActionBar();

		cancenBtn = (Button) findViewById(R.id.cancel_btn);
		addBtn = (Button) findViewById(R.id.add_btn);
		mEmailET = (EditText) findViewById(R.id.email_input);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.layout_add_contact_topbar);
	}

	private void initViewContent() {
		setAddBtnStatus();
	}

	private void setAddBtnStatus() {
		// The button state is checked against the raw text, and onAddClick trims and validates
		// again before adding.
		String email = mEmailET.getText().toString();
		addBtn.setEnabled(StringUtils.isEmail(email));
	}

	private void initListener() {
		cancenBtn.setOnClickListener(onCancelClick);
		addBtn.setOnClickListener(onAddClick);

		mEmailET.addTextChangedListener(onEmailChange);
	}

	private View.OnClickListener onCancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

	private View.OnClickListener onAddClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Trims and re-validates because the button was enabled based on the untrimmed text.
			String email = mEmailET.getText().toString().trim();
			if (!StringUtils.isEmail(email)) {
				return;
			}

			// Lowercases with a fixed locale so the result does not depend on the device language.
			// The lowercase form is then used in both the self check and the duplicate check.
			email = email.toLowerCase(Locale.ENGLISH);

			if (email.equalsIgnoreCase(DoitApp.user().getLowerEmail())) {
				ToastUtils.show(R.string.unable_to_add_yourself_as_a_contact);
				return;
			}

			if (DoitApp.persist().contactDao.isEmailExist(email)) {
				ToastUtils.show(R.string.contact_is_already_exists_msg);
				return;
			}

			Contact contact = new Contact();
			// A new random UUID identifies the contact.
			contact.setUuid(UUID.randomUUID().toString());
			contact.setEmail(email);

			String name = email.split("@")[0];
			contact.setName(StringUtils.subString(name, ViewUtils.getInteger(R.integer.contact_name_max_length)));

			contact.setStatus("waiting");
			DoitApp.persist().contactDao.createAndSaveLog(contact);

			finish();
		}
	};

	private TextWatcher onEmailChange = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Re-evaluates the Add button after every edit to the email field.
			setAddBtnStatus();
		}
	};


	private void initData() {

	}

}
