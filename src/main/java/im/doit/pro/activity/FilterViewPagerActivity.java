/*
 * Shows the tasks that match one saved filter in a drag-sortable list with pull-to-refresh, and an
 * empty-state view when nothing matches. A LoadingTask fetches tasks for mFilter off the UI
 * thread, narrows them by the tag filter, groups and sorts them, and hands the result to the
 * adapter. The first load shows a progress dialog, and loads started from onResume run the same
 * flow without it. mLoadingTask also serves as a busy flag: it is non-null while a load is in
 * flight and cleared when results are applied, so a reload requested meanwhile is skipped.
 */
package im.doit.pro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mobeta.android.dslv.DoitDragSortController;
import com.mobeta.android.dslv.DragSortListView;

import im.doit.pro.activity.listview.ListViewAdapter;
import im.doit.pro.activity.listview.group.ListViewGroupersAndChildren;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Filter;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.ListViewEmptyView;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.QueryUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class FilterViewPagerActivity extends BaseViewPagerActivity {

	private DragSortListView mListView;
	
	private ListViewEmptyView mListViewEmptyView;
	
	private Filter mFilter;
	
	private LoadingTask mLoadingTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_viewpager);
		initData();
		initView();
		initViewContent();
		initListener();
	}

	@Override
	protected void onResume() {
	    super.onResume();
		// Reloads only when mIsCreateView is false, then clears the flag, so once it has been
		// cleared every later resume reloads without the dialog.
		if(!mIsCreateView) {
			loadingTaskNotShowProgress();
		}
		mIsCreateView = false;
	}

	@Override
	protected void onDestroy() {
		// Cancels any load still in flight before the activity is destroyed.
		if(null != mLoadingTask) {
			mLoadingTask.cancel(true);
		}
		super.onDestroy();
	}	
	
	@Override
	protected void onAddClick() {
		Intent addIntent = new Intent(this, TaskDetailActivity.class);
		startActivity(addIntent);
	}

	private void initData() {
		// Expects the caller to pass a Filter under the "filter" extra; later steps use it without
		// a null check.
		mFilter = (Filter) getIntent().getSerializableExtra("filter");
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		mListViewEmptyView = (ListViewEmptyView) findViewById(R.id.empty_wrap);
        mListView = (DragSortListView) findViewById(R.id.list_view);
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
	    
		getActionBar().setTitle(mFilter.getName());
		

        // Assigning mLoadingTask before executing makes a resume that arrives before this load
        // finishes skip its own reload.
        mLoadingTask = new LoadingTask();
        mLoadingTask.execute();
	}

	@Override
	protected ListViewGroupersAndChildren filterAndGroupDatas(ArrayList<BaseEntityWithPos> entities) {
	    // Grouping uses the tag-narrowed list, but the unfiltered list is stored as the result's
	    // entities, so the empty view reflects whether the saved filter matched anything, not what
	    // the tag filter left.
	    ArrayList<BaseEntityWithPos> entitiesByTagFitler = TaskUtils.filterDatasByTags(mTagFilter, entities);
	    ListViewGroupersAndChildren result = QueryUtils.groupAndSortDatasByFilter(mFilter, entitiesByTagFitler);
	    result.setEntities(entities);
	    
        // When tags or the untagged option are active, the tag filter itself is inserted as the
        // first group with an empty child list; with no active tag filter the grouping is returned
        // unchanged.
        if (null !=  mTagFilter && (CollectionUtils.isNotEmpty(mTagFilter.getTags()) || mTagFilter.isUntagged())) {
            result.getGroupers().add(0, mTagFilter);            
            result.getChildren().add(0, new ArrayList<BaseEntityWithPos>());
        }   
        
        return result;
	}	
	
	@Override
	protected void loadingTaskNotShowProgress()
	{
		if(null == mLoadingTask)
		{
			// Re-reads the filter by UUID before reloading; if it is gone, or its deleted or
			// hidden field is non-null, the screen closes instead of loading.
			mFilter = DoitApp.persist().filterDao.findByUUID(mFilter.getUuid());
			if(null == mFilter || mFilter.getDeleted() != null || mFilter.getHidden() != null)
			{
				finish();
				return;
			}
			
			mLoadingTask = new LoadingTaskNotShowProgress();
			mLoadingTask.execute();
		}
	}
	
	private class ListAdapter extends ListViewAdapter {
		public ListAdapter(Context context, DragSortListView listView) {
			super(FilterViewPagerActivity.this, listView);
		}

		@Override
		public boolean isUndraggable(int position) {
			GrouperForListView grouper = getGrouper(position);
			if (grouper == null)
				return true;

			// A row with no group is never draggable. Under groups named by R.string.next or
			// R.string.groupby_doit_now it is always draggable, and under any other group the base
			// adapter decides. For example, with a grouper named as R.string.next the first clause
			// is false, so the method returns false and the row can be dragged.
			return !ViewUtils.getText(R.string.next).equals(grouper.getName()) && !ViewUtils.getText(R.string.groupby_doit_now).equals(grouper.getName()) && super.isUndraggable(position);
		}
	}
	
	/**
	 * Loads and groups tasks in the background, then updates the list and the empty view on the UI
	 * thread and clears mLoadingTask so the next resume can reload.
	 */
	private class LoadingTask extends DoitAsyncTask<Void, Void, ListViewGroupersAndChildren> {
		@Override
		protected void onPreExecute() {
			DProgressDialog.show(FilterViewPagerActivity.this);
		}
		
		@Override
		protected ListViewGroupersAndChildren doInBackground(Void... params) {
	        ArrayList<BaseEntityWithPos> entities = new ArrayList<BaseEntityWithPos>();
	        entities.addAll(DoitApp.persist().taskDao.findByFilter(mFilter));
	        return filterAndGroupDatas(entities);
		}

		@Override
		protected void onPostExecute(ListViewGroupersAndChildren result) {
			mListAdapter.setDatasAndRefreshView(result);
			if (CollectionUtils.isNotEmpty(result.getEntities())) {
				mListViewEmptyView.setVisibility(View.GONE);
			} else {
				mListViewEmptyView.setVisibility(View.VISIBLE);
			}			
			dismissDialog();
			mLoadingTask = null;
		}
		
		private void dismissDialog() {
			DProgressDialog.closeDialog(FilterViewPagerActivity.this);
		}
	}
	
	/**
	 * Same load without showing the progress dialog; onPostExecute still closes the dialog and
	 * clears mLoadingTask.
	 */
	private class LoadingTaskNotShowProgress extends LoadingTask
	{
		@Override
		protected void onPreExecute() {}
	}
}
