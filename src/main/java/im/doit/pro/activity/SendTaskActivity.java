/*
 * Creates a new task assigned to one contact and lets the user edit and send it. initData looks up
 * the contact by the "uuid" extra and builds an all-day waiting task with a single assignment
 * item. If no such contact exists, or it is deleted, the activity just finishes. Otherwise a
 * TaskDetailFragment edits the task and reports back through the TaskChangeListener callbacks,
 * which replace mTask and refresh the send button. Sending stamps the time, saves the task and its
 * comments and subtasks, then closes the screen.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Assignment;
import im.doit.pro.model.AssignmentItem;
import im.doit.pro.model.Contact;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class SendTaskActivity extends DSwipeBackFragmentActivity implements TaskDetailFragment.TaskChangeListener {

    /**
     * Lets onActivityResult find the fragment added in initViewContent.
     */
    private static final String TASK_DETAIL_FRAGMENT_TAG = "task_detail_fragtment";

    private Task mTask;

    private Button cancelBtn, sendBtn;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes results to the detail fragment before the activity's own handling.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                TASK_DETAIL_FRAGMENT_TAG);
        if (fragment != null && fragment instanceof TaskDetailFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_task);
        init();
    }

    private void init() {
        initData();
        // no task is built for a missing or deleted contact; the activity is already finishing
        if (mTask == null) {
            return;
        }
        initView();
        initViewContent();
        initListener();
    }

    private void initData() {
        String uuid = getIntent().getStringExtra("uuid");
        Contact contact = DoitApp.persist().contactDao.findByUUID(uuid);
        // A contact with any deleted value counts as gone; mTask stays null and init stops there.
        if (contact == null || contact.getDeleted() != null) {
            finish();
        } else {
            Assignment assignment = new Assignment();
            // The assignment has exactly one item, for the chosen contact, with auto-complete
            // turned on.
            assignment.setAutocomplete(true);
            ArrayList<AssignmentItem> items = new ArrayList<>();
            AssignmentItem item = new AssignmentItem();
            item.setUserId(contact.getUserId());
            item.setEmail(contact.getEmail());
            items.add(item);
            assignment.setItems(items);

            mTask = new Task();
            mTask.setAllDay(true);
            // A fresh random UUID each time, so every opening of this screen yields a distinct
            // task.
            mTask.setUuid(UUID.randomUUID().toString());
            mTask.setAttribute(Attribute.waiting);
            mTask.setAssignment(assignment);
        }
    }

    private void initView() {
        initActionBar();
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        sendBtn = (Button) findViewById(R.id.send_btn);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.layout_send_task_topbar);
    }

    private void initViewContent() {
        TaskDetailFragment detailFragment = TaskDetailFragment.newInstance(mTask, true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.task_detail_content_layout, detailFragment,
                TASK_DETAIL_FRAGMENT_TAG);
        // Allowed to lose state, so committing after the activity's state was saved does not
        // throw.
        transaction.commitAllowingStateLoss();
        setSaveBtnStatus();
    }

    private void setSaveBtnStatus() {
        sendBtn.setVisibility(View.VISIBLE);
        // Sending needs a non-empty title; the check reruns on every onTaskChange.
        if (StringUtils.isNotEmpty(mTask.getTitle())) {
            sendBtn.setEnabled(true);
        } else {
            sendBtn.setEnabled(false);
        }
    }

    private void initListener() {
        cancelBtn.setOnClickListener(new OnCancelClick());
        sendBtn.setOnClickListener(new OnSendClick());
    }

    private class OnCancelClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clears the task's changed flag before closing without saving.
            mTask.setChanged(false);
            finish();
        }

    }

    private class OnSendClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            sendTask();
            finishMyself();
        }

    }

    private void sendTask() {
        // The order matters: the task is prepared and stamped with the send time before it is
        // saved, and comments and subtasks are created from the saved task afterwards.
        mTask.clearSomethingBeforeSendTask();
        mTask.setSentAt(Calendar.getInstance());
        DoitApp.persist().taskDao.createAndSaveLog(mTask);
        TaskUtils.createCommentsAndSubTasks(mTask);
        finishMyself();
    }

    @Deprecated
    @Override
    public void setHideEmptyView(boolean hideEmptyView) {

    }

    @Override
    public void onTaskChange(Task task) {
        // Takes the fragment's edited task as the one that will be sent.
        mTask = task;
        setSaveBtnStatus();
    }

    @Override
    public void onTaskComplete(Task task) {
        mTask = task;
        finishMyself();
    }

    private void finishMyself() {
        // Hides the soft keyboard only when an EditText has focus, so it does not stay open after
        // the screen closes.
        View focusView = getCurrentFocus();
        if (focusView != null && focusView instanceof EditText) {
            ViewUtils.hideSoftKeyboard((EditText) focusView);
        }
        finish();
    }
}
