/*
 * Shows the entities of one Box in a drag-sortable list, with a pull-to-refresh sync, tag
 * filtering, grouping, and dialogs that archive completed items or permanently delete trashed
 * ones. The Box arrives in the argument bundle from getInstance, or from saved state, and must be
 * read before the view is built, because initView and the empty-view text both read it. Loading,
 * regrouping, archiving and emptying each run on a background task whose field doubles as a busy
 * flag. The field is cleared in onPostExecute and cancelled in onDestroy. The adapter's callbacks
 * feed back into reloads, filter changes and group fold state.
 */
package im.doit.pro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DoitDragSortController;
import com.mobeta.android.dslv.DragSortListView;

import im.doit.pro.activity.listener.OnUpdateActionBarSubtitleListener;
import im.doit.pro.activity.listview.ListViewAdapter;
import im.doit.pro.activity.listview.group.DoitListViewGrouper;
import im.doit.pro.activity.listview.group.ListViewGroupersAndChildren;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.ui.component.DMessageDialog;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.ListViewEmptyView;
import im.doit.pro.ui.component.pullrefresh.ActionBarPullToRefresh;
import im.doit.pro.ui.component.pullrefresh.OnRefreshListener;
import im.doit.pro.ui.component.pullrefresh.PullToRefreshLayout;
import im.doit.pro.ui.model.TagFilter;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.QueryUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class TaskListFragment extends BaseListFragment implements OnRefreshListener {

	private View layoutView;
	/**
	 * Holds either the bundle given to getInstance or the saved-instance bundle; both carry the
	 * Box under the "box" key.
	 */
	private Bundle mArgs;
	
	private Box mBox;
	
	private ListViewAdapter mListAdapter;
	private DragSortListView mListView;
	
	private ListViewEmptyView mListViewEmptyWrap;
	
	/**
	 * Non-null only while a load is running; the two loadingTask methods use it to refuse a second
	 * concurrent load.
	 */
	private LoadingTask loadingTask = null;
	private ArchiveTasks mArchiveTasks = null;
	private EmptyTasks mEmptyTasks = null;
	
	private TagFilter mTagFilter;
	
	private TagFilterAndGroupTask mTagFilterAndGroupTask = null;
	
	/**
	 * Set in onCreateView and cleared on the first onResume, so the resume that follows view
	 * creation does not start a second load.
	 */
	private boolean isCreateView;
	
	public TaskListFragment() {
	}
	
	/**
	 * The bundle is kept in a field instead of being passed to setArguments; initData reads the
	 * "box" entry from it later.
	 */
	public static TaskListFragment getInstance(Bundle args) {
		TaskListFragment fragment = new TaskListFragment();
        fragment.mArgs = args;
        
        return fragment;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stored under the same key initData reads, so a recreated fragment finds its Box when
		// onCreateView swaps mArgs for the saved state.
		outState.putSerializable("box", mBox);
	}
	
	@Override
    public void onDestroy() {
    	// Cancels whichever background tasks are still pending so none of them touches the adapter
    	// or views after destruction.
    	if (loadingTask != null) {
    		loadingTask.cancel(true);
    	}
    	if (mArchiveTasks != null) {
    		mArchiveTasks.cancel(true);
    	}
    	if (mEmptyTasks != null) {
    		mEmptyTasks.cancel(true);
    	}
    	if (mTagFilterAndGroupTask != null) {
    		mTagFilterAndGroupTask.cancel(true);
    	}
    	
        super.onDestroy();
    }
	
	/**
	 * Requires the adapter, so it is only valid after onCreateView has run initView.
	 */
	public void setShowOne(boolean isShowOne) {
		mListAdapter.setShowOneAndRefresView(isShowOne);
	}
	
	public void archiveTasks() {
		Bundle args = new Bundle();
		args.putInt("dialog_message", R.string.archive_msg);
		// The positive button is labelled cancel and only dismisses the dialog; the negative
		// button, labelled confirm, starts the archive.
		args.putInt("dialog_positive_button", R.string.cancel);
		args.putInt("dialog_negative_button", R.string.confirm);
		
		DMessageDialog dialog = AlertDialogUtils.showDialog(getActivity(), args);
		
		dialog.setOnPositiveButtonClickListener(new DMessageDialog.OnButtonClickListener() {
			@Override
			public void onClick(View button) {
				DMessageDialog dialog = (DMessageDialog)getFragmentManager().findFragmentByTag("DIALOG_TAG_ARCHIVE_TASKS");
				if (dialog != null) {
					dialog.dismissAllowingStateLoss();
				}
			}
        }).setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
        	@Override
        	public void onClick(View button) {
        		// Ignores repeated confirms while an archive is already running; ArchiveTasks
        		// clears the field when it finishes.
        		if (mArchiveTasks != null) {
        			return;
        		}
        		
        		mArchiveTasks = new ArchiveTasks();
        		mArchiveTasks.execute();
        	}
        });
		
		dialog.show(getFragmentManager(), "DIALOG_TAG_ARCHIVE_TASKS");
	}
	
	public void emptyTasks() {
		Bundle args = new Bundle();
		args.putInt("dialog_message", R.string.empty_msg);
		args.putInt("dialog_positive_button", R.string.cancel);
		args.putInt("dialog_negative_button", R.string.confirm);
		
		DMessageDialog dialog = AlertDialogUtils.showDialog(getActivity(), args);
		
		dialog.setOnPositiveButtonClickListener(new DMessageDialog.OnButtonClickListener() {
			@Override
			public void onClick(View button) {
				DMessageDialog dialog = (DMessageDialog)getFragmentManager().findFragmentByTag("DIALOG_TAG_EMPTY_TASKS");
				if (dialog != null) {
					dialog.dismissAllowingStateLoss();
				}
			}
		}).setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
			@Override
			public void onClick(View button) {
				// Same guard as archiving: a second confirm does nothing until EmptyTasks has
				// finished and cleared the field.
				if (mEmptyTasks != null) {
        			return;
        		}
        		
				mEmptyTasks = new EmptyTasks();
				mEmptyTasks.execute();
			}
		});
		
		dialog.show(getFragmentManager(), "DIALOG_TAG_EMPTY_TASKS");
	}
	
	public ArrayList<String> getTags() {
		ArrayList<String> tags = new ArrayList<String>();
		
		// Before the view exists there is no adapter, so callers get an empty list.
		if (mListAdapter == null) {
			return tags;
		}
		
		return mListAdapter.getTags();
	}
	
	/**
	 * Passing null removes filtering; the adapter's delete-tag-filter callback does exactly that.
	 * Any regrouping still in flight is cancelled so only the newest filter's result reaches the
	 * adapter.
	 */
	public void setTagFitler(TagFilter tagFilter) {
		this.mTagFilter = tagFilter;
		
		if (mTagFilterAndGroupTask != null) {
			mTagFilterAndGroupTask.cancel(true);
		}
		
		mTagFilterAndGroupTask = new TagFilterAndGroupTask();
		mTagFilterAndGroupTask.execute();
	}
	
	public TagFilter getTagFilter() {
		return mTagFilter;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		isCreateView = true;
		
		// On recreation the saved state replaces the original arguments as the source of the Box.
		if (savedInstanceState != null) {
			mArgs = savedInstanceState;
		}
		
		// Must run before initView, which dereferences mBox for the show-one flag and the empty
		// text.
		initData();
		
		layoutView = inflater.inflate(R.layout.activity_task_list_for_box, container, false);
		initView();
		initListener();
		
		loadingTaskAndShowProgress();
		
		return layoutView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Deferred to here because it looks up the layout through layoutView, which onCreateView
		// has just returned.
		initPullToRefreshView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The first resume after onCreateView skips this because a load with a progress dialog is
		// already running. Later resumes, such as returning from another screen, reload without a
		// dialog.
		if (!isCreateView) {
			loadingTaskNotShowProgress();
		}
		
		isCreateView = false;
	}
	
	@Override
	protected void afterSync() {
		super.afterSync();
		
		// After a sync the list is reloaded silently so the user does not see a second progress
		// dialog.
		loadingTaskNotShowProgress();
	}
	
	/**
	 * Regroups the entities the adapter already holds rather than querying again, cancelling any
	 * grouping still running.
	 */
	protected void groupBy() {
		if (mTagFilterAndGroupTask != null) {
			mTagFilterAndGroupTask.cancel(true);
		}
		
		mTagFilterAndGroupTask = new TagFilterAndGroupTask();
		mTagFilterAndGroupTask.execute();
	}
	
	private void loadingTaskAndShowProgress() {
		// Returns without doing anything if any load is pending, so a request made during a load
		// is dropped rather than queued.
		if (loadingTask != null) {
			return;
		}
		
		loadingTask = new LoadingTask();
		loadingTask.execute();
	}
	
	private void loadingTaskNotShowProgress() {
		if (loadingTask != null) {
			return;
		}
		
		loadingTask = new LoadingTaskNotShowProgress();
		loadingTask.execute();
	}
	
	private void initData() {
		if (mArgs != null) {
			mBox = (Box)mArgs.getSerializable("box");
		}
	}
	
	private void initView() {
		mListViewEmptyWrap = (ListViewEmptyView)layoutView.findViewById(R.id.empty_wrap);
		initEmptyViewContent();
		
		mListView = (DragSortListView)layoutView.findViewById(R.id.list_view);
		mListView.setItemsCanFocus(true);
		
		mListAdapter = new ListAdapter(getActivity(), mListView);
		// mBox must be non-null here; the adapter copies the box's show-one setting.
		mListAdapter.setShowOne(mBox.isShowOne());
		
		// The controller is the list's float-view manager and touch listener at once, so drags
		// start from touches it recognises.
		DoitDragSortController controller = new DoitDragSortController(mListView, mListAdapter);
		mListView.setFloatViewManager(controller);
		mListView.setOnTouchListener(controller);
		mListView.setAdapter(mListAdapter);
	}
	
	private void initEmptyViewContent() {
		String title = ViewUtils.getText(R.string.empty_msg_title);
		// Stays null when the box matches none of the kinds below, leaving the default title with
		// no body.
		String body = null;
		
		if (mBox.isInbox()) {
			body = ViewUtils.getText(R.string.empty_inbox);
		} else if (mBox.isToday()) {
			body = ViewUtils.getText(R.string.empty_today);
		} else if (mBox.isNext()) {
			body = ViewUtils.getText(R.string.empty_next);
		} else if (mBox.isTomorrow()) {
			body = ViewUtils.getText(R.string.empty_tomorrow);
		} else if (mBox.isScheduled()) {
			body = ViewUtils.getText(R.string.empty_scheduled);
		} else if (mBox.isSomeday()) {
			body = ViewUtils.getText(R.string.empty_someday);
		} else if (mBox.isWaiting()) {
			body = ViewUtils.getText(R.string.empty_waiting);
		} else if (mBox.isCompleted()) {
			title = ViewUtils.getText(R.string.empty_msg_title_completed);
			body = ViewUtils.getText(R.string.empty_completed);
		} else if (mBox.isTrash()) {
			title = ViewUtils.getText(R.string.empty_msg_title_trashed);
			body = ViewUtils.getText(R.string.empty_trash);
		}
		
		mListViewEmptyWrap.setTitle(title);
		mListViewEmptyWrap.setBody(body);
	}
	
	private void initPullToRefreshView() {
		mPullToRefreshLayout = (PullToRefreshLayout)layoutView.findViewById(R.id.ptr_layout);
		
		// Only the list view can start the pull, and this fragment receives the refresh callback.
		ActionBarPullToRefresh.from(getActivity())
			.theseChildrenArePullable(new int[] {R.id.list_view})
			.listener(this)
			.setup(mPullToRefreshLayout);
		
		setPullEnable();
	}
	
	private void setPullEnable() {
		if (mPullToRefreshLayout == null) {
			return;
		}
		
		if (mListAdapter == null) {
			mPullToRefreshLayout.setEnabled(true);
			
			return;
		}
		
		// Pulling is turned off while any row is selected and back on when the selection is empty;
		// the adapter's enabled callback re-runs this check.
		if (mListAdapter.getSelectedCount() > 0) {
			mPullToRefreshLayout.setEnabled(false);
		} else {
			mPullToRefreshLayout.setEnabled(true);
		}
	}
	
	private void initListener() {
		mListAdapter.setOnPullRefreshEnabledListener(new ListViewAdapter.OnPullRefreshEnabledListener() {
			@Override
			public void setEnabled(boolean enabled) {
				setPullEnable();
			}
		});
		
		mListAdapter.setUpdateSubtitleTextListener(new OnUpdateActionBarSubtitleListener() {
			@Override
			public void updateActionBarSubTitle(String subTitle) {
				mUpdateSubtitleTextListener.updateActionBarSubTitle(subTitle);
			}
		});
		
		mListAdapter.setReloadDataListener(new ListViewAdapter.OnReloadDataLisetner() {
			@Override
			public void reloadData() {
				loadingTaskNotShowProgress();
			}
		});
		
		mListAdapter.setOnDeleteTagFilterListener(new ListViewAdapter.OnDeleteTagFilterListener() {
			@Override
			public void deleteTagFilter() {
				setTagFitler(null);
			}
		});
		
		mListAdapter.setOnUpdateGroupByStatusListener(new ListViewAdapter.OnUpdateGroupByStatusListener() {
			@Override
			public void updateGroupbyStatus(String title, boolean folded) {
				// Fold changes that arrive before prepareDatas has created the grouper are
				// dropped.
				if (mBoxGrouper == null) {
					return;
				}
				
				mBoxGrouper.updateGroupFoldStatus(title, folded);
			}
		});
	}
	
	private ListViewGroupersAndChildren prepareDatas() {
		// All of the box's entities, unfiltered; they are stored as the result's entities so later
		// regrouping and the empty-view check work from the full set.
		ArrayList<BaseEntityWithPos> datas = QueryUtils.findDatasByBox(mBox);
		
		if (mBoxGrouper == null) {
			mBoxGrouper = new DoitListViewGrouper();
		}
		
		ListViewGroupersAndChildren grouperAndChilds = filterAndGroupDatas(datas);
		grouperAndChilds.setEntities(datas);
		
		return grouperAndChilds;
	}
	
	private ListViewGroupersAndChildren filterAndGroupDatas(ArrayList<BaseEntityWithPos> datas) {
		// The group-by is reset to the box's default on every pass, before filtering.
		mBox.setGroupBy(BoxUtils.getDefaultGroupBy(mBox));
		// Tag filtering happens before grouping, so the groups hold only matching entities.
		ArrayList<BaseEntityWithPos> filterDatas = TaskUtils.filterDatasByTags(mTagFilter, datas);
		ListViewGroupersAndChildren grouperAndChilds = mBoxGrouper.group(mBox, filterDatas);
		
		// an active tag filter is shown as its own empty group at the top
		if (mTagFilter != null && (CollectionUtils.isNotEmpty(mTagFilter.getTags()) || mTagFilter.isUntagged())) {
			// Inserts the filter at index 0 of both lists so group i still pairs with children i.
			// Example: groupers [A, B] with children [[a1], [b1, b2]] become [filter, A, B] with
			// [[], [a1], [b1, b2]].
			grouperAndChilds.getGroupers().add(0, mTagFilter);
			grouperAndChilds.getChildren().add(0, new ArrayList());
		}
		
		return grouperAndChilds;
	}
	
	@Override
	protected void dismissDialog() {
		DProgressDialog.closeDialog(getActivity());
	}
	
	@Override
	public void onRefreshStarted(View view) {
		// Only asks for a sync; the reload happens later in afterSync.
		sendSyncManyBroadcast();
	}
	
	private class TagFilterAndGroupTask extends DoitAsyncTask<Void, Void, ListViewGroupersAndChildren> {
		@Override
    	protected ListViewGroupersAndChildren doInBackground(Void...params) {
			// Reuses the unfiltered entities loaded earlier, so changing or clearing a filter
			// needs no database query.
			ArrayList<BaseEntityWithPos> datas = mListAdapter.getEntities();
			
			ListViewGroupersAndChildren grouperAndChilds = filterAndGroupDatas(datas);
			grouperAndChilds.setEntities(datas);
			
			return grouperAndChilds;
        }
		
        @Override
        protected void onPostExecute(ListViewGroupersAndChildren grouperAndChilds) {
        	mListAdapter.setDatasAndRefreshView(grouperAndChilds);
        	mTagFilterAndGroupTask = null;
        }
	}
	
	private class ListAdapter extends ListViewAdapter {

		public ListAdapter(Activity activity, DragSortListView listView) {
			super(activity, listView);
		}

		@Override
		protected boolean isCurrentBoxDraggable() {
			// Drag reordering is allowed only when the box is the Next box.
			return mBox.isNext();
		}
		
	}
	
	private class LoadingTask extends DoitAsyncTask<Void, Void, ListViewGroupersAndChildren> {
		@Override
        protected void onPreExecute() {
        	DProgressDialog.show(getActivity());
        }
		
		@Override
    	protected ListViewGroupersAndChildren doInBackground(Void...params) {
            return prepareDatas();
        }
		
        @Override
        protected void onPostExecute(ListViewGroupersAndChildren grouperAndChilds) {
        	mListAdapter.setDatasAndRefreshView(grouperAndChilds);
        	// The empty view depends on the unfiltered entities. A tag filter that hides every row
        	// therefore still leaves the empty view hidden.
        	if (CollectionUtils.isNotEmpty(grouperAndChilds.getEntities())) {
        		mListViewEmptyWrap.setVisibility(View.GONE);
        	} else {
        		mListViewEmptyWrap.setVisibility(View.VISIBLE);
        	}
        	
        	// Runs for the silent subclass too, closing any progress dialog that may be open.
        	dismissDialog();
        	// Frees the guard so the next load request can start.
        	loadingTask = null;
        }
	}
	
	private class LoadingTaskNotShowProgress extends LoadingTask {
		/**
		 * Same query and result handling as LoadingTask, minus the progress dialog.
		 */
		@Override
        protected void onPreExecute() {}
	}
	
	private class ArchiveTasks extends DoitAsyncTask<Void, Void, Void> {

		@Override
        protected void onPreExecute() {
        	DProgressDialog.show(getActivity());
        }
		
		@Override
		protected Void doInBackground(Void... datas) {
			// All three lists are fetched before any item is archived, so the loops iterate over
			// fixed snapshots.
			ArrayList<Task> tasks = DoitApp.persist().taskDao.findCompleted();
			ArrayList<Project> projects = DoitApp.persist().projectDao.findCompleted();
			ArrayList<Goal> goals = DoitApp.persist().goalDao.findCompleted();
			
			for (Task task : tasks) {
				DoitApp.persist().taskDao.archive(task);
			}
			for (Project project : projects) {
				DoitApp.persist().projectDao.archive(project);
			}
			for (Goal goal : goals) {
				DoitApp.persist().goalDao.archive(goal);
			}
			
			return null;
		}
		
        @Override
        protected void onPostExecute(Void datas) {
        	dismissDialog();
        	// Reloads the list so the archived items disappear. The progress dialog has just been
        	// closed, so the reload shows none.
        	new LoadingTaskNotShowProgress().execute();
        	mArchiveTasks = null;
        }
	}
	
	private class EmptyTasks extends DoitAsyncTask<Void, Void, Void> {

		@Override
        protected void onPreExecute() {
        	DProgressDialog.show(getActivity());
        }
		
		@Override
		protected Void doInBackground(Void... datas) {
			// The trashed tasks, projects and goals are each deleted one by one, not archived.
			ArrayList<Task> tasks = DoitApp.persist().taskDao.findTrash();
			ArrayList<Project> projects = DoitApp.persist().projectDao.findTrash();
			ArrayList<Goal> goals = DoitApp.persist().goalDao.findTrash();
			
			for (Task task : tasks) {
				DoitApp.persist().taskDao.delete(task);
			}
			for (Project project : projects) {
				DoitApp.persist().projectDao.delete(project);
			}
			for (Goal goal : goals) {
				DoitApp.persist().goalDao.delete(goal);
			}
			
			return null;
		}
		
        @Override
        protected void onPostExecute(Void datas) {
        	dismissDialog();
        	// Refreshes the list, which for the Trash box should now show the empty view.
        	new LoadingTaskNotShowProgress().execute();
        	mEmptyTasks = null;
        }
	}

	@Override
	public void finishActionMode() {
		// Safe to call before the view exists; it does nothing when there is no adapter.
		if (mListAdapter != null) {
			mListAdapter.finishActionMode();
		}
	}
}
