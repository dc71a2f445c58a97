/*
 * Builds and drives the settings screen, where each row either opens another activity, shows a
 * dialog or updates a local setting. onCreate runs init(), which finds the views, fills them from
 * the current user, local settings and the sync log DAO, and then attaches the listeners; onResume
 * fills them again whenever the user comes back. The isInitViewContent flag is shared between that
 * refill and the passcode switch listener. Linking to Evernote spans onActivityResult,
 * getEvernoteUserName and setEvernoteViewContent, and the two log rows write files that are shared
 * by email through the app's FileProvider.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract.Intents;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.evernote.client.android.AuthenticationResult;
import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.User;
import com.evernote.thrift.transport.TTransportException;

import im.doit.pro.activity.listener.OnLayoutClickListener;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.api.utils.D;
import im.doit.pro.asynctask.CheckVersion;
import im.doit.pro.model.Evernote;
import im.doit.pro.model.LastSyncLog;
import im.doit.pro.ui.component.DMessageDialog;
import im.doit.pro.ui.component.DRoundedAvatarView;
import im.doit.pro.ui.component.LabelArrowButton;
import im.doit.pro.ui.component.LabelSwitchButton;
import im.doit.pro.ui.component.LabelTextView;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.DEvernoteUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.NotificationUtils;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Each row's behaviour sits in a listener field declared as an anonymous class, and initListener
 * binds these fields to the views that initView looked up.
 */
public class SettingsActivity extends DSwipeBackBaseActivity {
    /**
     * Request code passed to startActivityForResult when EvernoteAccountActivity is opened;
     * onActivityResult matches on it to refresh the Evernote row once that screen returns
     * RESULT_OK.
     */
    private static final int REQUEST_EVERNOTE_ACCOUNT_CODE = 1;

    private DRoundedAvatarView avatarView;
    private ImageView proMagicstick;
    private TextView usernameTV;
    private TextView accountTypeMessageTV;
    private Button upgradeToProBtn;
    private LabelArrowButton accountInfo;
    private LabelTextView taskMailBox;
    private LabelTextView gcalSyncBtn;
    private LabelArrowButton evernoteBtn;
    private LabelSwitchButton smartAddSwitchBtn;
    private LabelArrowButton dateAndTimeFormat;
    private LabelArrowButton reminderSettings;
    private LabelSwitchButton mPasscodeSwitch;
    private LabelArrowButton mSetPasscodeView;
    private LabelTextView syncLogView;
    private LabelTextView checkForUpdate;
    private LabelTextView aboutUs;
    private LabelTextView followUs;

