/*
 * Runs the Google login page in a WebView with JavaScript on, and watches each address the page
 * tries to load. The success address hands its email and token query parameters to the Signin
 * background task. Signin calls the API off the main thread. A 200 response opens Home as a new
 * task, while a null or any other response shows a toast and closes the screen. The failure
 * address takes the same toast-and-close path.
 */
package im.doit.pro.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import im.doit.pro.api.Response;
import im.doit.pro.api.utils.D;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.v4.R;

/**
 * Google sign-in through the web site's page; its success address carries the e-mail and token
 * that DoitAPI.signinWithGoogle trades for a login.
 */
public class SigninWithGoogleDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in_with_google_dialog_title);
        // The WebView is built in code and fills the whole screen.
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the success or failure address;
                // any other address returns false and loads as usual.
                if (url.startsWith(D.GOOGLE_LOGIN_SUCCESS)) {
                    Uri uri = Uri.parse(url);
                    // The parameters are passed on exactly as read from the address.
                    new Signin(uri.getQueryParameter("email"), uri.getQueryParameter("token")).execute();
                    return true;
                } else if (url.startsWith(D.GOOGLE_LOGIN_FAILURE)) {
                    onFailed();
                    return true;
                }
                return false;
            }
        });
        // The local time offset is appended directly to the login address.
        webView.loadUrl(D.GOOGLE_LOGIN_ADDRESS + DateUtils.getLocalOffset());
    }

    /**
     * Not logged in is the normal state here.
     */
    @Override
    protected void toLogin() {
    }

    /**
     * Used both by the failure address and by a failed API call; finishing returns to the screen
     * below.
     */
    private void onFailed() {
        ToastUtils.show(R.string.sign_in_with_google_auth_failed);
        finish();
    }

    /**
     * The progress dialog opens before the call and is closed before the result is checked, so it
     * closes on success and on failure alike.
     */
    private class Signin extends DoitAsyncTask<Void, Void, Response> {
        private String email;
        private String token;

        public Signin(String email, String token) {
            this.email = email;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            DProgressDialog.show(SigninWithGoogleDialogActivity.this);
        }

        @Override
        protected Response doInBackground(Void... params) {
            return DoitApp.doitAPI().signinWithGoogle(email, token);
        }

        @Override
        protected void onPostExecute(Response response) {
            DProgressDialog.closeDialog(SigninWithGoogleDialogActivity.this);
            // Only a non-null response with code exactly 200 counts as success.
            if (response != null && response.code == 200) {
                Intent intent = new Intent(SigninWithGoogleDialogActivity.this, HomeActivity.class);
                // The login screens below are cleared with the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The launch is marked with the from_login extra set to true.
                intent.putExtra("from_login", true);
                startActivity(intent);
                finish();
            } else {
                onFailed();
            }
        }
    }
}
