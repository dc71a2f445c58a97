/*
 * Collects a feedback title and body and posts them as a Feedback whose type comes from the
 * launching intent's "type" extra. Text watchers on both fields copy each edit into the shared
 * mFeedback, then recompute the post button and the tips view from it. Setup order matters:
 * initData creates mFeedback before initViewContent and the watchers read it. Posting runs
 * DoPostFeedBack, which shows a progress dialog and sends mFeedback off the main thread. On
 * success it shows a dialog that closes the screen; on failure it shows a toast.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import im.doit.pro.api.Response;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.Feedback;
import im.doit.pro.ui.component.DMessageDialog;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.NoEnterEditText;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.v4.R;

public class FeedbackActivity extends DSwipeBackBaseActivity {
    private Button mCancelBtn;
    private Button mPostBtn;

    private NoEnterEditText mTitleET;
    private EditText mNotesET;
    private TextView mTipsView;

    /**
     * A single feedback instance, created in initData and changed in place by the text watchers;
     * DoPostFeedBack sends this same object.
     */
    private Feedback mFeedback;

    private View.OnClickListener onCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener onPostClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each click starts a new task; the button's enabled state, set by setPostBtnStatus,
            // is what blocks posting incomplete feedback.
            new DoPostFeedBack().execute();
        }
    };

    /**
     * Runs when the title field reports done: it moves focus to the notes field and places the
     * caret after its last character, e.g. notes "abc" gives selection position 3.
     */
    NoEnterEditText.OnDoneListener onTitleDoneListener = new NoEnterEditText.OnDoneListener() {
        @Override
        public void done(EditText editText) {
            mNotesET.requestFocus();
            Editable etEditable = mNotesET.getText();
            if (etEditable != null) {
                int position = etEditable.toString().length();
                Selection.setSelection(mNotesET.getText(), position);
            }
        }
    };

    TextWatcher onTitleChangeListener = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // The model is updated before recomputing because both status methods read mFeedback,
            // not the EditText.
            mFeedback.setTitle(editable.toString());
            setPostBtnStatus();
            setTipsStatus();
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
    };

    TextWatcher onNotesChangeListener = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // The notes field fills the content, the second value the post button requires.
            mFeedback.setContent(editable.toString());
            setPostBtnStatus();
            setTipsStatus();
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        init();
    }

    private void init() {
        // initData must run first because initViewContent calls the status methods, which
        // dereference mFeedback.
        initData();
        initView();
        initViewContent();
        // Listeners are attached last, after the views are looked up and the initial status is
        // applied.
        initListener();
    }

    private void initData() {
        String type = getIntent().getStringExtra("type");
        mFeedback = new Feedback();
        // A missing extra gives a null type, which is stored as it is.
        mFeedback.setType(type);
    }

    private void initView() {
        initActionBar();

        mCancelBtn = (Button) findViewById(R.id.cancel_btn);
        mPostBtn = (Button) findViewById(R.id.post_btn);
        mTitleET = (NoEnterEditText) findViewById(R.id.title);
        mNotesET = (EditText) findViewById(R.id.notes);
        mTipsView = (TextView) findViewById(R.id.private_tips);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        // The standard title and home button are hidden; the custom top bar layout set below
        // supplies the header.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.layout_feedback_topbar);
    }

    private void initViewContent() {
        setPostBtnStatus();
        setTipsStatus();

    }

    private void initListener() {
        mCancelBtn.setOnClickListener(onCancelClick);
        mPostBtn.setOnClickListener(onPostClick);

        mTitleET.setOnDoneListener(onTitleDoneListener);
        mTitleET.addTextChangedListener(onTitleChangeListener);
        mNotesET.addTextChangedListener(onNotesChangeListener);
    }

    private void setPostBtnStatus() {
        // Post is enabled only when both fields have text, e.g. title "Bug" with empty notes
        // leaves it disabled.
        if (StringUtils.isNotEmpty(mFeedback.getTitle()) && StringUtils.isNotEmpty(mFeedback.getContent()) ) {
            mPostBtn.setEnabled(true);
        } else {
            mPostBtn.setEnabled(false);
        }
    }

    private void setTipsStatus() {
        // The tip shows only while both fields are empty, e.g. title "Bug" with empty notes hides
        // it even though posting is still disabled.
        if (StringUtils.isNotEmpty(mFeedback.getTitle()) || StringUtils.isNotEmpty(mFeedback.getContent()) ) {
            mTipsView.setVisibility(View.GONE);
        } else {
            mTipsView.setVisibility(View.VISIBLE);
        }
    }

    private class DoPostFeedBack extends DoitAsyncTask<Void, Void, Response> {
        @Override
        protected void onPreExecute() {
            DProgressDialog.show(FeedbackActivity.this);
        }

        @Override
        protected Response doInBackground(Void... voids) {
            // Runs off the main thread; onPostExecute treats a null response the same as an
            // unsuccessful one.
            return DoitApp.doitAPI().postFeedback(mFeedback);
        }

        @Override
        protected void onPostExecute(Response response) {
            // The progress dialog is closed before either outcome is shown.
            DProgressDialog.closeDialog(FeedbackActivity.this);
            if (response != null && response.isSucces()) {
                showPostSuccessDialog();
            } else {
                // Any failure, including a rejection by the server, gives the connection-error
                // toast and leaves the screen open with its text, so the user can post again.
                showPostFailedTips();
            }
        }

        private void showPostFailedTips() {
           ToastUtils.show(R.string.sync_failed_connection_error);
        }

        private void showPostSuccessDialog() {
            Bundle args = new Bundle();
            args.putInt("dialog_message", R.string.feedback_completion_tip);
            args.putInt("dialog_positive_button", R.string.i_know);

            DMessageDialog dialog = AlertDialogUtils.showDialog(FeedbackActivity.this, args);
            // Only acknowledging the success dialog finishes the activity.
            dialog.setOnPositiveButtonClickListener(new DMessageDialog.OnButtonClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            dialog.show(getFragmentManager(), "post_feedback_success");
        }
    }
}
