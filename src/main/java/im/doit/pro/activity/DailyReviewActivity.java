/*
 * Runs a day's review as a swipeable sequence of pages: one TaskDetailFragment per task gathered
 * for the review date, then a done page for rating and notes, then a chart page. The indexes of
 * mTasks match pager positions. The current page index mCurrentPage is shared by the top and
 * bottom bar logic, the pager adapter and every button handler, which act on the fragment
 * registered at that position. When a task is changed, completed, trashed or swiped away, a
 * TaskReviewInfo snapshot is written into the DailyReview. The done page's save button creates or
 * updates that review, then jumps to the chart page.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;

import im.doit.pro.activity.listview.sort.ComparatorByCompletedAsc;
import im.doit.pro.activity.listview.sort.ComparatorBySentAtAsc;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.DailyReview;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskComment;
import im.doit.pro.model.TaskReviewInfo;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.ui.component.AddCommentDialog;
import im.doit.pro.ui.component.DViewPager;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.QueryUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Implements the callbacks that TaskDetailFragment and DailyReviewDoneFragment call on their host,
 * plus the time picker handler used by the spent-time dialog.
 */
public class DailyReviewActivity extends FragmentActivity implements TaskDetailFragment.TaskChangeListener,
		TimePickerDialogFragment.TimePickerDialogHandler, DailyReviewDoneFragment.TopBarChangeListener {
	/**
	 * Request code for SelectContactsActivity; onActivityResult forwards any other request code to
	 * the current task fragment.
	 */
	private static final int REQUEST_SELECT_CONTACTS = 1;
	private DViewPager mViewPager;
	/**
	 * Tasks in pager order; any position below mTasks.size() is the task page for
	 * mTasks.get(position).
	 */
	private ArrayList<Task> mTasks;
	private DailyReview mDailyReview;
	/**
	 * Parsed from the intent's yyyyMMdd date and moved to the end of that day before the task
	 * queries use it.
	 */
	private Calendar mReviewDate;
	private boolean mIsCreate = false;		// 是否创建本次Review
	/**
	 * Equals mTasks.size() on the done page and mTasks.size() + 1 on the chart page.
	 */
	private int mCurrentPage;

	// for top bar
	private RelativeLayout	taskTopbarWrap;
	private View 			chartTopBarWrap;
	private Button  		doneTopBarSaveBtn;
	private Button			taskTopBarCancelBtn;
	private TextView		taskTopBarTitleView;
	private ImageButton 	taskAddCommentBtn;
	private ImageButton 	taskSendBtn;
	private ImageButton     chartTopBarBackBtn;
    private Button          chartTopBarCloseBtn;
    
	// for bottom bar
	private LinearLayout 	bottomBarWrap;
	private TextView 		tomorrowBtn;
	private TextView		spentTimeBtn;
	private DailyPlanPagerAdapter mAdapter;
	/**
	 * Position whose fragment is built with isShowEditMore, set through setHideEmptyView; -1 means
	 * no position.
	 */
	private int setStatusPosition = -1;
	private boolean isShowEditMore = true;

	// for the gesture guide overlay
	private ImageView mGuideView;
	private WindowManager mWindowManager;

	/**
	 * Keeps mCurrentPage and both bars in step with the pager, and saves the task being left
	 * whenever a drag starts or settles.
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			mCurrentPage = position;
			// Only the done page turns off right swiping on DViewPager; every other page turns it
			// back on.
			if (isDoneLayout()) {
				mViewPager.enableSwipeRight(false);
			} else {
				mViewPager.enableSwipeRight(true);
			}

			// A pending edit-more state applies only to the page it was set on, so selecting any
			// page clears it.
			if (setStatusPosition >= 0) {
				setStatusPosition = -1;
				isShowEditMore = true;
			}
			Task task = null;
			// Positions at or past mTasks.size() are the done and chart pages, which refresh with
			// a null task and so hide the bottom bar.
			if (position < mTasks.size()) {
				task = mTasks.get(position);
			}
			refreshView(task);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Runs on every scroll state change, so one swipe can reach this code more than once;
			// the changed flag limits the database update to once per edit, while the review info
			// is rewritten each time.
			isShowEditMore = true;
			// Hides the keyboard of a focused EditText so it does not stay open over the next
			// page.
			View focusView = getCurrentFocus();
			if (focusView != null && focusView instanceof EditText) {
				ViewUtils.hideSoftKeyboard((EditText) focusView);
			}
			if (mCurrentPage >= 0 && mCurrentPage < mTasks.size()) {
				Task task = mTasks.get(mCurrentPage);
				if (task.isChanged()) {
					DoitApp.persist().taskDao.updateAndSaveLog(task);
					task.setChanged(false);
				}
				saveTaskReviewInfo(task);
			}
		}
	};
	/**
	 * mIsCreate picks create on the first save and update afterwards; the review date is then
	 * stored as the last done time and the pager jumps to the chart page.
	 */
	private View.OnClickListener onDailyReviewSaveClick = new View.OnClickListener() {
		public void onClick(View view) {
			if (mIsCreate) {
				DoitApp.persist().dailyReviewDao.createAndSaveLog(mDailyReview);
				mIsCreate = false;
			} else {
				DoitApp.persist().dailyReviewDao.updateAndSaveLog(mDailyReview);
			}
			PrefUtils.saveLastDailyReviewDoneTime(DateUtils.parse(mDailyReview.getDate(), "yyyyMMdd"));
			startDailyReviewStatistics();
		}
	};
	private View.OnClickListener onDailyPlanCancelClick = new View.OnClickListener() {
		public void onClick(View view) {
			DailyReviewActivity.this.finish();
		}
	};
	private View.OnClickListener onAddCommentClick = new View.OnClickListener() {
		public void onClick(View view) {
			showAddCommentDialog();
		}
	};
	/**
	 * Steps back from the chart page to the done page one position earlier; notifyDataSetChanged
	 * rebuilds the pages because getItemPosition returns POSITION_NONE.
	 */
	private View.OnClickListener onChartBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mCurrentPage--;
			mViewPager.setCurrentItem(mCurrentPage);
			refreshView(null);
			mAdapter.notifyDataSetChanged();
		}
	};
	
	private View.OnClickListener onChartCloseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DailyReviewActivity.this.finish();
        }
    };

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_daily_review);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the app as reviewing while this screen is in front; onPause clears the flag.
		DoitApp.setDailyReviewing(true);
		// The preference is turned off right after the guide is shown, so later resumes skip it.
		if(PrefUtils.isShowDailyPlanOrReviewGuestureGuide()) {
			showGuide();
			PrefUtils.saveShowDailyPlanOrReviewGuestureGuide(false);
		}
	}

	@Override
	protected void onPause() {
		// Lets the visible task fragment save its task before the screen goes to the background.
		saveTask();
		DoitApp.setDailyReviewing(false);
		super.onPause();
	}
	
	/**
	 * Data must load before the views and adapter read mTasks and mDailyReview, and listeners are
	 * attached last. An existing review that is not a system one opens straight on the chart page.
	 */
	private void init() {
		initData();
		initView();
		initViewContent();
		initListener();
		if (!mIsCreate && !mDailyReview.isSystem()) {
			startDailyReviewStatistics();
		}
	}
	
	private void initData() {
		// The same yyyyMMdd string is the lookup key and, for a new review, both its uuid and its
		// date.
		String currentDate = getIntent().getStringExtra("daily_review_date");
		mReviewDate = DateUtils.parse(currentDate, "yyyyMMdd");
		DateUtils.endOfDate(mReviewDate);
		// if there is no daily review, create one
		mDailyReview = DoitApp.persist().dailyReviewDao.findByDate(currentDate);
		// A missing review is built in memory only; it is written on the first save click, as
		// tracked by mIsCreate.
		if (mDailyReview == null) {
			mIsCreate = true;
			mDailyReview = new DailyReview();
			mDailyReview.setUuid(currentDate);
			mDailyReview.setDate(currentDate);
		}
		mTasks = new ArrayList<Task>();
		// Each query result is sorted on its own before it is appended, so ordering holds within
		// each group and not across the whole list.
		ArrayList<Task> tasks = DoitApp.persist().taskDao.findArchivedAndCompletedByCompletedTime(mReviewDate);
		Collections.sort(tasks, new ComparatorByCompletedAsc());
		mTasks.addAll(tasks);

		tasks = DoitApp.persist().taskDao.findNotCompletedByStartAt(mReviewDate);
		QueryUtils.sortDatasWithoutGrouper(tasks, GroupByType.start_at_today);
		mTasks.addAll(tasks);
		
		tasks = DoitApp.persist().taskDao.findNotCompletedBySentAt(mReviewDate);
		Collections.sort(tasks, new ComparatorBySentAtAsc());
		mTasks.addAll(tasks);
	}

	private void initView() {
		initActionBar();
		taskTopbarWrap = (RelativeLayout) findViewById(R.id.task_topbar_wrap);
		taskTopBarCancelBtn = (Button) findViewById(R.id.cancel_btn);
		taskTopBarTitleView = (TextView) findViewById(R.id.task_actionbar_title);
		taskAddCommentBtn = (ImageButton) findViewById(R.id.add_comment_btn);
		taskSendBtn = (ImageButton) findViewById(R.id.send_btn);
		doneTopBarSaveBtn = (Button) findViewById(R.id.done_btn);
		doneTopBarSaveBtn.setText(R.string.save);
		
		chartTopBarWrap = findViewById(R.id.chart_topbar_wrap);
		chartTopBarBackBtn = (ImageButton) findViewById(R.id.chart_back_btn);
		chartTopBarCloseBtn = (Button) findViewById(R.id.chart_close_btn);
		
		bottomBarWrap = (LinearLayout) findViewById(R.id.bottombar_wrap);
		tomorrowBtn = (TextView) findViewById(R.id.tomorrow_btn);
		spentTimeBtn = (TextView) findViewById(R.id.record_time_spent_btn);
		mViewPager = (DViewPager) findViewById(R.id.viewpager);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.layout_daily_review_topbar);
	}

	/**
	 * The task at page 0 gets its review info recorded here, because no page change event fires
	 * for the initial page.
	 */
	private void initViewContent() {
		mAdapter = new DailyPlanPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		Task task = null;
		if (CollectionUtils.isNotEmpty(mTasks)) {
			task = mTasks.get(mCurrentPage);
			saveTaskReviewInfo(task);
		}
		refreshView(task);
		// Reflects any rate or notes already stored on a loaded review.
		setSaveBtnEnabled();
	}

	/**
	 * Shows exactly one top bar: the chart bar, the done bar with the save button, or the task
	 * bar; a null task on a task position leaves the bars unchanged.
	 */
	private void setTopBarViewContent(Task task) {
		if (isChartLayout()) {
			chartTopBarWrap.setVisibility(View.VISIBLE);
			taskTopbarWrap.setVisibility(View.GONE);
			doneTopBarSaveBtn.setVisibility(View.GONE);
		} else if (isDoneLayout()) {
			doneTopBarSaveBtn.setVisibility(View.VISIBLE);
			taskTopbarWrap.setVisibility(View.GONE);
			chartTopBarWrap.setVisibility(View.GONE);
		} else if (task != null) {
			taskTopbarWrap.setVisibility(View.VISIBLE);
			doneTopBarSaveBtn.setVisibility(View.GONE);
			chartTopBarWrap.setVisibility(View.GONE);
			// One-based position among tasks, e.g. page index 2 with 10 tasks reads "3/10".
			taskTopBarTitleView.setText((mCurrentPage + 1) + "/" + mTasks.size());

			// Read-only tasks get neither the comment nor the send button; editable tasks always
			// get comment, and get send only when isCanSendTask allows it.
			if (task.isEditable()) {
				taskAddCommentBtn.setVisibility(View.VISIBLE);
				if (task.isCanSendTask()) {
					taskSendBtn.setVisibility(View.VISIBLE);
				} else {
					taskSendBtn.setVisibility(View.GONE);
				}
			} else {
				taskAddCommentBtn.setVisibility(View.GONE);
				taskSendBtn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows at most one action: spent time for completed tasks, none for assignments, and
	 * move-to-tomorrow for other unfinished tasks not already set for tomorrow.
	 */
	private void setBottomBarViewContent(Task task) {
		if (task == null) {
			// done扉页与统计扉页
			bottomBarWrap.setVisibility(View.GONE);
		} else {
			if (task.isEditable()) {
				bottomBarWrap.setVisibility(View.VISIBLE);
				if (task.isCompleted()) {
					spentTimeBtn.setVisibility(View.VISIBLE);
					tomorrowBtn.setVisibility(View.GONE);
				} else if (task.isAssignment()) {
					spentTimeBtn.setVisibility(View.GONE);
					tomorrowBtn.setVisibility(View.GONE);
				} else {
					spentTimeBtn.setVisibility(View.GONE);
					if (task.isTomorrow()) {
						tomorrowBtn.setVisibility(View.GONE);
					} else {
						tomorrowBtn.setVisibility(View.VISIBLE);
					}
				}
			} else {
				bottomBarWrap.setVisibility(View.GONE);
			}
		}
	}

	private void initListener() {
		mViewPager.setOnPageChangeListener(onPageChangeListener);
		doneTopBarSaveBtn.setOnClickListener(onDailyReviewSaveClick);
		taskTopBarCancelBtn.setOnClickListener(onDailyPlanCancelClick);
		taskSendBtn.setOnClickListener(new OnSendBtnClick());
		taskAddCommentBtn.setOnClickListener(onAddCommentClick);
		chartTopBarBackBtn.setOnClickListener(onChartBackClick);
		chartTopBarCloseBtn.setOnClickListener(onChartCloseClick);
	}
	
	public void onTomorrowClick(View view) {
		setTomorrowClickAnim();
	}
	
	/**
	 * Moves the current task's plan date to tomorrow through its fragment's changeStartAt; with no
	 * start time, a default tomorrow start is built from the all-day flag.
	 */
	private void setTomorrowClickAnim() {
		if (mCurrentPage >= 0 && mCurrentPage <= mTasks.size() - 1 ) {
			Task task = mTasks.get(mCurrentPage);
			Calendar tomorrow = DateUtils.startOfTomorrow();
			Calendar taskStartAt = DateUtils.copyDate(task.getStartAt());
			if (taskStartAt == null) {
				taskStartAt = ViewUtils.initDefaultStartAt(task.isAllDay(), tomorrow);
			} else {
				// Only year, month and day are replaced, so a start at 15:30 on any day becomes
				// 15:30 tomorrow.
				taskStartAt.set(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
			}
			// If no fragment is registered at this position, the instanceof check fails and
			// nothing changes.
			Fragment fragment = mAdapter.getRegisteredFragment(mCurrentPage);
			if (fragment instanceof TaskDetailFragment) {
				((TaskDetailFragment) fragment).changeStartAt(Attribute.plan, taskStartAt);
			}
		}
	}

	/**
	 * Presets the picker to the task's spent time, falling back to the estimate and then to 60
	 * minutes; e.g. 135 minutes gives 2 hours and 15 minutes.
	 */
	public void onSpentTimeClick(View view) {
		if (mCurrentPage >= 0 && mCurrentPage <= mTasks.size() - 1 ) {
			Task task = mTasks.get(mCurrentPage);
			int totalMinutes = task.getSpentTime();
			if (totalMinutes == 0) {
				if (task.getEstimatedTime() > 0) {
					totalMinutes = task.getEstimatedTime();
				} else {
					totalMinutes = 60;
				}
			}
			int hours = totalMinutes / 60;
			int min = totalMinutes % 60;

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Removes an earlier time_dialog fragment so repeated taps do not stack dialogs.
			Fragment current = fragmentManager.findFragmentByTag("time_dialog");
			if (current != null) {
				transaction.remove(current);
			}
			transaction.addToBackStack(null);
			TimePickerDialogFragment.newInstance(-1, R.style.BetterPickersDialogFragment, hours, min).show(transaction, "time_dialog");
		}
	}

	/**
	 * The trashed state is recorded into the review before the task is dropped from the list and
	 * its page is removed.
	 */
	public void onDeleteClick(View view) {
		if (mCurrentPage >= 0 && mCurrentPage <= mTasks.size() - 1) {
			Task task = mTasks.get(mCurrentPage);
			DoitApp.persist().taskDao.trash(task);
			saveTaskReviewInfo(task);
			removeCurrentItem();
		}
	}

	/**
	 * registeredFragments maps each live position to its fragment, so the activity's handlers can
	 * reach the current page.
	 */
	public class DailyPlanPagerAdapter extends FragmentStatePagerAdapter {
		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
		public DailyPlanPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Forces every page to be rebuilt on notifyDataSetChanged; removing a task shifts all
			// later positions, and the edit-more flag changes how a page is built.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// Kept in step with destroyItem, so lookups return null for pages the pager has
			// dropped.
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		public Fragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}

		@Override
		public int getCount() {
			if (CollectionUtils.isNotEmpty(mTasks)) {
				// Two pages follow the tasks: the done page at count - 2 and the chart page at
				// count - 1; with no tasks the count is 2, putting done at 0 and chart at 1.
				return mTasks.size() + 1 + 1;
			}
			return 1 + 1;
		}

		@Override
		public Fragment getItem(int i) {
			if (isChartLayout(i)) {
				return DailyReviewChartFragment.newInstance(mDailyReview);
			} else if (isDoneLayout(i)) {
				return DailyReviewDoneFragment.newInstance(mDailyReview);
			} else {
				// Only the page stored by setHideEmptyView is built with the isShowEditMore value.
				if (i != setStatusPosition) {
					return TaskDetailFragment.newInstance(mTasks.get(i), false);
				} else {
					return TaskDetailFragment.newInstance(mTasks.get(i), false, isShowEditMore);
				}
			}
		}
	}

	@Override
	public void onTaskChange(Task task) {
		saveTaskReviewInfo(task);
		refreshView(task);
	}

	@Override
	public void onTaskComplete(Task task) {
		saveTaskReviewInfo(task);
		refreshView(task);
	}
	
	@Override
	public void setHideEmptyView(boolean isShowEditMore) {
		setStatusPosition = mCurrentPage;
		this.isShowEditMore = isShowEditMore;
	}

	// remove current layout
	private void removeCurrentItem() {
		// After removal the same index shows the next task, or the done page when the last task
		// was removed, since the done page sits at mTasks.size().
		Task task = mTasks.get(mCurrentPage);
		mTasks.remove(mCurrentPage);
		if (mCurrentPage > mAdapter.getCount()) {
			mCurrentPage--;
		}
		Task currentTask = null;
		if (CollectionUtils.isNotEmpty(mTasks) && mCurrentPage >= 0 && mCurrentPage < mTasks.size()) {
			currentTask = mTasks.get(mCurrentPage);
		}
		refreshView(currentTask);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * A null task stands for the done or chart page.
	 */
	private void refreshView(Task task) {
		setTopBarViewContent(task);
		setBottomBarViewContent(task);
	}

	private void startDailyReviewStatistics() {
		// The chart page is always the last position.
		mCurrentPage = mAdapter.getCount() - 1;
		mViewPager.setCurrentItem(mCurrentPage);
		refreshView(null);
		mAdapter.notifyDataSetChanged();
	}

	private void saveTask() {
		Fragment fragment = mAdapter.getRegisteredFragment(mCurrentPage);
		if (fragment != null && fragment instanceof TaskDetailFragment) {
			((TaskDetailFragment) fragment).saveTask();
		}
	}
	
	private void startSelectContacts() {
		// The current task goes to SelectContactsActivity; its result returns under
		// REQUEST_SELECT_CONTACTS.
		Task task = mTasks.get(mCurrentPage);
		Intent i = new Intent(this, SelectContactsActivity.class);
		i.putExtra("task", task);
		startActivityForResult(i, REQUEST_SELECT_CONTACTS);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_SELECT_CONTACTS:
			if (resultCode == RESULT_OK) {
				sendTask(data);
			}
			break;
		default:
			Fragment fragment = mAdapter.getRegisteredFragment(mCurrentPage);
			if (fragment != null && fragment instanceof TaskDetailFragment) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void sendTask(Intent intent) {
		Fragment fragment = mAdapter.getRegisteredFragment(mCurrentPage);
		if (fragment != null && fragment instanceof TaskDetailFragment) {
			// The auto-complete flag defaults to true when the result carries none.
			boolean isAutoComplete = intent.getBooleanExtra("auto_complete", true);
			@SuppressWarnings("rawtypes")
			ArrayList contacts = (ArrayList) intent.getSerializableExtra("contacts");
			((TaskDetailFragment) fragment).sendTask(isAutoComplete, contacts);
		}
	}
	
	/***
	 * 添加评论
	 */
	private void showAddCommentDialog() {
		// The callback adds the comment to whichever task fragment is current when the dialog
		// finishes.
		AddCommentDialog dialog = AddCommentDialog.getInstance(this);
		dialog.setOnAddCommentFinishListner(new AddCommentDialog.OnAddCommentFinishListner() {
			public void finish(TaskComment comment) {
				Fragment fragment = mAdapter.getRegisteredFragment(mCurrentPage);
				if (fragment != null && fragment instanceof TaskDetailFragment) {
					((TaskDetailFragment) fragment).addComment(comment);
				}
			}
		});
		dialog.showDialog();
	}

	@Override
	public void onDialogTimeSet(int reference, int hourOfDay, int minute) {
		Task task = mTasks.get(mCurrentPage);
		if (task != null) {
			// Picked hours and minutes become minutes, e.g. 2 and 15 give 135.
			int spentTime = hourOfDay * 60 + minute;
			Fragment fragment = mAdapter.getRegisteredFragment(mCurrentPage);
			if (fragment instanceof TaskDetailFragment) {
				((TaskDetailFragment) fragment).changeSpentTime(spentTime);
			}
		}
	}

	/**
	 * Upserts a snapshot of the task into the review's info list, keyed by its uniq uuid. With
	 * several matches the last one is updated, and a new entry is added when none matches. Every
	 * field is overwritten on each call, so the latest task state wins.
	 */
	private void saveTaskReviewInfo(Task task) {
		if (mDailyReview.getTaskReviewInfos() == null) {
			mDailyReview.setTaskReviewInfos(new ArrayList<TaskReviewInfo>());
		}

		// A task counts as deferred when it is not dead, not an assignment and not due today.
		boolean isDeferred = task.isNotDead() && !task.isAssignment() && !task.isToday();

		String taskUuid = task.getUniqUuid();
		TaskReviewInfo info = null;
		for (TaskReviewInfo t : mDailyReview.getTaskReviewInfos()) {
            if (t.getUniqUuid().equals(taskUuid)) {
            	info = t;
            }
		}
		if (info == null) {
			info = new TaskReviewInfo();
			mDailyReview.getTaskReviewInfos().add(info);
		}
		info.setDailyReviewUuid(mDailyReview.getUuid());
		info.setUuid(task.getUuid());
		info.setRepeatNo(task.getRepeatNo());
		info.setEstimatedTime(task.getEstimatedTime());
		info.setSpentTime(task.getSpentTime());
		info.setCompleted(task.getCompleted());
		info.setTrashed(task.getTrashed());
		info.setArchived(task.getArchived());
		info.setDeleted(task.getDeleted());
		info.setDeferred(isDeferred);
	}

	@Override
	public void updateDailyReview(String reviewDate, int rate, String notes) {
		// Rate and notes are held in memory only; they reach the database on the save click.
		mDailyReview.setRate(rate);
		mDailyReview.setNotes(notes);
		setSaveBtnEnabled();
	}

	private void setSaveBtnEnabled() {
		// Saving needs a rate above zero or some notes; a blank review keeps the button disabled.
		boolean isEnabled = mDailyReview.getRate() > 0 || StringUtils.isNotEmpty(mDailyReview.getNotes());
		doneTopBarSaveBtn.setEnabled(isEnabled);
	}

	// done扉页
	private boolean isDoneLayout() {
		return isDoneLayout(mCurrentPage);
	}

	private boolean isDoneLayout(int position) {
		// The done page is the second-to-last position, e.g. position 3 with three tasks and a
		// count of 5.
		return position == mAdapter.getCount() - 1 - 1;
	}

	// 统计与燃尽扉页
	private boolean isChartLayout() {
		return isChartLayout(mCurrentPage);
	}

	private boolean isChartLayout(int position) {
		// The chart page is the last position, e.g. position 4 with three tasks.
		return position == mAdapter.getCount() - 1;
	}

	private void showGuide() {
		// Adds a full-screen translucent image through WindowManager, on top of the activity's own
		// layout; tapping it removes it.
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		WindowManager.LayoutParams param = new WindowManager.LayoutParams();
		param.height = WindowManager.LayoutParams.MATCH_PARENT;
		param.width = WindowManager.LayoutParams.MATCH_PARENT;
		param.format = PixelFormat.TRANSLUCENT;
		mGuideView = buildGuideView();
		mWindowManager.addView(mGuideView, param);
		mGuideView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideGuide();
			}
		});
	}

	private ImageView buildGuideView() {
		mGuideView = new ImageView(this);
		mGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
		String language = LocalSettings.getLocalLang();
		// Picks the guide image by locale: Chinese, then Japanese, else English.
		if (LocalSettings.isCn(language)) {
			mGuideView.setImageResource(R.drawable.img_guide_prenextguesture_cn);
		} else if (LocalSettings.isJa(language)) {
			mGuideView.setImageResource(R.drawable.img_guide_prenextguesture_jp);
		} else {
			mGuideView.setImageResource(R.drawable.img_guide_prenextguesture_en);
		}
		return mGuideView;
	}

	private void hideGuide() {
		// The reference is cleared after removal, so a second call does nothing.
		if (mWindowManager != null && mGuideView != null) {
			mWindowManager.removeView(mGuideView);
			mGuideView = null;
		}
	}

	/**
	 * Sends the current task by first opening contact selection.
	 */
	private class OnSendBtnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startSelectContacts();
		}
	}
}
