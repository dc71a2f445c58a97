/*
 * Hosts the task editing screen. It reads a task from the launching intent, or builds a new one
 * from the box, project, context and goal extras, and decides whether the task is new. The actual
 * editing, saving, sending and commenting happen in a TaskDetailFragment that is placed under a
 * fixed tag and looked up by that tag each time. Top-bar buttons and menu items are worked out
 * again from mTask and isCreate whenever the fragment reports a change through onTaskChange. When
 * the screen opens as a reminder popup, it wakes the screen for a fixed time and shows a snooze
 * control.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Box;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskComment;
import im.doit.pro.model.TaskContext;
import im.doit.pro.ui.component.AddCommentDialog;
import im.doit.pro.utils.PlayReminderPopRingtone;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class TaskDetailActivity extends DSwipeBackFragmentActivity implements TaskDetailFragment.TaskChangeListener {
	/**
	 * Delay in milliseconds (10 seconds) before the timer in releaseWakeLock clears the window
	 * flags and releases the wake lock.
	 */
	private final int SCREEN_ON_TIME = 10000;
	/**
	 * The fragment is added under this tag and every later lookup uses it. If the two ever differ,
	 * saving, sending and adding comments silently do nothing.
	 */
	private static final String TASK_DETAIL_FRAGMENT_TAG = "task_detail_fragtment";
	private Task mTask;
	private boolean isCreate;
	private boolean isReminderView = false;
	private boolean isDetailPopup = false;
	private PowerManager.WakeLock mWakeLock;
	private static final int REQUEST_SELECT_CONTACTS = 1;
	private Button cancelBtn;
	private ImageButton backBtn;
	private Button saveBtn;
	private Button sendBtn;

	private View sendDivider;

	private TextView reminderSnoozeBtn;
	private LinearLayout reminderSnoozeWrap;

	/**
	 * Each constant is a separate bit, so adding them gives the same result as OR-ing them. All
	 * four are added to the window together and cleared together.
	 */
	private int mWindowFlags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON + WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED + WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD + WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_detail);

		// The order inside init matters. Views must be found before initDataAndViewContent sets
		// their visibility and enabled state, and listeners are attached last.
		init();
	}

	private void init() {
		initView();
		initDataAndViewContent();
		initListener();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, the repeated init would read the extras of the old intent and reload
		// the previous task.
		setIntent(intent);
		init();
	}

	@Override
	protected void onPause() {
		// Only an existing task is saved automatically when the screen is left. A new task is
		// saved only through saveAndFinish.
		if (!isCreate && mTask.isChanged()) {
			saveTask();
		}
		AddCommentDialog.finish();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch because setTopBarBtnsStatus calls invalidateOptionsMenu
		// after every task change.
		menu.clear();
		getMenuInflater().inflate(R.menu.task_detail_menu, menu);
		MenuItem sendToItem = menu.findItem(R.id.action_send_to);
		MenuItem addCommentItem = menu.findItem(R.id.action_add_comment);
		// Send appears only for a saved task that allows sending and has a title. For example, an
		// existing task with a blank title hides the item.
		if (!isCreate && !mTask.isCannotSendTask()) {
			if (StringUtils.isEmpty(mTask.getTitle())) {
				sendToItem.setVisible(false);
			} else {
				sendToItem.setVisible(true);
			}
		} else {
			sendToItem.setVisible(false);
		}
		// Add comment is hidden both for tasks that cannot be edited and for new tasks.
		if (mTask.isNotEditable()) {
			addCommentItem.setVisible(false);
		} else {
			addCommentItem.setVisible(true);

			if (isCreate) {
				addCommentItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_send_to) {
			startSelectContacts();
			return true;
		} else if (id == R.id.action_add_comment) {
			showAddCommentDialog();
			return true;
		}
		return false;
	}

	private void startSelectContacts() {
		Intent intent = new Intent(TaskDetailActivity.this, SelectContactsActivity.class);
		intent.putExtra("task", mTask);
		startActivityForResult(intent, REQUEST_SELECT_CONTACTS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The task is sent and the screen closed only on RESULT_OK. A cancelled contact picker
		// returns the user to the editor.
		case REQUEST_SELECT_CONTACTS: {
			if (resultCode == RESULT_OK) {
				sendTask(data);
				finishMyself();
			}
			break;
		}

		// Any other request code comes from an activity the fragment started, so the result is
		// forwarded to that fragment explicitly.
		default:
			Fragment frag = getSupportFragmentManager().findFragmentByTag(TASK_DETAIL_FRAGMENT_TAG);
			if (frag != null) {
				frag.onActivityResult(requestCode, resultCode, data);
			}

			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void initDataAndViewContent() {
		initData();
		initViewContent();
		// The changed flag is reset after the fragment is built, so loading does not count as an
		// edit. A new task that arrives with a title is marked changed again.
		mTask.setChanged(false);
		if (isCreate) {
			if (StringUtils.isNotEmpty(mTask.getTitle())) {
				mTask.setChanged(true);
			}
		}
		setTopBarBtnsStatus();
	}

	/**
	 * Returns false when the fragment is missing, and callers then neither set a result nor
	 * finish.
	 */
	private boolean saveTask() {
		boolean isSaveSuccess = false;
		TaskDetailFragment frag = (TaskDetailFragment) getSupportFragmentManager().findFragmentByTag(TASK_DETAIL_FRAGMENT_TAG);
		if (frag != null) {
			isSaveSuccess = frag.saveTask();
		}
		return isSaveSuccess;
	}

	private void saveAndFinish() {
		if (saveTask()) {
			setResult(Activity.RESULT_OK);
			finishMyself();
		}
	}

	private void finishMyself() {
		View focusView = getCurrentFocus();
		if (focusView != null && focusView instanceof EditText) {
			ViewUtils.hideSoftKeyboard((EditText) focusView);
		}

		finish();
		// In reminder view the ringtone is stopped here, when the screen closes.
		if (isReminderView) {
			PlayReminderPopRingtone.getInstance(TaskDetailActivity.this).stop();
		}
	}

	private void initData() {
		// This reset is needed because init runs again for each new intent.
		isCreate = false;
		mTask = (Task) getIntent().getSerializableExtra("task");
		// When there is no task extra, a new task is built from whichever of the box, project,
		// context and goal extras are present.
		if (mTask == null) {
			isCreate = true;
			Box box = (Box) getIntent().getSerializableExtra("box");
			Project project = (Project) getIntent().getSerializableExtra("project");
			TaskContext taskContext = (TaskContext) getIntent().getSerializableExtra("taskContext");
			Goal goal = (Goal) getIntent().getSerializableExtra("goal");

			mTask = TaskUtils.createTask(box, goal, project, taskContext);
		} else {
            // A task without a UUID gets a fresh random one and is treated as new. A repeat
            // instance whose UUID and repeat number are not yet stored is also treated as new.
            if (StringUtils.isEmpty(mTask.getUuid())) {
                mTask.setUuid(UUID.randomUUID().toString());
                isCreate = true;
            } else if (StringUtils.isNotEmpty(mTask.getRepeatNo())) {
                if (!DoitApp.persist().taskDao.isExistedByUUID(mTask.getUuid(), mTask.getRepeatNo())) {
                    isCreate = true;
                }
            }
        }

		isDetailPopup = getIntent().getBooleanExtra("is_detail_popup", false);
		isReminderView = getIntent().getBooleanExtra("is_reminder_view", false);
        if (isReminderView) {
            // Outside a popup, the ringtone stops as soon as the screen opens. In a popup it keeps
            // playing until finishMyself.
            if (!isDetailPopup) {
                PlayReminderPopRingtone.getInstance(TaskDetailActivity.this).stop();
            }
        }

		if (isDetailPopup) {
			wakeScreenUp();
		}
	}

	private void wakeScreenUp() {
		// The lock is acquired and its release is scheduled at once. The screen therefore stays on
		// for SCREEN_ON_TIME and no longer.
		acquireWakeLock();
		releaseWakeLock();
	}

	private void acquireWakeLock() {
		PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// This partial lock keeps only the CPU awake. Turning the screen on and showing over the
		// lock screen come from the window flags added next.
		mWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "remindPopup");
		mWakeLock.acquire();
		getWindow().addFlags(mWindowFlags);
	}

	// Clears the screen-on window flags and releases the wake lock after SCREEN_ON_TIME
	private void releaseWakeLock() {
		// The lock is copied into a final local so the timer releases the lock acquired here, even
		// if a later popup replaces mWakeLock.
		final PowerManager.WakeLock wakeLock = mWakeLock;
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				// The TimerTask runs on the timer's background thread, so clearing the window
				// flags is posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						getWindow().clearFlags(mWindowFlags);
					}
				});

				wakeLock.release();
			}
		}, SCREEN_ON_TIME);
	}

	private void initView() {
		initActionBar();

		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		saveBtn = (Button) findViewById(R.id.save_btn);
		sendBtn = (Button) findViewById(R.id.send_btn);
		sendDivider = (View) findViewById(R.id.divider);

		reminderSnoozeWrap = (LinearLayout) findViewById(R.id.reminder_snooze_wrap);
		reminderSnoozeBtn = (TextView) findViewById(R.id.reminder_snooze);
	}

	private void initListener() {
		cancelBtn.setOnClickListener(new OnCancelClick());
		backBtn.setOnClickListener(new OnBackClick());
		saveBtn.setOnClickListener(new OnSaveBtnClick());
		sendBtn.setOnClickListener(new OnSendBtnClick());
		reminderSnoozeBtn.setOnClickListener(new OnReminderSnoozeClick());
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);

		// Custom view
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.layout_task_detail_topbar);
	}

	private void initViewContent() {
		TaskDetailFragment listFragment = TaskDetailFragment.newInstance(mTask, isCreate);
		FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
		// Replace, rather than add, swaps in a fresh fragment when init runs again for a new
		// intent, instead of stacking a second one under the same tag.
		fragTransaction.replace(R.id.task_detail_content_layout, listFragment, TASK_DETAIL_FRAGMENT_TAG);
		fragTransaction.commitAllowingStateLoss();

		setReminderSnoozeViewContent();
	}

	private void setReminderSnoozeViewContent() {
		if (isDetailPopup) {
			reminderSnoozeWrap.setVisibility(View.VISIBLE);
		} else {
			reminderSnoozeWrap.setVisibility(View.GONE);
		}
	}

	private void showAddCommentDialog() {
		AddCommentDialog ad = AddCommentDialog.getInstance(TaskDetailActivity.this);
		ad.setOnAddCommentFinishListner(new AddCommentDialog.OnAddCommentFinishListner() {
			@Override
			public void finish(TaskComment comment) {
				Fragment frag = getSupportFragmentManager().findFragmentByTag(TASK_DETAIL_FRAGMENT_TAG);
				if (frag != null) {
					((TaskDetailFragment) frag).addComment(comment);
				}
			}
		});
		ad.showDialog();
	}

	private void setTopBarBtnsStatus() {
		// The save button is hidden for tasks that cannot be edited and for existing tasks, which
		// are saved on back or on pause. For a new task it is visible and enabled only once the
		// task has a title.
		if (mTask.isNotEditable()) {
			saveBtn.setEnabled(false);
			saveBtn.setVisibility(View.GONE);
		} else {
			if (isCreate) {
				saveBtn.setEnabled(!StringUtils.isEmpty(mTask.getTitle()));
				saveBtn.setVisibility(View.VISIBLE);
			} else {
				saveBtn.setEnabled(false);
				saveBtn.setVisibility(View.GONE);
			}
		}

		// The send button and its divider appear only for a new task. Like save, send is enabled
		// only when there is a title.
		if (isCreate) {
			sendBtn.setVisibility(View.VISIBLE);
			sendDivider.setVisibility(View.VISIBLE);
			sendBtn.setEnabled(!StringUtils.isEmpty(mTask.getTitle()));
		} else {
			sendBtn.setVisibility(View.GONE);
			sendDivider.setVisibility(View.GONE);
		}

		setLeftButtonViewContent();
		invalidateOptionsMenu();
	}

	private void setLeftButtonViewContent() {
		// A new task shows Cancel. An existing task opened as a popup shows Cancel relabelled as
		// Close. Otherwise the back arrow is shown, and it saves before closing.
		if (isCreate) {
			backBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.VISIBLE);
		} else {
			if (isDetailPopup) {
				cancelBtn.setText(R.string.close);
				cancelBtn.setVisibility(View.VISIBLE);
				backBtn.setVisibility(View.GONE);
			} else {
				backBtn.setVisibility(View.VISIBLE);
				cancelBtn.setVisibility(View.GONE);
			}
		}
	}

	private void sendTask(Intent data) {
		Fragment frag = getSupportFragmentManager().findFragmentByTag(TASK_DETAIL_FRAGMENT_TAG);
		if (frag != null) {
			// If the picker leaves out the auto_complete extra, it defaults to true.
			boolean autoComplete = data.getBooleanExtra("auto_complete", true);
			ArrayList contacts = (ArrayList) data.getSerializableExtra("contacts");
			((TaskDetailFragment) frag).sendTask(autoComplete, contacts);
		}
	}

	@Override
	public void onTaskChange(Task task) {
		mTask = task;
		setTopBarBtnsStatus();
	}

	@Override
	@Deprecated
	public void setHideEmptyView(boolean isHideEmptyView) {
	}

	@Override
	public void onTaskComplete(Task task) {
		// The screen closes here without calling saveTask.
		mTask = task;
		finishMyself();
	}

	private class OnReminderSnoozeClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The snooze is applied to mTask, and then the task is saved and the screen closed. If
			// the save fails, the screen stays open.
			TaskUtils.snoozeReminder(TaskDetailActivity.this, mTask);
			saveAndFinish();
		}
	}

	private class OnSendBtnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startSelectContacts();
		}
	}

	private class OnSaveBtnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			saveAndFinish();
		}
	}

	private class OnBackClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Going back always saves first. If the save fails, the activity does not finish.
			saveAndFinish();
		}
	}

	private class OnCancelClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Clearing the changed flag keeps onPause from saving the edits of an existing task
			// when the user cancels.
			mTask.setChanged(false);
			finishMyself();
		}
	}
}
