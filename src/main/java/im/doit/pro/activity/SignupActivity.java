/*
 * Runs the sign-up screen. It collects a username, email and password, strips unsupported
 * characters from the username as it is typed, and enables the sign-up button only when all three
 * fields meet minimum rules. Pressing sign-up disables the button and starts the Register task,
 * which calls the registration API in the background. On code 200 the task opens the home screen.
 * Otherwise it restores the button and shows a message mapped from the server's error code. The
 * screen also lets the user switch the server region and open the terms and privacy pages in a
 * browser.
 */
package im.doit.pro.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import im.doit.pro.api.Response;
import im.doit.pro.api.utils.D;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.ResponseErrorResult;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.KeyboardDetectorRelativeLayout;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.v4.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SignupActivity extends BaseActivity {

    private ScrollView scrollView;
    private KeyboardDetectorRelativeLayout wrapLayout;

    private Button backBtn;
    private EditText usernameET;
    private EditText emailET;
    private EditText passwordET;
    private Button signupBtn;
    private TextView chooseServerTV;

    public void onBackClick(View view) {
        finish();
    }

    public void onSignupClick(View view) {
        // Returns before touching the button when the network check reports a problem, so the
        // button stays usable.
        if(ToastUtils.showNetworkNotReady()) {
            return;
        }

        // Disabling the button prevents duplicate requests while one is running. Register's
        // enableSignupBtn restores it on failure.
        signupBtn.setEnabled(false);
        signupBtn.setText(R.string.authenticating_ellipsis);

        String username = usernameET.getText().toString().trim();
        String email = emailET.getText().toString().trim();
        // The password is trimmed, matching the trimmed length that checkSigninBtnEnabled
        // validates.
        String secret = passwordET.getText().toString().trim();

        new Register(username, email, secret).execute();
    }

    public void onChooseServerClick(View view) {
        // Switches the stored server, then refreshes the label to show the new choice.
        PrefUtils.changeServer();

        setServerViewContent();
    }

    public void onTermsOfServiceClick(View view) {
        Uri uri = Uri.parse(D.getWebSiteUrl() + "/terms");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public void onPrivacyPolicyClick(View view) {
        Uri uri = Uri.parse(D.getWebSiteUrl() + "/privacy");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        initView();
        initViewContent();
    }

    private void initView() {
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        wrapLayout = (KeyboardDetectorRelativeLayout) findViewById(R.id.wrap_layout);
        wrapLayout.addKeyboardStateChangedListener(new KeyboardDetectorRelativeLayout.IKeyboardChanged() {

            @Override
            public void onKeyboardShown() {
                // Scrolls only when the view is still at the top, so a scroll position the user
                // chose is not overridden. post defers the scroll until after the keyboard's
                // layout pass.
                if (scrollView.getScrollY() == 0) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Scrolling by the back button's height moves the form fields up
                            // toward the visible area above the keyboard.
                            scrollView.scrollTo(0, backBtn.getHeight());
                        }
                    });
                }
            }

            @Override
            public void onKeyboardHidden() {
            }
        });

        backBtn = (Button) findViewById(R.id.back_btn);
        usernameET = (EditText) findViewById(R.id.username);
        emailET = (EditText) findViewById(R.id.email);
        passwordET = (EditText) findViewById(R.id.password);
        signupBtn = (Button) findViewById(R.id.signin_btn);
        chooseServerTV = (TextView) findViewById(R.id.choose_server);
    }

    private void initViewContent() {

        setServerViewContent();
        // Sets the starting button state before any text watcher fires.
        checkSigninBtnEnabled();
        // The username field has its own watcher, which both filters the text and rechecks the
        // button. Email and password share the one that only rechecks.
        usernameET.addTextChangedListener(new UsernameTextWatch());
        emailET.addTextChangedListener(watcher);
        passwordET.addTextChangedListener(watcher);
    }

    private TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkSigninBtnEnabled();
        }
    };

    private class UsernameTextWatch implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String username = usernameET.getText().toString();
            String usernameFir = usernameFilter(username);
            // setText calls this watcher again, but the second pass finds nothing to strip, so it
            // stops. For example, "ab-c" becomes "abc" with the cursor at the end.
            if (!username.equals(usernameFir)) {
                usernameET.setText(usernameFir);
                usernameET.setSelection(usernameFir.length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            checkSigninBtnEnabled();
        }

        // keeps only letters, digits and underscores
        public String usernameFilter(String s) throws PatternSyntaxException {
            // Matches every character that is not an ASCII letter, digit or underscore. replaceAll
            // then deletes them.
            Pattern patternUser = Pattern.compile("[^a-zA-Z_0-9]");
            Matcher matcherUser = patternUser.matcher(s);
            return matcherUser.replaceAll("");
        }
    }

    private void checkSigninBtnEnabled() {
        // Enabled only when username and email are non-empty and the trimmed password has at least
        // 6 characters. For example, " abc12 " trims to 5 characters, so the button stays
        // disabled.
        if (!StringUtils.isEmpty(usernameET.getText().toString())
                && !StringUtils.isEmpty(emailET.getText().toString())
                && passwordET.getText().toString().trim().length() >= 6) {
            signupBtn.setEnabled(true);
        } else {
            signupBtn.setEnabled(false);
        }
    }

    private void setServerViewContent() {
        String server = PrefUtils.getServer();
        // Only the values "japan" and "china" change the label. Any other value leaves its current
        // text.
        if ("japan".equals(server)) {
            chooseServerTV.setText(R.string.international);
        } else if("china".equals(server)) {
            chooseServerTV.setText(R.string.mainland_china);
        }
    }

    @Deprecated
    @Override
    protected void toLogin() {
    }

    private class Register extends DoitAsyncTask<Void, Void, Response> {

        private String username;
        private String email;
        private String password;

        public Register(String username, String email, String password) {
            this.username = username;
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            DProgressDialog.show(SignupActivity.this);
        }

        @Override
        protected Response doInBackground(Void... params) {
            // Runs off the UI thread. The API takes email before username.
            return DoitApp.doitAPI().regist(email, username, password);
        }

        @Override
        protected void onPostExecute(Response response) {
            DProgressDialog.closeDialog(SignupActivity.this);
            // The server label is refreshed after the call returns.
            setServerViewContent();

            // A null response is treated as a network failure.
            if (response == null) {
                enableSignupBtn();
                ToastUtils.show(R.string.error_message_network_error_try_later);
                return;
            }

            if (response.code == 200) {
                toHome();
            } else {
                enableSignupBtn();

                // A too-old client gets both the version alert and the failure toast below.
                if(response.isVersionTooOld()) {
                    AlertDialogUtils.alertVersionTooOldDialog(SignupActivity.this);
                }

                // Defaults to the generic failure message. Only a 400 body whose parsed error code
                // is one of the three known codes swaps in a specific message. An unparsable body
                // or an unknown code keeps the default.
                int meg = R.string.register_failed;
                if (400 == response.code) {
                    ResponseErrorResult result = DoitApp.json().deserialize(response.body, ResponseErrorResult.class);
                    if(result != null) {
                        if("E10019".equals(result.getCode())) {
                            meg = R.string.username_taken;
                        } else if("E10020".equals(result.getCode())) {
                            meg = R.string.email_taken;
                        } else if("E10002".equals(result.getCode())) {
                            meg = R.string.invalid_email;
                        }
                    }
                }
                ToastUtils.show(meg);
            }
        }

        private void enableSignupBtn() {
            signupBtn.setEnabled(true);
            signupBtn.setText(R.string.sign_up);
        }

        private void toHome() {
            Intent intent = new Intent(SignupActivity.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Closes the sign-up screen after starting home.
            finish();
        }
    }
}
