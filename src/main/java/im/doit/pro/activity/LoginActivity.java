/*
 * Sign-in screen for a username and password. init looks up and wires the views, both on create
 * and again on each new intent. A text watcher keeps the sign-in button enabled only while both
 * fields have text. A tap starts the Login task, which calls the API off the UI thread. On HTTP
 * 200 it either returns RESULT_OK when the intent carries "need_callback" or opens the home
 * screen; any other result re-enables the button and shows an error. The PrefUtils server choice
 * sets the server label and whether Google sign-in is offered.
 */
package im.doit.pro.activity;

import android.app.Dialog;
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

import com.crashlytics.android.Crashlytics;

import im.doit.pro.api.Response;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.KeyboardDetectorRelativeLayout;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.v4.R;

public class LoginActivity extends BaseActivity {
	private ScrollView scrollView;
	private KeyboardDetectorRelativeLayout wrapLayout;
	private TextView appNameTV;
	private TextView signinWithGoogleTV;
	private EditText usernameET;
	private EditText passwordET;
	private TextView chooseServerTV;
	private Button signinBtn;

	@Override @Deprecated
	protected void toLogin() {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goToScreen();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.activity_login);
		init();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that the need_callback check in Login reads the extras of
		// the latest launch.
		setIntent(intent);
		
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on each resume so the label matches the current PrefUtils server.
		setServerViewContent();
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
		usernameET = (EditText) findViewById(R.id.username);
		passwordET = (EditText) findViewById(R.id.password);
		signinBtn = (Button) findViewById(R.id.signin_btn);
		chooseServerTV = (TextView) findViewById(R.id.choose_server);
		signinWithGoogleTV = (TextView) findViewById(R.id.signin_with_google);
		signinWithGoogleTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		((TextView) findViewById(R.id.signup)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}
	
	private void initViewContent() {
		setServerViewContent();
		checkSigninBtnEnabled();
		usernameET.addTextChangedListener(watcher);
		passwordET.addTextChangedListener(watcher);
	}
	
	private void initListener() {
		wrapLayout.addKeyboardStateChangedListener(new KeyboardDetectorRelativeLayout.IKeyboardChanged() {
			@Override
			public void onKeyboardShown() {
				// Acts only when the form is scrolled to the top. The posted scroll then moves it
				// down past the app name title, by that view's height.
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
	
	/**
	 * Shared by both fields. Only afterTextChanged acts, running the enable check again after
	 * every edit.
	 */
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
		if (StringUtils.isEmpty(usernameET.getText().toString()) || StringUtils.isEmpty(passwordET.getText().toString())) {
			signinBtn.setEnabled(false);
		} else {
			signinBtn.setEnabled(true);
		}
	}
	
	public void onLoginClick(View v) {
		// Nothing happens when showNetworkNotReady returns true. Otherwise the button is disabled
		// and relabelled, so a second tap cannot start another Login while one runs.
		if (!ToastUtils.showNetworkNotReady()) {
			signinBtn.setEnabled(false);
			signinBtn.setText(R.string.authenticating_ellipsis);
			
			// Only the username is trimmed; the password is sent exactly as typed.
			String username = usernameET.getText().toString().trim();
			String password = passwordET.getText().toString();
			
			new Login(username, password).execute();
		}
	}
	
	public void onChooseServerClick(View v) {
		PrefUtils.changeServer();
		setServerViewContent();
	}
	
	public void onSigninWithGoogleClick(View v) {
		Intent intent = new Intent(this, SigninWithGoogleDialogActivity.class);
		startActivity(intent);
	}
	
	public void onSignupClick(View v) {
		Intent intent = new Intent(this, SignupActivity.class);
		startActivity(intent);
	}
	
	private void setServerViewContent() {
		String server = PrefUtils.getServer();
		// Any other server value leaves the label and the Google link as they are.
		if ("japan".equals(server)) {
			chooseServerTV.setText(R.string.international);
			signinWithGoogleTV.setVisibility(View.VISIBLE);
		} else if ("china".equals(server)) {
			chooseServerTV.setText(R.string.mainland_china);
			signinWithGoogleTV.setVisibility(View.GONE);
		}
	}
	
	private void callbackAfterLoginSuccess() {
		// Used when the caller asked for a result: the caller gets RESULT_OK and this screen
		// closes instead of opening home.
		setResult(RESULT_OK);
		finish();
	}
	
	private void toHomeAfterLogin() {
		Intent intent = new Intent(this, HomeActivity.class);
		// With CLEAR_TOP plus NEW_TASK, any activities above an existing HomeActivity in its task
		// are removed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("from_login", true);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		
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
			// Closes any dialog left open before the new progress dialog is shown.
			dismissDialog();
			DProgressDialog.show(LoginActivity.this);
		}

		@Override
		protected Response doInBackground(Void... params) {
			return DoitApp.doitAPI().checkout(username, password, "DOIT");
		}

		@Override
		protected void onPostExecute(Response response) {
			dismissDialog();
			
			if (response == null) {
				enableSigninBtn();
				ToastUtils.show(R.string.sync_failed_connection_error);
			} else if (response.code == 200) {
				if (getIntent().getBooleanExtra("need_callback", false)) {
					callbackAfterLoginSuccess();
				} else {
					toHomeAfterLogin();
				}
			} else {
				enableSigninBtn();
				
				// 426 shows the version-too-old dialog and 401 picks its own message. Any other
				// code, such as 500, falls back to the connection-error text used for a null
				// response.
				if (426 == response.code) {
					AlertDialogUtils.alertVersionTooOldDialog(LoginActivity.this);
				} else {
					int msg = R.string.sync_failed_connection_error;
					if (401 == response.code) {
						msg = R.string.error_message_401;
					}
					ToastUtils.show(msg);
				}
			}
		}
		
		private void enableSigninBtn() {
			signinBtn.setEnabled(true);
			signinBtn.setText(R.string.sign_in);
		}
		
		private void dismissDialog() {
			DProgressDialog.closeDialog(LoginActivity.this);
		}
		
	}
	
}
