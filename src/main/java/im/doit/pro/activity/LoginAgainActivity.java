/*
 * Sign-in screen for the account saved in PrefUtils: the username is filled from preferences into
 * a TextView, so only the password must be typed. A tap runs the Login task, which checks the
 * password through the API. On HTTP 200 it returns RESULT_OK when the intent carries
 * "need_callback", or else opens the home screen. Errors re-enable the button and report the
 * problem. The logout link passes the session to the application's logout instead.
 */
package im.doit.pro.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import im.doit.pro.api.Response;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.KeyboardDetectorRelativeLayout;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.v4.R;

public class LoginAgainActivity extends BaseActivity {
	private ScrollView scrollView;
	private KeyboardDetectorRelativeLayout wrapLayout;
	private TextView appNameTV;
	/**
	 * Declared as a TextView and filled from preferences; checkSigninBtnEnabled never looks at it.
	 */
	private TextView usernameET;
	private EditText passwordET;
	private TextView chooseServerTV;
	private Button signinBtn;
	
	public void onLogoutClick(View v) {
		logoutAndClearData();
	}
	
	/**
	 * Unlike LoginActivity there is no network check here. The button stays disabled until
	 * onPostExecute re-enables it on failure.
	 */
	public void onLoginClick(View v) {
		signinBtn.setEnabled(false);
		signinBtn.setText(R.string.authenticating_ellipsis);
		
		String username = usernameET.getText().toString().trim();
		String password = passwordET.getText().toString();
		
		new Login(username, password).execute();
	}
	
	public void onChooseServerClick(View v) {
		PrefUtils.changeServer();
		setServerViewContent();
	}
	
	@Override @Deprecated
	protected void toLogin() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_again);
		init();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		
		// init runs again for the new intent, which reloads the username from preferences.
		init();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back calls goToScreen but leaves handled false, so the event is reported as not
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goToScreen();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	private void init() {
		initView();
		initViewContent();
		initListener();
	}
	
	private void initView() {
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		wrapLayout = (KeyboardDetectorRelativeLayout) findViewById(R.id.wrap_layout);
		appNameTV = (TextView) findViewById(R.id.app_name);
		usernameET = (TextView) findViewById(R.id.username);
		passwordET = (EditText) findViewById(R.id.password);
		signinBtn = (Button) findViewById(R.id.signin_btn);
		chooseServerTV = (TextView) findViewById(R.id.choose_server);
		((TextView) findViewById(R.id.logout)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}
	
	private void initViewContent() {
		usernameET.setText(PrefUtils.getLoginUsername());
		setServerViewContent();
		checkSigninBtnEnabled();
		passwordET.addTextChangedListener(watcher);
	}
	
	private void setServerViewContent() {
		String server = PrefUtils.getServer();
		if ("japan".equals(server)) {
			chooseServerTV.setText(R.string.international);
		} else if ("china".equals(server)) {
			chooseServerTV.setText(R.string.mainland_china);
		}
	}
	
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			checkSigninBtnEnabled();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	};
	
	private void checkSigninBtnEnabled() {
		// Only a non-empty password is needed, because the username is not typed on this screen.
		if (StringUtils.isEmpty(passwordET.getText().toString())) {
			signinBtn.setEnabled(false);
		} else {
			signinBtn.setEnabled(true);
		}
	}
	
	private void initListener() {
		wrapLayout.addKeyboardStateChangedListener(new KeyboardDetectorRelativeLayout.IKeyboardChanged() {
			@Override
			public void onKeyboardShown() {
				// Acts only when the form is at the top. It then scrolls down by the app name's
				// height after the current callback returns.
				if (scrollView.getScrollY() == 0) {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, appNameTV.getHeight());
						}
					});
				}
			}
			@Override
			public void onKeyboardHidden() {
				
			}
		});
	}
	
	private void callbackAfterLoginSuccess() {
		setResult(RESULT_OK);
		finish();
	}
	
	private void toHomeAfterLogin() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Unlike LoginActivity, no from_login extra is passed.
		startActivity(intent);
		finish();
	}
	
	private void logoutAndClearData() {
		mApp.logout(this);
	}
	
	private class Login extends DoitAsyncTask<Void, Void, Response> {
		private String username;
		private String password;

		public Login(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			dismissDialog();
			DProgressDialog.show(LoginAgainActivity.this);
		}

		@Override
		protected Response doInBackground(Void... params) {
			// Calls checkPassword, not the checkout call that LoginActivity uses.
			return DoitApp.doitAPI().checkPassword(username, password);
		}

		@Override
		protected void onPostExecute(Response response) {
			dismissDialog();
			// The server label is refreshed after every request, whatever the outcome.
			setServerViewContent();
			
			if (response == null) {
				signinBtn.setEnabled(true);
				signinBtn.setText(R.string.sign_in);
				ToastUtils.show(R.string.sync_failed_connection_error);
			} else if (response.code == 200) {
				// Reads need_callback from the current intent, which onNewIntent keeps up to date.
				if (getIntent().getBooleanExtra("need_callback", false)) {
					callbackAfterLoginSuccess();
				} else {
					toHomeAfterLogin();
				}
			} else {
				signinBtn.setEnabled(true);
				signinBtn.setText(R.string.sign_in);
				// Same mapping as LoginActivity: 426 opens the version dialog, 401 shows its own
				// message, and any other code, such as 500, shows the connection-error text.
				if (426 == response.code) {
					AlertDialogUtils.alertVersionTooOldDialog(LoginAgainActivity.this);
				} else {
					int msg = R.string.sync_failed_connection_error;
					if (401 == response.code) {
						msg = R.string.error_message_401;
					}
					ToastUtils.show(msg);
				}
			}
		}
		
		private void dismissDialog() {
			DProgressDialog.closeDialog(LoginAgainActivity.this);
		}
		
	}
	
}
