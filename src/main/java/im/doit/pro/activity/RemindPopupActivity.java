/*
 * Full-screen reminder pop-up that turns the screen on over the lock screen and shows one pager
 * page per queued reminder. Each intent, on creation or onNewIntent, appends a ReminderMessage
 * built from its extras. The page indicator shows once two or more are queued, and its listener
 * keeps currentPage in step. Each button callback from ReminderPopupView stops the ringtone and
 * acts on the reminder at currentPage: view, snooze, complete or dismiss. The reminder is then
 * removed, and the activity finishes when none are left.
 */
package im.doit.pro.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import im.doit.pro.controller.CompleteTask;
import im.doit.pro.db.metadata.ReminderMessage;
import im.doit.pro.model.Task;
import im.doit.pro.ui.component.CirclePageIndicator;
import im.doit.pro.ui.component.ReminderPopupView;
import im.doit.pro.utils.PlayReminderPopRingtone;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RemindPopupActivity extends FragmentActivity implements
		ReminderPopupView.ReminderPopupViewButtonsListener {

	private CirclePageIndicator mIndicator;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Turns the screen on, dismisses the keyguard, shows over the lock screen and keeps the screen
	 * on; releaseWakeLock clears these same flags.
	 */
	@SuppressWarnings("deprecation")
	private int mWindowFlags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
			| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	/**
	 * 1000 * 10 ms, so the screen is held on for 10 seconds.
	 */
	private final int SCREEN_ON_TIME = 1000 * 10;
	private ArrayList<ReminderMessage> reminders = new ArrayList<ReminderMessage>();
	private int currentPage = 0;
	private ReminderPopupAdapter popupAdapter;
	private ViewPager popupPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		wakeScreenUp();

		setContentView(R.layout.activity_reminder_popup);
		init(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The latest intent's extras are saved, so a re-created activity rebuilds only that one
		// reminder.
		outState.putAll(getIntent().getExtras());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		init(null);
	}

	private void init(Bundle savedInstanceState) {
		// initView builds a fresh adapter and resets currentPage to 0 on each call, while
		// reminders keeps earlier entries. A new intent therefore adds a page and shows the pager
		// from the first page.
		initView();
		Bundle b;
		if (savedInstanceState == null) {
			b = getIntent().getExtras();
		} else {
			b = savedInstanceState;
		}
		initData(b);
		initListener();
	}

	private void initData(Bundle b) {
		final ReminderMessage message = new ReminderMessage(this, b);
		reminders.add(message);
		popupAdapter.notifyDataSetChanged();
		setIndicatorStatus();
	}

	private void setIndicatorStatus() {
		// INVISIBLE rather than GONE keeps the indicator's space in the layout.
		if (reminders.size() >= 2) {
			mIndicator.setVisibility(View.VISIBLE);
		} else {
			mIndicator.setVisibility(View.INVISIBLE);
		}
	}

	private void initView() {
		popupPager = (ViewPager) findViewById(R.id.pager);
		popupAdapter = new ReminderPopupAdapter(getSupportFragmentManager());
		popupPager.setAdapter(popupAdapter);
		currentPage = 0;

		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(popupPager);
	}

	private void initListener() {
		mIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						currentPage = position;
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
	}

	private void wakeScreenUp() {
		// The wake lock and window flags are taken now, and the release is only scheduled, running
		// SCREEN_ON_TIME later.
		acquireWakeLock();
		releaseWakeLock();
	}

	@SuppressWarnings("deprecation")
	private void acquireWakeLock() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"remindPopup");
		mWakeLock.acquire();

		this.getWindow().addFlags(mWindowFlags);
	}

	private void releaseWakeLock() {
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the Timer's own thread, so the window change is posted to
				// the UI thread, while the wake lock is released directly.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RemindPopupActivity.this.getWindow().clearFlags(
								mWindowFlags);
					}
				});
				mWakeLock.release();
			}
		};
		new Timer().schedule(tt, SCREEN_ON_TIME);
	}

	@Override
	public void onCancelClick() {
		closeReminder();
	}

	@Override
	public void onViewClick() {
		stopRingtone();
		viewTask();
		closeMessage();
	}

	@Override
	public void onSnoozeClick() {
		stopRingtone();
		// currentPage indexes reminders; the page listener and closeMessage keep it in range.
		ReminderMessage remindInfo = reminders.get(currentPage);
		cancelReminderNotification(remindInfo);
		
		String uuid = remindInfo.uuid;
		String repeatNo = remindInfo.repeatNo;

		// If no task matches the uuid and repeatNo, only the notification and the page are
		// removed.
		Task task = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(uuid,
				repeatNo);
		if (task != null) {
			TaskUtils.snoozeReminder(this, task);
		}

		closeMessage();
	}

	@Override
	public void onCompleteClick() {
		stopRingtone();
		ReminderMessage remindInfo = reminders.get(currentPage);
		cancelReminderNotification(remindInfo);
		
		String uuid = remindInfo.uuid;
		String repeatNo = remindInfo.repeatNo;

		Task task = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(uuid,
				repeatNo);
		if (task != null) {
			CompleteTask completeTask = new CompleteTask();
			completeTask
					.complete(this, task, new CompleteTask.CompleteTaskFinishListener() {
						@Override
						public void onFinish() {
						}
					});
		}

		closeMessage();
	}

	private void closeReminder() {
		stopRingtone();
		closeMessage();
	}

	private void stopRingtone() {
		PlayReminderPopRingtone.getInstance(this).stop();
	}

	private void closeMessage() {
		// With three reminders on the last page, index 2, removing it leaves two and moves
		// currentPage to 1. On page 0 the index stays 0 and the former page 1 takes its place.
		reminders.remove(currentPage);
		// the pager keeps its index, so the next reminder moves into the current page
		if (currentPage >= reminders.size() && currentPage > 0) {
			--currentPage;
		}

		// Because getItemPosition returns POSITION_NONE, this rebuilds every page from the updated
		// list.
		popupAdapter.notifyDataSetChanged();

		// The activity finishes only after the last reminder has been removed.
		if (reminders.size() == 0) {
			this.finish();
		}
	}

	private void viewTask() {
		ReminderMessage remindInfo = reminders
				.get(currentPage);
		cancelReminderNotification(remindInfo);
		
		final Intent intent = new Intent(RemindPopupActivity.this,
				TaskDetailActivity.class);
		intent.putExtra("is_reminder_view", true);
		Task task =  DoitApp.persist().taskDao.findByUUIDAndRepeatNo(remindInfo.uuid,
				remindInfo.repeatNo);
		// The task may be null if the lookup finds nothing; it is passed as the extra either way.
		intent.putExtra("task", task);
		startActivity(intent);
	}
	
	private void cancelReminderNotification(ReminderMessage remindInfo) {
		NotificationManager mNM = (NotificationManager) 
				getSystemService(NOTIFICATION_SERVICE);
		// The system notification is cancelled by the id stored in the reminder.
		mNM.cancel(remindInfo.notifyId);
	}
	
	private class ReminderPopupAdapter extends FragmentStatePagerAdapter {

		public ReminderPopupAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			if (reminders == null)
				return 0;
			else
				return reminders.size();
		}

		@Override
		public Fragment getItem(int position) {
			return ReminderPopupView.newInstance(reminders
					.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
			// so a removed reminder's page disappears.
			return POSITION_NONE;
		}
	}

}
