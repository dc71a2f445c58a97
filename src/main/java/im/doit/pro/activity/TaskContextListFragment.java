/*
 * Shows every task context that is not deleted, ordered by position, in a drag-sortable list with
 * pull-to-refresh and a contextual action mode for trashing selected items. Loading runs in the
 * LoadingContexts background task. The mLoadingContexts field doubles as a guard: a reload request
 * is dropped while a load is running, and onPostExecute clears the field. The first load, with a
 * progress dialog, starts from onCreateView. Later quiet loads come from onResume, afterSync and
 * the adapter's reload callback. Adapter selection events start or refresh the action mode, and
 * pull-to-refresh is enabled only while nothing is selected.
 */
package im.doit.pro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DoitDragSortController;
import com.mobeta.android.dslv.DragSortListView;

import im.doit.pro.activity.listener.OnUpdateActionBarSubtitleListener;
import im.doit.pro.activity.listview.ListViewAdapter;
import im.doit.pro.activity.listview.group.ListViewGroupersAndChildren;
import im.doit.pro.activity.listview.sort.ComparatorByPos;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.ListViewEmptyView;
import im.doit.pro.ui.component.pullrefresh.ActionBarPullToRefresh;
import im.doit.pro.ui.component.pullrefresh.OnRefreshListener;
import im.doit.pro.ui.component.pullrefresh.PullToRefreshLayout;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Collections;

public class TaskContextListFragment extends BaseListFragment implements OnRefreshListener { 
	/** 编辑模式 */
	protected ActionMode mActionMode;
	/** 标示编辑模式是否完成 */
	protected boolean isAcionModeDone = true;
	
	private View mLayoutView;
	/**
	 * True from onCreateView until the next onResume, so the resume right after view creation does
	 * not start a second load on top of the one initData began.
	 */
	private boolean isCreateView;
	/**
	 * Read from the "box" entry of mArgs and written back in onSaveInstanceState so it survives
	 * recreation; the list load itself does not read it.
	 */
	private Box mBox;
	private Bundle mArgs;
	private ListViewAdapter mListAdapter;
	private DragSortListView mListView;
	private ListViewEmptyView mListViewEmptyView;
	private DoitListActionMode mActionModeCallback;
	/**
	 * Non-null while a load is in flight; onPostExecute sets it back to null, which lets
	 * loadingTaskNotShowProgress start the next one.
	 */
	private LoadingContexts mLoadingContexts;
	
