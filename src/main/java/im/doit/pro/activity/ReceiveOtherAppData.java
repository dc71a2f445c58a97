/*
 * Turns an ACTION_SEND text share from another app into a new inbox, all-day task and opens it in
 * TaskDetailActivity. This activity finishes once that screen returns. With no login, a login
 * screen is started for a result first, and the share is handled only on RESULT_OK. Any other
 * action or type, or a share with neither title nor text, just finishes.
 */
package im.doit.pro.activity;

import android.content.Intent;
import android.os.Bundle;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

/**
 * Receives text shared by other apps and opens it as a new inbox task.
 */
public class ReceiveOtherAppData extends BaseActivity {

	private static final int REQUEST_ADD_TASK = 1;
	private static final int REQUEST_LOGIN = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DoitApp.isLogin()) {
			receiveShareText();
		} else {
			needLogin();
		}
	}

	private void receiveShareText() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// The type only has to contain "text", so "text/plain" and other text types are accepted.
		if (android.content.Intent.ACTION_SEND.equals(action) && type != null
				&& type.contains("text")) {
			handleSendText(intent);
		} else {
			finish();
		}
	}

	private void handleSendText(Intent intent) {
		String subject = intent.getStringExtra(Intent.EXTRA_TITLE);
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);

		if (StringUtils.isNotEmpty(subject) || StringUtils.isNotEmpty(text)) {
			Task t = new Task();
			t.setAttribute(Attribute.inbox);
			t.setAllDay(true);

			// With no title, the shared text becomes the name, cut to the name limit. The notes
			// always get the text, with a larger limit for valid Pro users.
			if (StringUtils.isEmpty(subject)) {
				t.setName(autoSubString(text,
						ViewUtils.getInteger(R.integer.task_name_max_length)));
			} else {
				t.setName(subject);
			}
			if (UserUtils.isValidPro()) {
				t.setNotes(autoSubString(text, ViewUtils
						.getInteger(R.integer.pro_task_note_max_length)));
			} else {
				String notes = autoSubString(text, ViewUtils
						.getInteger(R.integer.task_note_max_length));
				t.setNotes(notes);
			}
			
			openTaskEditActivity(t);
		} else {
			finish();
		}
	}

	/**
	 * Returns resource unchanged unless it is non-empty and longer than target; otherwise it
	 * returns the first target characters, so "abcdef" with 4 gives "abcd".
	 */
	private String autoSubString(String resource, int target) {
		if (StringUtils.isNotEmpty(resource)) {
			if (resource.length() > target) {
				resource = resource.substring(0, target);
			}
		}
		return resource;
	}

	private void openTaskEditActivity(Task task) {
		Intent intent = new Intent(this, TaskDetailActivity.class);
		// SINGLE_TOP with CLEAR_TOP reuses an existing detail screen on top of the stack instead
		// of stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("task", task);
		startActivityForResult(intent, REQUEST_ADD_TASK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		// Whatever the task screen returns, the share is finished.
		case REQUEST_ADD_TASK:
			finish();
			break;
		case REQUEST_LOGIN:
			// Any result but RESULT_OK leaves the activity as it is; control falls into the
			// default case, which does nothing more.
			if (resultCode == RESULT_OK) {
				receiveShareText();
			}
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void needLogin() {
		// Both login paths pass need_callback and use REQUEST_LOGIN, so either one resumes the
		// share through onActivityResult.
		if (PrefUtils.getLoginAgain()) {
			toLoginAgain();
		} else {
			// add support for login callback
			Intent intent = new Intent(this, LoginActivity.class);
			// No FLAG_ACTIVITY_NEW_TASK: a login in another task would send back a cancel at once.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("need_callback", true);
			startActivityForResult(intent, REQUEST_LOGIN);
		}
	}

	private void toLoginAgain() {
		Intent intent = new Intent(this, LoginAgainActivity.class);
		intent.putExtra("need_callback", true);
		startActivityForResult(intent, REQUEST_LOGIN);
	}

	/**
	 * Start LoginActivity in needLogin() method, not here.
	 */
	@Override
	@Deprecated
	protected void toLogin() {
	};
	
}