    /**
     * Attached to the sync log row only by setSyncLogViewContent, and only when the last sync
     * failed, so this click always concerns a failed sync.
     */
    private OnLayoutClickListener onReportToDoitClick = new OnLayoutClickListener() {
        @Override
        public void click(View v) {
            // The error log is read again at click time instead of being kept from when the row
            // was filled, so the dialog shows the newest error code.
            String errorCode = DoitApp.persist().lastSyncLogDao.findLastErrorLog().getErrorCode();

            Bundle args = new Bundle();
            args.putInt("dialog_title", R.string.sync_failed);
            args.putString("dialog_message_str",
                    ViewUtils.getText(R.string.error_code_with_colon) + errorCode);
            // The positive button only cancels, and the negative button carries the report action;
            // the listener below is therefore hooked to the negative button.
            args.putInt("dialog_positive_button", R.string.cancel);
            args.putInt("dialog_negative_button", R.string.report_to_doitim);

            DMessageDialog dialog = AlertDialogUtils.createDialog(SettingsActivity.this, args);
            // Choosing report hands over to sendBugsToDoit, which attaches every stored error log,
            // not just the one shown here.
            dialog.setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
                @Override
                public void onClick(View v) {
                    sendBugsToDoit();
                }
            });
            dialog.show(getFragmentManager(), "syncLogDialog");
        }
    };

    private OnLayoutClickListener onAccountInfoClick = new OnLayoutClickListener() {
        @Override
        public void click(View v) {
            Intent intent = new Intent(SettingsActivity.this, AccountInfoActivity.class);
            startActivity(intent);
        }
    };

    private OnLayoutClickListener onDateAndTimeFormatClick = new OnLayoutClickListener() {
        @Override
        public void click(View v) {
            Intent intent = new Intent(SettingsActivity.this, UserDateAndTimeFormatActivity.class);
            startActivity(intent);
        }
    };

    private OnLayoutClickListener onWidgetStyleSettingsClick = new OnLayoutClickListener() {
        @Override
        public void click(View v) {
            Intent intent = new Intent(SettingsActivity.this, WidgetStyleSettingsActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Opens the contacts app's insert screen with the user's email-to-task address filled in, so
     * the user can save it as a contact.
     */
    private OnLayoutClickListener onEmailToTaskAddressClick = new OnLayoutClickListener() {
        @Override
        public void click(View v) {
            Intent i = new Intent(Intent.ACTION_INSERT,
                    Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
            i.putExtra(Intents.Insert.EMAIL, DoitApp.user().getEmailToTaskAddress());
            startActivity(i);
        }
    };

    /**
     * Turns the shortcut in the notification bar on or off as soon as the switch changes.
     */
    private LabelSwitchButton.OnSwitchCheckedChangeListener onSmartAddClick
            = new LabelSwitchButton.OnSwitchCheckedChangeListener() {
        @Override
        public void onChange(CompoundButton compoundButton, boolean isOpen) {
            //保持变化后的值
            LocalSettings.saveShowSmartaddOnNotification(isOpen);

            NotificationUtils.showSmartAddOnBar(SettingsActivity.this);
        }
    };

    private OnLayoutClickListener onReminderSettingsClick = new OnLayoutClickListener() {
        @Override
        public void click(View v) {
            Intent intent = new Intent(SettingsActivity.this, ReminderSettingsActivity.class);
            startActivity(intent);
        }
    };

    /**
     * True only while initViewContent runs; while it is set, the passcode switch listener ignores
     * changes, so filling the switch from saved settings does not start a lock setup flow.
     */
    private boolean isInitViewContent;
    /**
     * Switching on always opens lock setup. Switching off opens the unset flow only when a gesture
     * key is stored; with an empty key, switching off does nothing.
     */
    private LabelSwitchButton.OnSwitchCheckedChangeListener onPasscodeSwitchChange
            = new LabelSwitchButton.OnSwitchCheckedChangeListener() {
        @Override public void onChange(CompoundButton compoundButton, boolean isOpen) {
            // Returns early during a programmatic refresh (see isInitViewContent) so that
            // setChecked from setPasscodeViewContent is not treated as a user action.
            if (isInitViewContent) {
                return;
            }

            String passkey = LocalSettings.getGenstureLockKey();
            if (isOpen) {
                startSetPasscode();
            } else if (StringUtils.isNotEmpty(passkey)) {
                setUnsetPasscode();
            }
        }
    };

    private OnLayoutClickListener onSetPasscodeClick = new OnLayoutClickListener() {
        @Override
        public void click(View v) {
            startSetPasscode();
        }
    };

    /**
     * Every tap starts a new CheckVersion task; nothing here prevents several checks from running
     * at once.
     */
    private OnLayoutClickListener onCheckForUpdateClick = new OnLayoutClickListener() {
        @Override
        public void click(View v) {
            new CheckVersion(SettingsActivity.this).execute();
        }
    };

    private OnLayoutClickListener onGCalSyncClick = new OnLayoutClickListener() {
        @Override
        public void click(View v) {
            AlertDialogUtils.showClickGcalSyncDialog(SettingsActivity.this);
        }
    };

    /**
     * Branches three ways: a free account sees the Pro-only dialog, a Pro account that is already
     * authorised goes to the account screen, and a Pro account that is not yet linked gets the
     * link dialog.
     */
    private OnLayoutClickListener onEvernoteClick = new OnLayoutClickListener() {
        @Override
        public void click(View v) {
            if (UserUtils.isNotPro()) {
                AlertDialogUtils.showJustForProDialog(SettingsActivity.this);
            } else {
                // DEvernoteUtils.isAuth is the same check setEvernoteViewContent uses, so what
                // this row shows and what it does come from one condition.
                if (DEvernoteUtils.isAuth()) {
                    startEvernoteAccountActivity();
                } else {
                    showChooseEvernoteAuthDialog();
                }
            }
        }

        private void showChooseEvernoteAuthDialog() {
            AlertDialogUtils.showLinkEvernoteDialog(SettingsActivity.this);
        }

        //      */私 有 辅 助 方 法/*START
        private void startEvernoteAccountActivity() {
            Intent intent = new Intent(SettingsActivity.this, EvernoteAccountActivity.class);
            startActivityForResult(intent, REQUEST_EVERNOTE_ACCOUNT_CODE);
        }
        //      */私 有 辅 助 方 法/*END
    };

    private OnLayoutClickListener onAboutUsClick = new OnLayoutClickListener() {
        @Override
        public void click(View v) {
            Intent intent = new Intent(SettingsActivity.this, AboutUsActivity.class);
            startActivity(intent);
        }
    };

    private OnLayoutClickListener onFollowUsClick = new OnLayoutClickListener() {
        @Override
        public void click(View v) {
            Intent intent = new Intent(SettingsActivity.this, FollowUsActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Shows a two-item picker and opens FeedbackActivity with a type extra taken from the chosen
     * item.
     */
    private OnLayoutClickListener onFeedbackClick = new OnLayoutClickListener() {
        @Override
        public void click(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            String[] items = {ViewUtils.getText(R.string.post_a_feature),
                    ViewUtils.getText(R.string.post_a_bug)};

            DialogInterface.OnClickListener dlistener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The index follows the items array: 0 is the feature item and gives feature,
                    // 1 is the bug item and gives bug, and any other index falls back to feature.
                    String type = (which == 1) ? "bug" : "feature";

                    Intent intent = new Intent(SettingsActivity.this, FeedbackActivity.class);
                    intent.putExtra("type", type);
                    startActivity(intent);
                }
            };

            builder.setItems(items, dlistener);
            AlertDialogUtils.showDialog(builder);
        }
    };

    /**
     * Opens the help pages in a browser through ACTION_VIEW; which page depends first on D.isCn
     * and then on the device locale.
     */
    private OnLayoutClickListener onHelpCenterClick = new OnLayoutClickListener() {
        @Override
        public void click(View v) {
            String url;
            // When D.isCn is true, the locale is not looked at at all.
            if (D.isCn()) {
                url = "http://helpcenter.example";
            } else {
                // The full locale string from Locale.toString, for example a language plus
                // country, is passed to the LocalSettings checks. They are tried in the order tw,
                // cn, ja, the first match wins, and anything else falls back to the en forum page.
                String language = Locale.getDefault().toString();
                if (LocalSettings.isTw(language)) {
                    url = "http://forums.example/forums/tw/";
                } else if (LocalSettings.isCn(language)) {
                    url = "http://forums.example/forums/cn/";
                } else if (LocalSettings.isJa(language)) {
                    url = "http://forums.example/forums/ja/";
                } else {
                    url = "http://forums.example/forums/en/";
                }
            }

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };

    /**
     * The action bar's home (up) button closes this screen; initActionBar enables that button, and
     * any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemID = menuItem.getItemId();
        switch (itemID) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }


    /**
     * Set in onCreate and cleared in the first onResume, so the onResume that directly follows
     * creation skips a second content refresh.
     */
    private boolean isCreateView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Two request codes are handled here: the Evernote OAuth result and the Evernote account
        // screen; any other code goes to the default branch.
        switch (requestCode) {
            // Evernote OAuth result
            case 14390: {
                // On success, the auth result's token, host, user id and store URLs are copied
                // into a new Evernote model that is attached to the current user. Cancelling shows
                // the failure dialog, and any other result code does nothing.
                if (resultCode == RESULT_OK) {
                    AuthenticationResult authResult = DoitApp.evernote().getAuthenticationResult();
                    Evernote evernote = new Evernote();
                    evernote.setToken(authResult.getAuthToken());
                    evernote.setServiceHost(authResult.getEvernoteHost());
                    evernote.setUserId(authResult.getUserId());
                    evernote.setNoteStoreUrl(authResult.getNoteStoreUrl());
                    evernote.setWebApiUrlPrefix(authResult.getWebApiUrlPrefix());
                    DoitApp.user().setEvernote(evernote);

                    // The username is fetched in a separate step; only its success callback saves
                    // the user through updateAndSaveLog and refreshes the row.
                    getEvernoteUserName();
                } else if (resultCode == RESULT_CANCELED) {
                    showEvernoteAuthFailedDialog();
                }
                break;
            }
            // The account screen can change the linked account, so on RESULT_OK the row's label
            // and username are read again; other results leave the row as it is.
            case REQUEST_EVERNOTE_ACCOUNT_CODE: {
                if (resultCode == RESULT_OK) {
                    setEvernoteViewContent();
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks the Evernote user store for the account asynchronously. Errors come back either from
     * the callback or as exceptions thrown while the client is built, and both end in the auth
     * failed dialog.
     */
    private void getEvernoteUserName() {
        try {
            DoitApp.evernote().getClientFactory().createUserStoreClient()
                    .getUser(new OnClientCallback<User>() {
                        @Override
                        public void onSuccess(User user) {
                            saveEvernoteUsername(user);
                            setEvernoteViewContent();
                        }

                        // Saves the account's username, or its email when the username is empty,
                        // on the user's Evernote model and stores the user through the DAO.
                        private void saveEvernoteUsername(User user) {
                            String username = user.getUsername();
                            if (StringUtils.isEmpty(username)) {
                                username = user.getEmail();
                            }

                            Evernote evernote = DoitApp.user().getEvernote();
                            evernote.setUsername(username);
                            DoitApp.user().setEvernote(evernote);
                            // This is where the newly linked account is written through the user
                            // DAO, together with the username set just above.
                            DoitApp.persist().userDao.updateAndSaveLog(DoitApp.user());
                        }

                        // When the lookup fails, the Evernote session is logged out and the user's
                        // stored Evernote JSON is set to null, so the row goes back to the
                        // unlinked state.
                        @Override
                        public void onException(Exception e) {
                            try {
                                // If logOut throws InvalidAuthenticationException, the stack trace
                                // is printed and setJsonEvernote is skipped, but the failure
                                // dialog still appears.
                                DoitApp.evernote().logOut(SettingsActivity.this);
                                DoitApp.user().setJsonEvernote(null);
                            } catch (InvalidAuthenticationException e1) {
                                e1.printStackTrace();
                            }

                            showEvernoteAuthFailedDialog();
                        }
                    });
        } catch (IllegalStateException | TTransportException e) {
            showEvernoteAuthFailedDialog();
        }
    }

    /**
     * A dialog with only a confirm button that says Evernote authorisation failed; it is shown
     * under a fixed fragment tag.
     */
    private void showEvernoteAuthFailedDialog() {
        Bundle args = new Bundle();
        args.putInt("dialog_message", R.string.evernote_auth_failed);
        args.putInt("dialog_negative_button", R.string.confirm);
        AlertDialogUtils.showDialog(SettingsActivity.this, args)
                .show(getFragmentManager(), "DIALOG_TAG_EVERNOTE_AUTH_FAILED");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before init so the onResume that follows creation knows the content is already
        // filled.
        isCreateView = true;
        setContentView(R.layout.activity_settings);
        init();
    }

    /**
     * On later resumes the rows are refreshed, because screens started from here, such as
     * passcode, Evernote or date format settings, can change what they display.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isCreateView) {
            initViewContent(); // refresh view content when returning to this screen
        }
        isCreateView = false;
    }

    //    ********************私有方法*********************
    private void init() {
        // Order matters: initView assigns the view fields that initViewContent and initListener
        // use, and listeners are attached only after the content is filled, so filling it does not
        // trigger them.
        initView();
        initViewContent();
        initListener();
    }

    private void initView() {
        initActionBar();

        avatarView = (DRoundedAvatarView) findViewById(R.id.my_avatar);
        proMagicstick = (ImageView) findViewById(R.id.upgrade_magicstick);
        usernameTV = (TextView) findViewById(R.id.username);
        accountTypeMessageTV = (TextView) findViewById(R.id.account_type_message);
        upgradeToProBtn = (Button) findViewById(R.id.upgrade_to_pro);
        accountInfo = (LabelArrowButton) findViewById(R.id.account_info);
        gcalSyncBtn = (LabelTextView) findViewById(R.id.gcal_sync);
        taskMailBox = (LabelTextView) findViewById(R.id.task_mailbox);
        evernoteBtn = (LabelArrowButton) findViewById(R.id.evernote);
        smartAddSwitchBtn = (LabelSwitchButton) findViewById(R.id.open_smartadd_switch);
        dateAndTimeFormat = (LabelArrowButton) findViewById(R.id.date_and_time_format);
        reminderSettings = (LabelArrowButton) findViewById(R.id.reminder_settings);
        syncLogView = (LabelTextView) findViewById(R.id.sync_log);
        mPasscodeSwitch = (LabelSwitchButton) findViewById(R.id.passcode_switch);
        mSetPasscodeView = (LabelArrowButton) findViewById(R.id.set_passcode);
        checkForUpdate = (LabelTextView) findViewById(R.id.check_for_update);
        aboutUs = (LabelTextView) findViewById(R.id.about_us);
        followUs = (LabelTextView) findViewById(R.id.follow_us);
    }

    /**
     * Sets the title and turns on the home button that onOptionsItemSelected handles as back.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.settings);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
    }

    /**
     * Refills every data-driven row from the current user, local settings and sync log. It runs
     * from init and again from onResume after the first resume.
     */
    private void initViewContent() {
        // Raised for the whole refill and lowered at its end; see onPasscodeSwitchChange for why.
        isInitViewContent = true;

        android.graphics.Bitmap imageURL = DoitApp.user().getAvatar();
        String email = DoitApp.user().getEmail();
        avatarView.setAvatar(imageURL, email);

        // A valid Pro account shows the magic stick icon and the Pro message and hides the upgrade
        // button; any other account gets the reverse.
        if (UserUtils.isValidPro()) {
            proMagicstick.setVisibility(View.VISIBLE);
            accountTypeMessageTV.setText(R.string.tip_for_pro_account);
            upgradeToProBtn.setVisibility(View.GONE);
        } else {
            proMagicstick.setVisibility(View.GONE);
            accountTypeMessageTV.setText(R.string.tip_for_free_account);
            upgradeToProBtn.setVisibility(View.VISIBLE);
        }

        String account = DoitApp.user().getAccount();
        usernameTV.setText(account);

        String taskAddress = DoitApp.user().getEmailToTaskAddress();
        taskMailBox.setText(taskAddress);

        // Goes through the same helper that onActivityResult and the Evernote callback use, so the
        // row is drawn one way from every path.
        setEvernoteViewContent();

        boolean isSmartAddOnBar = LocalSettings.isShowSmartaddOnNotification();
        smartAddSwitchBtn.setChecked(isSmartAddOnBar);

        String version = DoitApp.getVersionName();
        checkForUpdate.setText(version);

        // The sync log row may be left as it is here; see setSyncLogViewContent for the case where
        // no error log exists.
        setSyncLogViewContent();
        setPasscodeViewContent();

        // set selector drawable
        RelativeLayout block1 = (RelativeLayout) findViewById(R.id.block_1);
        ViewUtils.setChildBackground(block1);

        RelativeLayout block2 = (RelativeLayout) findViewById(R.id.block_2);
        ViewUtils.setChildBackground(block2);

        RelativeLayout block4 = (RelativeLayout) findViewById(R.id.block_4);
        ViewUtils.setChildBackground(block4);

        isInitViewContent = false;
    }

    /**
     * When authorised, the label depends on isEvernoteAuth and the text is the stored username.
     * When not authorised, the label invites the user to link and the text is cleared with null.
     */
    private void setEvernoteViewContent() {
        if (DEvernoteUtils.isAuth()) {
            if (DEvernoteUtils.isEvernoteAuth()) {
                evernoteBtn.setLabel(R.string.evernote);
            } else {
                evernoteBtn.setLabel(R.string.yinxiangbiji);
            }
            evernoteBtn.setText(DEvernoteUtils.getEvernoteUsername());
        } else {
            evernoteBtn.setLabel(R.string.link_to_evernote);
            evernoteBtn.setText(null);
        }
    }

    /**
     * The set passcode row is shown only while the saved gesture lock setting is on, so it appears
     * and disappears with the switch state after each refresh.
     */
    private void setPasscodeViewContent() {
        boolean isOpenPasscode = LocalSettings.isShowGenstureLock();
        mPasscodeSwitch.setChecked(isOpenPasscode);
        mSetPasscodeView.setVisibility(isOpenPasscode ? View.VISIBLE : View.GONE);

        // set selector drawable
        RelativeLayout block3 = (RelativeLayout) findViewById(R.id.block_3);
        ViewUtils.setChildBackground(block3);
    }

    /**
     * A successful last sync shows the succeeded text with its formatted time. Otherwise the
     * latest error log gives the failed text and time, a failure icon and the report click
     * handler.
     */
    private void setSyncLogViewContent() {
        if (DoitApp.persist().lastSyncLogDao.isSuccess()) {
            LastSyncLog lastLog = DoitApp.persist().lastSyncLogDao.findSuccessLog();
            syncLogView.setText(ViewUtils.getText(R.string.succeeded) + " " +
                    DateUtils.formatDateTime(DateUtils.convertToDate(lastLog.getCreated())));
        } else {
            LastSyncLog lastLog = DoitApp.persist().lastSyncLogDao.findLastErrorLog();
            // When the last sync did not succeed and no error log exists, the method returns
            // without touching the row, which keeps whatever it already showed.
            if (lastLog == null) {
                return;
            }

            syncLogView.setText(ViewUtils.getText(R.string.failed) + " " +
                    DateUtils.formatDateTime(DateUtils.convertToDate(lastLog.getCreated())));
            syncLogView.setRightDrawable(ViewUtils.getDrawable(R.drawable.icon_settings_synclog_fail));
            // The report listener is attached only in this branch, and nothing in this method
            // removes it, so after a later success it stays on the row until the activity is
            // recreated.
            syncLogView.setOnLayoutClickListener(onReportToDoitClick);
        }
    }

    /**
     * Builds a send intent addressed to the bug report mailbox, with the version in the subject
     * and the account and server in the body. It attaches all stored error logs as one file and
     * offers an email chooser.
     */
    private void sendBugsToDoit() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugs@reports.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT,
                "Error Report of TaskApp for Andriod(" + DoitApp.getVersionName() + ")");
        intent.putExtra(Intent.EXTRA_TEXT, getReportEmailText().toString());

        // Every error log is written one after another using its toString form, with no separator
        // added between entries.
        ArrayList<LastSyncLog> logs = DoitApp.persist().lastSyncLogDao.findAllErrorLogs();
        try {
            (new File(Environment.getExternalStorageDirectory() +
                    "/doit")).mkdirs();
            // The file is written under a doit folder on external storage that is created first;
            // each report overwrites the previous file at the same path.
            String filePath = Environment.getExternalStorageDirectory() +
                    "/doit/bug_error_log.txt";
            File file = new File(filePath);
            FileOutputStream fos = new FileOutputStream(file);
            for (LastSyncLog log : logs) {
                fos.write(log.toString().getBytes());
            }
            fos.close();
            // The file is shared through the app's FileProvider with a read grant so the chosen
            // mail app can open it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(intent, ViewUtils.getText(R.string.choose_email)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two fields form the email body: the user's email, then a carriage return and tab, then the
     * server name.
     */
    private StringBuilder getReportEmailText() {
        StringBuilder text = new StringBuilder();

        text.append(ViewUtils.getText(R.string.email_address))
                .append(" : ")
                .append(DoitApp.user().getEmail());

        // Only the stored server values japan and china are turned into readable names; for any
        // other value serverName stays null.
        String serverName = null;
        String server = PrefUtils.getServer();
        if ("japan".equals(server)) {
            serverName = ViewUtils.getText(R.string.international);
        } else if ("china".equals(server)) {
            serverName = ViewUtils.getText(R.string.mainland_china);
        }

        text.append("\r\t")
                .append(ViewUtils.getText(R.string.server))
                .append(" : ")
                .append(serverName);

        return text;
    }

    /**
     * Binds each row to its listener. Rows that need no later updates, such as the widget style,
     * feedback, help centre and send log rows, are looked up here instead of being kept in fields.
     */
    private void initListener() {
        upgradeToProBtn.setOnClickListener(new OnUpgradeToProClickListener());
        accountInfo.setOnLayoutClickListener(onAccountInfoClick);
        taskMailBox.setOnLayoutClickListener(onEmailToTaskAddressClick);
        gcalSyncBtn.setOnLayoutClickListener(onGCalSyncClick);
        evernoteBtn.setOnLayoutClickListener(onEvernoteClick);
        smartAddSwitchBtn.setOnSwitchCheckedChangeListener(onSmartAddClick);
        dateAndTimeFormat.setOnLayoutClickListener(onDateAndTimeFormatClick);

        LabelArrowButton widgetSettings = (LabelArrowButton) findViewById(R.id.widget_style);
        widgetSettings.setOnLayoutClickListener(onWidgetStyleSettingsClick);
        reminderSettings.setOnLayoutClickListener(onReminderSettingsClick);
        mPasscodeSwitch.setOnSwitchCheckedChangeListener(onPasscodeSwitchChange);
        mSetPasscodeView.setOnLayoutClickListener(onSetPasscodeClick);
        checkForUpdate.setOnLayoutClickListener(onCheckForUpdateClick);
        aboutUs.setOnLayoutClickListener(onAboutUsClick);
        followUs.setOnLayoutClickListener(onFollowUsClick);

        LabelTextView feedbackBtn = (LabelTextView) findViewById(R.id.feedback);
        feedbackBtn.setOnLayoutClickListener(onFeedbackClick);
        LabelTextView helpCenterBtn = (LabelTextView) findViewById(R.id.help_center);
        helpCenterBtn.setOnLayoutClickListener(onHelpCenterClick);
        LabelTextView sendLog = (LabelTextView) findViewById(R.id.send_log);
        sendLog.setOnLayoutClickListener(new OnSendLogClickListener());
    }

    /**
     * The upgrade button is a plain Button, so it takes a View.OnClickListener rather than the
     * layout click listener used by the label rows.
     */
    private class OnUpgradeToProClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingsActivity.this, UpgradeToProActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Dumps the app's logcat output into a timestamped private file and offers to email it as an
     * attachment through a chooser.
     */
    private class OnSendLogClickListener implements OnLayoutClickListener {
        @Override
        public void click(View v) {
            BufferedReader reader = null;
            try {
                // The -d flag makes logcat print the current buffer and exit, so the read loop
                // below ends; the DOITIM:D filter asks for that tag at debug level and above.
                Process process = Runtime.getRuntime().exec("logcat -d DOITIM:D");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
                String line;
                StringBuilder log = new StringBuilder();

                log.append("**************start***********");
                // Lines are joined with a carriage return and tab, and the whole dump sits between
                // start and end markers so it can be found inside the email.
                while ((line = reader.readLine()) != null) {
                    log.append(line);
                    log.append("\r\t");
                }
                log.append("**************end***********");

                // The name comes from the current time with zone, for example a time formatted
                // with that pattern followed by the _doit_log .txt suffix, so each tap writes a
                // new file instead of overwriting one.
                String filename = DateUtils.format(Calendar.getInstance(),
                        "yyyy-MM-dd HH:mm:ss Z") + "_doit_log .txt";
                // MODE_PRIVATE puts the file in the app's internal files directory, where
                // getFileStreamPath then finds it by the same name.
                FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
                fos.write(log.toString().getBytes());
                fos.close();
                File file = getFileStreamPath(filename);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@support.example"});
                // The subject is the file name, which ties each email to the file it carries.
                intent.putExtra(Intent.EXTRA_SUBJECT, filename);
                // The mail app reads the private file through the app's FileProvider, with a
                // read grant; a file:// link would throw on this target.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(SettingsActivity.this,
                        getPackageName() + ".fileprovider", file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, ViewUtils.getText(R.string.choose_email)));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Shared by the switch listener and the set passcode row; both open lock setup without extras,
     * which means setting a new passcode.
     */
    private void startSetPasscode() {
        Intent intent = new Intent(this, LockSetupActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the same lock setup screen with the unset_passcode extra set to true; the passcode
     * switch listener calls it when the switch goes off while a gesture key is stored.
     */
    private void setUnsetPasscode() {
        Intent intent = new Intent(this, LockSetupActivity.class);
        intent.putExtra("unset_passcode", true);
        startActivity(intent);
    }
}
