/*
 * Shows the tasks of one task context, taken from the "taskContext" intent extra, as a grouped,
 * drag-sortable list. The first row is the context itself, followed by a tag-filter row when a
 * filter is active. onCreate runs initData, initView, initViewContent and initListener in that
 * order, and initViewContent starts the first load with a progress dialog. Later quiet reloads go
 * through loadingTaskNotShowProgress, which first re-reads the context and closes the screen if it
 * is gone or deleted. The mLoadingTask field blocks overlapping loads and is cleared in
 * onPostExecute, while the adapter gives the header row its own view and click target and keeps it
 * from being dragged or selected.
 */
package im.doit.pro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobeta.android.dslv.DoitDragSortController;
import com.mobeta.android.dslv.DragSortListView;

import im.doit.pro.activity.listview.ListViewAdapter;
import im.doit.pro.activity.listview.ViewHolder;
import im.doit.pro.activity.listview.group.DoitListViewGrouper;
import im.doit.pro.activity.listview.group.ListViewGroupersAndChildren;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.TaskContext;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.ListViewEmptyView;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.QueryUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class TaskContextViewPagerActivity extends BaseViewPagerActivity {

	private LoadingTask mLoadingTask;
	/**
	 * Starts as the intent extra, is replaced by the stored copy looked up by UUID before each
	 * quiet reload, and becomes the first group header.
	 */
	private TaskContext mTaskContext;
	
	private DragSortListView mListView;
	private ListViewEmptyView mListViewEmptyView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taskcontext_viewpager);
		
		initData();
		initView();
		initViewContent();
		initListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The inherited flag lets the first resume after creation skip a reload, since
		// initViewContent already started one; clearing it makes later resumes reload quietly.
		if (!mIsCreateView) {
			loadingTaskNotShowProgress();
		}
		mIsCreateView = false;
	}
	
	@Override
	protected void onDestroy() {
		if (mLoadingTask != null) {
			mLoadingTask.cancel(true);
		}
		super.onDestroy();
	}
	
	private void initData() {
		mTaskContext = (TaskContext) getIntent().getSerializableExtra("taskContext");
	}
	
	@Override
	protected void initView() {
		super.initView();
		mListViewEmptyView = (ListViewEmptyView) findViewById(R.id.empty_wrap);
		mListView = (DragSortListView) findViewById(R.id.list_view);
		// The adapter is stored in the inherited field before the drag controller is built,
		// because the controller takes it.
		mListAdapter = new ListAdapter(this, mListView);
		mListView.setAdapter(mListAdapter);
		DoitDragSortController controller = new DoitDragSortController(mListView, mListAdapter);
		mListView.setFloatViewManager(controller);
		mListView.setOnTouchListener(controller);
		
		initPullToRefreshView(mListView);
	}
	
	@Override
	protected void initViewContent() {
		super.initViewContent();
		// initData must have run first: the title and the load both read mTaskContext, which stays
		// null until the intent extra is read.
		getActionBar().setTitle(mTaskContext.getName());
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();
	}
	
	@Override
	protected void loadingTaskNotShowProgress() {
		if (mLoadingTask != null) {
			return ;
		}
		// Looked up again by UUID so edits or deletion made elsewhere are seen; a missing or
		// deleted context closes the screen before any load starts.
		mTaskContext = DoitApp.persist().taskContextDao.findByUUID(mTaskContext.getUuid());
		if (mTaskContext == null || mTaskContext.isDeleted()) {
			finish();
			return ;
		}
		mLoadingTask = new LoadingTaskNotShowProgress();
		mLoadingTask.execute();
	}
	
	/**
	 * Called from doInBackground, off the UI thread, and reads mTagFilter and mTaskContext as they
	 * are at that moment.
	 */
	@Override
	protected ListViewGroupersAndChildren filterAndGroupDatas(ArrayList<BaseEntityWithPos> entities) {
		// Created lazily and kept for later loads.
		if (mBoxGrouper == null) {
			mBoxGrouper = new DoitListViewGrouper();
		}
		// Only the grouped children are tag-filtered; the entity list set below stays unfiltered.
		ArrayList<BaseEntityWithPos> filteredEntities = TaskUtils.filterDatasByTags(mTagFilter, entities);
		ListViewGroupersAndChildren grouperAndChildren = mBoxGrouper.group(BoxUtils.getDefaultGroupBy(mTaskContext), 
				filteredEntities);
		grouperAndChildren.setEntities(entities);
		// An empty filter adds no row; the row appears only when it has tags or asks for untagged
		// tasks.
		if (mTagFilter != null && (CollectionUtils.isNotEmpty(mTagFilter.getTags()) || mTagFilter.isUntagged())) {
			grouperAndChildren.getGroupers().add(0, mTagFilter);
			// Each inserted header gets an empty child list so group and child indexes stay
			// aligned.
			grouperAndChildren.getChildren().add(0, new ArrayList<BaseEntityWithPos>());
		}
		// Inserted last at index 0, so the final order is context, then tag filter, then the task
		// groups.
		grouperAndChildren.getGroupers().add(0, mTaskContext);
		grouperAndChildren.getChildren().add(0, new ArrayList<BaseEntityWithPos>());
		return grouperAndChildren;
	}
	
	@Override
	protected void onAddClick() {
		Intent intent = new Intent(this, TaskDetailActivity.class);
		// The new-task screen receives this context under the same key this activity reads.
		intent.putExtra("taskContext", mTaskContext);
		startActivity(intent);
	}
	
	/**
	 * Header row showing the context's name; setItemBackgroud is left empty, so the row keeps the
	 * background its layout gives it.
	 */
	private class TaskContextViewHolder extends ViewHolder {
		private TextView nameTV;
		public TaskContextViewHolder(Context context) {
			super(context);
			// Inflates into the holder itself, since it is passed as the parent view.
			View.inflate(context, R.layout.layout_context_viewpager_context, this);
			nameTV = (TextView) findViewById(androidx.media.R.id.title);
		}
		@Override
		public void setViewContent(BaseEntityWithPos baseEntity, boolean selected, boolean itemShownAboveGroup,
				boolean firstItemShownBelowHeader, boolean firstItemOfGrouper, boolean lastItemOfGrouper, boolean isDragging) {
			TaskContext taskContext = (TaskContext) baseEntity;
			nameTV.setText(taskContext.getName());
		}
		@Override
		public void setItemBackgroud(int position) {
		}
	}
	
	
	private class ListAdapter extends ListViewAdapter {
		public ListAdapter(Context context, DragSortListView listView) {
			super(TaskContextViewPagerActivity.this, listView);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The context header row gets its own view when there is no recycled view to reuse; the
			// base adapter fills it.
			if (convertView == null && getItem(position).isTaskContext()) {
				convertView = new TaskContextViewHolder(TaskContextViewPagerActivity.this);
			}
			return super.getView(position, convertView, parent);
		}
		@Override
		protected void onListItemClick(View view, int position) {
			// Tapping the header row opens the context's detail screen instead of the normal item
			// handling.
			if (getItem(position).isTaskContext()) {
				Intent intent = new Intent(TaskContextViewPagerActivity.this, TaskContextDetailActivity.class);
				intent.putExtra("taskContext", mTaskContext);
				startActivity(intent);
				return ;
			}
			super.onListItemClick(view, position);
		}
		/**
		 * 情境项和无分组的项不可拖拽，下一步、现在做分组中的项可拖拽
		 */
		@Override
		public boolean isUndraggable(int position) {
			if (getItem(position).isTaskContext()) {
				return true;
			}
			GrouperForListView grouper = getGrouper(position);
			if (grouper == null) {
				return true;
			}
			// Group names are compared with localized string resources, so a match depends on the
			// grouper being named from those same strings.
			if (ViewUtils.getText(R.string.next).equals(grouper.getName()) || 
							ViewUtils.getText(R.string.groupby_doit_now).equals(grouper.getName())) {
				return false;
			}
			// Other groups fall back to the base adapter's rule.
			return super.isUndraggable(position);
		}
		@Override
		protected boolean isUnselectedable(int position) {
			// The header row is never selectable; other rows follow the base rule.
			if (getItem(position).isTaskContext()) {
				return true;
			}
			return super.isUnselectedable(position);
		}
		@Override
		protected boolean isNotShowContextAttr(int position, BaseEntityWithPos item) {
			return true;
		}
	}
	
	/**
	 * Loads this context's tasks in the background with a progress dialog, then applies the
	 * grouped result.
	 */
	private class LoadingTask extends DoitAsyncTask<Void, Void, ListViewGroupersAndChildren> {
		@Override
		protected void onPreExecute() {
			DProgressDialog.show(TaskContextViewPagerActivity.this);
		}
		@Override
		protected ListViewGroupersAndChildren doInBackground(Void... params) {
			// The query and the grouping both run off the UI thread.
			ArrayList<BaseEntityWithPos> entities = QueryUtils
					.findDatasByTaskContext(mTaskContext);
			ListViewGroupersAndChildren grouperAndChildrens = filterAndGroupDatas(entities);
			return grouperAndChildrens;
		}
		@Override
		protected void onPostExecute(ListViewGroupersAndChildren grouperAndChildrens) {
			mListAdapter.setDatasAndRefreshView(grouperAndChildrens);
			// The context header is the first group, so only more groups mean tasks are shown.
			if (grouperAndChildrens.getGroupers().size() > 1) {
				mListViewEmptyView.setVisibility(View.GONE);
			} else {
				mListViewEmptyView.setVisibility(View.VISIBLE);
			}
			// Also called for the quiet variant, which never showed a dialog.
			dismissDialog();
			mLoadingTask = null;
		}
		
		private void dismissDialog() {
			DProgressDialog.closeDialog(TaskContextViewPagerActivity.this);
		}
	}
	
	/**
	 * Same load without the progress dialog, used by loadingTaskNotShowProgress.
	 */
	private class LoadingTaskNotShowProgress extends LoadingTask {
		@Override
		protected void onPreExecute() {
		}
	}
}