	/**
	 * The bundle goes straight into mArgs rather than into fragment arguments; onCreateView later
	 * reads its "box" entry.
	 */
	public static TaskContextListFragment getInstance(Bundle bundle) {
		TaskContextListFragment frag = new TaskContextListFragment();
		frag.mArgs = bundle;
		return frag;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key initData reads, because onCreateView swaps mArgs for this
		// bundle when the fragment is recreated.
		outState.putSerializable("box", mBox);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isCreateView = true;
		if (savedInstanceState != null) {
			mArgs = savedInstanceState;
		}
		mLayoutView = inflater.inflate(R.layout.activity_context_list, container, false);
		
		initData();
		initView();
		initListener();
		
		return mLayoutView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!isCreateView) {
			loadingTaskNotShowProgress();
		}
		// Cleared so every later resume, such as returning from another screen, refreshes the list
		// quietly.
		isCreateView = false;
	}
	
	@Override
	public void onDestroy() {
		if (mLoadingContexts != null) {
			mLoadingContexts.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	protected void afterSync() {
		super.afterSync();
		// Reloads after a sync so changes brought in by it appear; the call is dropped if a load
		// is already running.
		loadingTaskNotShowProgress();
	}
	
	private void initData() {
		mBox = (Box) mArgs.getSerializable("box");
		mLoadingContexts = new LoadingContexts();
		// The load starts before initView creates mListAdapter, which is fine because
		// onPostExecute runs on the UI thread only after onCreateView has returned.
		mLoadingContexts.execute();
	}
	
	private void initView() {
		mActionModeCallback = new DoitListActionMode();
		
		mListViewEmptyView = (ListViewEmptyView) mLayoutView.findViewById(R.id.empty_wrap);
		mListView = (DragSortListView) mLayoutView.findViewById(R.id.list_view);
		// ListAdapter turns dragging on for this list; the same adapter instance feeds both the
		// drag controller and the list.
		mListAdapter = new ListAdapter(getActivity(), mListView);
		DoitDragSortController controller = new DoitDragSortController(mListView, mListAdapter);
		// The controller acts as both float-view manager and touch listener, so it supplies the
		// dragged row image and handles the touches that start a drag.
		mListView.setFloatViewManager(controller);
		mListView.setOnTouchListener(controller);
		
		mListView.setAdapter(mListAdapter);
		
		initPullToRefreshView();
	}
	
	private void initPullToRefreshView() {
		mPullToRefreshLayout = (PullToRefreshLayout) mLayoutView.findViewById(R.id.ptr_layout);
		// Only the list view is registered as pullable, and a pull calls onRefreshStarted on this
		// fragment.
		ActionBarPullToRefresh
			.from(getActivity())
			.theseChildrenArePullable(new int[]{R.id.list_view})
			.listener(this)
			.setup(mPullToRefreshLayout);
		
		// Applies the current selection state right away.
		setPullEnable();
	}
	
	private void setPullEnable() {
		if (mPullToRefreshLayout == null) {
			return ;
		}
		// Pull is disabled while one or more items are selected; with no adapter yet or zero
		// selected, it is enabled.
		if (mListAdapter != null && mListAdapter.getSelectedCount() > 0) {
			mPullToRefreshLayout.setEnabled(false);
		} else {
			mPullToRefreshLayout.setEnabled(true);
		}
	}
	
	private void initListener() {
		mListAdapter.setOnItemSelectedListener(new ListViewAdapter.OnItemSelectedListener() {
			@Override
			public void onItemUnselected() {
				// With no action mode open there is nothing to refresh; otherwise the refresh ends
				// the mode when the last item was unselected.
				if (mActionMode != null) {
					mActionModeCallback.onRefreshContextualActionMode(mActionMode, mActionMode.getMenu());
				}
			}
			@Override
			public void onItemSelected(View view, int position) {
				// If the refresh below then finds zero selected, the mode ends with this flag
				// still false and onDestroyActionMode skips onItemSelectedDone.
				isAcionModeDone = false;
				if (mActionMode == null) {
					// startActionMode calls onCreateActionMode, which builds the title and menu
					// for the first selection.
					mActionMode = getActivity().startActionMode(mActionModeCallback);
				} else {
					mActionModeCallback.onRefreshContextualActionMode(mActionMode, mActionMode.getMenu());
				}
			}
		});
		mListAdapter.setUpdateSubtitleTextListener(new OnUpdateActionBarSubtitleListener() {
			@Override
			public void updateActionBarSubTitle(String text) {
				// Passes subtitle text from the adapter on to the inherited listener.
				mUpdateSubtitleTextListener.updateActionBarSubTitle(text);
			}
		});
		mListAdapter.setReloadDataListener(new ListViewAdapter.OnReloadDataLisetner() {
			@Override
			public void reloadData() {
				loadingTaskNotShowProgress();
			}
		});
	}
	
	private void loadingTaskNotShowProgress() {
		// A running load of either kind wins; this request is dropped, not queued.
		if (mLoadingContexts != null) {
			return ;
		}
		// Quiet variant: same query and result handling, without the progress dialog.
		mLoadingContexts = new LoadingTaskNotShowProgress();
		mLoadingContexts.execute();
	}
	
	@Override
	public void finishActionMode() {
		if (mActionMode != null) {
			// Going through runOnUiThread lets this be called from any thread; from the UI thread
			// the finish runs at once.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mActionMode.finish();
				}
			});
			setPullEnable();
		}
	}
	
	@Override
	public void onRefreshStarted(View view) {
		// A pull does not reload the list directly; it only broadcasts a sync request.
		sendSyncManyBroadcast();
	}
	@Override
	protected void dismissDialog() {
		DProgressDialog.closeDialog(getActivity());
	}
	
	
	
	/**
	 * Action-mode callbacks whose title shows the selected count and whose menu offers trash; the
	 * mode closes itself once the selection becomes empty.
	 */
	private class DoitListActionMode implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			onRefreshContextualActionMode(mode, menu);
			return true;
		}
		private void onRefreshContextualActionMode(ActionMode mode, Menu menu) {
			if (mListAdapter.getSelectedCount() == 0) {
				finishActionMode();
				return ;
			}
			setPullEnable();
			mode.setTitle(mListAdapter.getSelectedCount()+"");
			// Clearing before inflating keeps repeated refreshes from stacking duplicate menu
			// items.
			menu.clear();
			mode.getMenuInflater().inflate(R.menu.context_list_item_selected_menu, menu);
			isAcionModeDone = true;
		}
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.action_trash) {
				mListAdapter.trashItems();
				// The flag is true at this point, so onDestroyActionMode also calls
				// onItemSelectedDone after the trash.
				mode.finish();
				return true;
			}
			return false;
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Nulled so the next selection starts a fresh action mode.
			mActionMode = null;
			if (isAcionModeDone) {
				mListAdapter.onItemSelectedDone();
			}
			setPullEnable();
		}
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports the menu as unchanged here; the menu is rebuilt in
			// onRefreshContextualActionMode instead.
			return false;
		}
	}
	
	
	/**
	 * Loads the contexts off the UI thread and shows a progress dialog while it runs.
	 */
	private class LoadingContexts extends DoitAsyncTask<Void, Void, ListViewGroupersAndChildren> {
		@Override
		protected void onPreExecute() {
			DProgressDialog.show(getActivity());
		}
		@Override
		protected ListViewGroupersAndChildren doInBackground(Void... params) {
			ArrayList<BaseEntityWithPos> datas = new ArrayList<BaseEntityWithPos>();
			// Contexts are copied into a list of the shared base type so ComparatorByPos and the
			// grouping container accept them.
			datas.addAll(DoitApp.persist().taskContextDao.findAllNotDeleted());
			Collections.sort(datas, new ComparatorByPos());
			
			ListViewGroupersAndChildren listViewGrouperAndChildren = new ListViewGroupersAndChildren();
			// The same sorted list is both the grouping input and the entity list that
			// onPostExecute checks for emptiness.
			listViewGrouperAndChildren.addGrouper(datas);
			listViewGrouperAndChildren.setEntities(datas);
			
			return listViewGrouperAndChildren;
		}
		@Override
		protected void onPostExecute(ListViewGroupersAndChildren listViewGrouperAndChildren) {
			mListAdapter.setDatasAndRefreshView(listViewGrouperAndChildren);
			if (CollectionUtils.isNotEmpty(listViewGrouperAndChildren.getEntities())) {
				mListViewEmptyView.setVisibility(View.GONE);
			} else {
				mListViewEmptyView.setVisibility(View.VISIBLE);
			}
			// Closes the dialog even for the quiet variant, which never opened one.
			dismissDialog();
			mLoadingContexts = null;
		}
		private void dismissDialog() {
			DProgressDialog.closeDialog(getActivity());
		}
	}
	
	/**
	 * Same load with onPreExecute emptied, so no progress dialog appears; used for the reloads
	 * after resume, sync and the adapter callback.
	 */
	private class LoadingTaskNotShowProgress extends LoadingContexts {
		@Override
		protected void onPreExecute() {
		}
	}
	
	
	private class ListAdapter extends ListViewAdapter {
		public ListAdapter(Activity activity, DragSortListView listView) {
			super(activity, listView);
		}
		@Override
		protected boolean isCurrentBoxDraggable() {
			// Dragging is always allowed in this list of contexts.
			return true;
		}
	}
}
