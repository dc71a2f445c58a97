/*
 * Shows the username of the linked Evernote account and lets the user unlink it. onCreate builds
 * the action bar and content, and wires the unlink button to a confirmation dialog. Confirming
 * revokes the long session through the Evernote SDK user store client, then logs the SDK out and
 * clears the link stored on the current user. On success the activity returns RESULT_OK and
 * closes; on any failure along the way it dismisses the progress dialog and shows a failure
 * message.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.client.android.OnClientCallback;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.ui.component.DMessageDialog;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.LabelTextView;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.DEvernoteUtils;
import im.doit.pro.v4.R;

/**
 * evernote account
 */
public class EvernoteAccountActivity extends DSwipeBackBaseActivity {

    /**
     * Opens a confirmation dialog rather than unlinking directly; the unlink itself runs only from
     * that dialog's unlink button.
     */
    private View.OnClickListener onUnlinkClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showUnlinkEvernoteDialog();
        }
    };
    //菜单选项被选中（toolbar按钮点击事件）
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home/up button enabled in initActionBar closes the screen without setting a
            // result.
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evernote_account);
        init();
    }

    private void init() {
        initView();
        initViewContent();
    }

    private void initView() {
        initActionBar();
    }

    protected void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);

        // The title, the button label and the confirmation message all choose between the same two
        // strings with DEvernoteUtils.isEvernoteAuth(), so they stay consistent with each other.
        actionBar.setTitle(DEvernoteUtils.isEvernoteAuth() ? R.string.evernote : R.string.yinxiangbiji);
    }

    private void initViewContent() {
        LabelTextView evernoteAccountText = (LabelTextView) findViewById(R.id.evernote_account);
        evernoteAccountText.setText(DEvernoteUtils.getEvernoteUsername());
        evernoteAccountText.setBackgroundResource(android.R.color.transparent);

        TextView unlinkEvernoteBtn = (TextView) findViewById(R.id.unlink_btn);
        // The chosen service name is passed as the single format argument of the unlink label
        // string.
        unlinkEvernoteBtn.setText(ViewUtils.format(R.string.unlink_evernote_account, new Object[]{ViewUtils.getText(DEvernoteUtils.isEvernoteAuth() ? R.string.evernote : R.string.yinxiangbiji)}));
        unlinkEvernoteBtn.setOnClickListener(onUnlinkClick);
    }

    private void showUnlinkEvernoteDialog() {
        Bundle args = new Bundle();
        args.putString("dialog_message_str", ViewUtils.format(R.string.unlink_evernote_alert, new Object[]{ViewUtils.getText(DEvernoteUtils.isEvernoteAuth() ? R.string.evernote : R.string.yinxiangbiji)}));
        // Cancel is the positive button and unlink is the negative one, so only the negative
        // listener registered below starts the unlink.
        args.putInt("dialog_positive_button", R.string.cancel);
        args.putInt("dialog_negative_button", R.string.unlink);

        DMessageDialog dialog = AlertDialogUtils.showDialog(EvernoteAccountActivity.this, args);
        dialog.setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
            @Override
            public void onClick(View view) {
                onUnlinkConfirm();
            }
        });
        dialog.show(getFragmentManager(), "DIALOG_TAG_EVERNOTE_AUTH_FAILED");
    }

    private void onUnlinkConfirm() {
        // When there is no authorisation, it returns at once with no progress dialog and no
        // message.
        if (!DEvernoteUtils.isAuth()) {
            return;
        }

        try {
            // The progress dialog shown here is closed on each handled path: the finally block of
            // onSuccess, onException and the outer catch.
            DProgressDialog.show(this);

            // The revoke call is asynchronous and reports through the callback, so local sign-out
            // happens only after the revocation has succeeded.
            DoitApp.evernote().getClientFactory().createUserStoreClient().revokeLongSession(
                    new OnClientCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    try {
                        DoitApp.evernote().logOut(DoitApp.context());

                        DoitApp.persist().userDao.clearEvernote(DoitApp.user());

                        // The result is set before finish so that the caller receives RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    } catch (InvalidAuthenticationException ex) {
                        ex.printStackTrace();
                        showUnlinkFailedDailog();
                    } finally {
                        DProgressDialog.closeDialog(EvernoteAccountActivity.this);
                    }
                }

                @Override
                public void onException(Exception exception) {
                    exception.printStackTrace();
                    DProgressDialog.closeDialog(EvernoteAccountActivity.this);
                    showUnlinkFailedDailog();
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown synchronously while creating the client or issuing the
            // call, before any callback runs.
            e.printStackTrace();
            DProgressDialog.closeDialog(this);
            showUnlinkFailedDailog();
        }

    }

    private void showUnlinkFailedDailog() {
        Bundle args = new Bundle();
        args.putInt("dialog_message", R.string.unlink_evernote_failed_msg);
        args.putInt("dialog_negative_button", R.string.confirm);

        DMessageDialog dialog = AlertDialogUtils.showDialog(EvernoteAccountActivity.this, args);
        dialog.show(getFragmentManager(), "DIALOG_TAG_UNLINK_EVERNOTE_FAILED");
    }

}
