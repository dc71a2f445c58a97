/*
 * Shows every goal that is not dead, grouped for the box taken from the fragment's arguments, in a
 * drag-sortable list with pull-to-refresh. Loading runs off the UI thread in LoadingGoals. While
 * mLoadingGoals is non-null a load is in flight, and any reload request (resume, after sync, or
 * from the adapter) is dropped until onPostExecute clears it. Selecting rows opens a contextual
 * action mode that offers trashing, and pull-to-refresh stays disabled while any row is selected.
 * A pull only sends a sync broadcast; the list is reloaded silently in afterSync.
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
import im.doit.pro.activity.listview.group.DoitListViewGrouper;
import im.doit.pro.activity.listview.group.ListViewGroupersAndChildren;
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

public class GoalListFragment extends BaseListFragment implements OnRefreshListener {

	private ListViewEmptyView mListViewEmptyView; 
	private DragSortListView mListView;
    private GoalListViewAdapter mListAdapter;
	private DoitListActionMode mActionModeCallback;
	protected ActionMode mActionMode;
	/**
	 * Selecting a row sets this false, and a refresh that finds at least one selection sets it
	 * true; onDestroyActionMode calls onItemSelectedDone on the adapter only when it is true.
	 */
	protected boolean isAcionModeDone = true;
	private LoadingGoals mLoadingGoals;
	
	private Bundle mArgs;
	private View mLayoutView;
    private boolean mIsCreateView;
	private Box mBox;
	
	/**
	 * The arguments are kept in a field; onCreateView replaces them with the saved state when
	 * there is one, and that state carries the same "box" key.
	 */
	public static GoalListFragment getInstance(Bundle args){
		GoalListFragment fragment = new GoalListFragment();
		fragment.mArgs = args;
		return fragment;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the key initData reads, so a recreated fragment finds its box in
		// savedInstanceState.
		outState.putSerializable("box", mBox);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Marks the first onResume after view creation so it does not start a second load on top
        // of the one initData starts.
        mIsCreateView = true;
        if(savedInstanceState != null){
            mArgs = savedInstanceState;
        }
		mLayoutView = inflater.inflate(R.layout.activity_goal_list, container, false);
		initData();
		initView();
        initListener();
		return mLayoutView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!mIsCreateView){
			loadingGoalsNotShowProgress();
		}
        mIsCreateView = false;
	}

	@Override
	public void onDestroy() {
		// Stops a load still in flight so its onPostExecute does not touch views of a destroyed
		// fragment.
		if(mLoadingGoals != null){
			mLoadingGoals.cancel(true);
		}
		super.onDestroy();
	}

    @Override
    protected void afterSync() {
        super.afterSync();
        loadingGoalsNotShowProgress();
    }

    private void initData() {
		// mArgs must hold a Box under "box", either from getInstance or from onSaveInstanceState.
		mBox = (Box) mArgs.getSerializable("box");
		mLoadingGoals = new LoadingGoals();
		// The first load shows the progress dialog; later reloads use the silent subclass.
		mLoadingGoals.execute();
	}

	private void initView() {

        mActionModeCallback = new DoitListActionMode();
		
        mListViewEmptyView = (ListViewEmptyView) mLayoutView.findViewById(R.id.empty_wrap);
		mListView = (DragSortListView) mLayoutView.findViewById(R.id.list_view);
        mListAdapter = new GoalListViewAdapter(getActivity(), mListView);
        // The same controller serves as both float-view manager and touch listener, so drag
        // handling and the dragged view stay in step.
        DoitDragSortController listViewController = new DoitDragSortController(mListView, mListAdapter);
		mListView.setFloatViewManager(listViewController);
        mListView.setOnTouchListener(listViewController);

		mListView.setAdapter(mListAdapter);
		initPullToRefreshView();
	}

	private void initPullToRefreshView() {
		mPullToRefreshLayout = (PullToRefreshLayout) mLayoutView.findViewById(R.id.ptr_layout);
		ActionBarPullToRefresh.from(getActivity())
				.theseChildrenArePullable(R.id.list_view)
				.listener(this)
				.setup(mPullToRefreshLayout);
        // Sets the initial enabled state from the current selection count.
        setPullEnable();
    }

	/**
	 * Disables pulling while anything is selected: with 2 rows selected the layout is disabled,
	 * and with 0 it is enabled again. Does nothing before the layout exists.
	 */
	private void setPullEnable() {
		if(mPullToRefreshLayout != null){
			if(mListAdapter != null && mListAdapter.getSelectedCount() > 0){
				mPullToRefreshLayout.setEnabled(false);
			} else {
				mPullToRefreshLayout.setEnabled(true);
			}
		}
	}

	private void initListener() {
        mListAdapter.setUpdateSubtitleTextListener(new OnUpdateActionBarSubtitleListener() {

            @Override
            public void updateActionBarSubTitle(String subTitle) {
                if(mUpdateSubtitleTextListener != null){
                    mUpdateSubtitleTextListener.updateActionBarSubTitle(subTitle);
                }
            }
        });
        mListAdapter.setOnItemSelectedListener(new ListViewAdapter.OnItemSelectedListener() {

            @Override
            public void onItemUnselected() {
                if (mActionMode != null) {
                    mActionModeCallback.onRefreshContextualActionMode(mActionMode, mActionMode.getMenu());
                }
            }

            @Override
            public void onItemSelected(View view, int position) {
                isAcionModeDone = false; // to detect if is unchecked by user
                // click ActionBar Done button.
                if (mActionMode == null) {
                    // Starting the mode calls onCreateActionMode, which fills the title and menu,
                    // so only an already open mode needs an explicit refresh.
                    mActionMode = getActivity().startActionMode(mActionModeCallback);
                } else {
                    mActionModeCallback.onRefreshContextualActionMode(mActionMode, mActionMode.getMenu());
                }
            }
        });
        mListAdapter.setReloadDataListener(new ListViewAdapter.OnReloadDataLisetner() {
            @Override
            public void reloadData() {
                loadingGoalsNotShowProgress();
            }
        });
    }

    private void loadingGoalsNotShowProgress() {
        // Skips the request while a load is running; the result of that load already covers it.
        if(mLoadingGoals == null){
            mLoadingGoals = new LoadingGoalNotShowProgress();
            mLoadingGoals.execute();
        }
    }

    @Override
	protected void dismissDialog() {
		DProgressDialog.closeDialog(getActivity());
	}

    private class LoadingGoals extends DoitAsyncTask<Void, Void, ListViewGroupersAndChildren> {

        @Override
        protected void onPreExecute() {
            DProgressDialog.show(getActivity());
        }

        @Override
        protected ListViewGroupersAndChildren doInBackground(Void... params) {
            ArrayList<BaseEntityWithPos> entities = new ArrayList<BaseEntityWithPos>();
            // Goals are copied into a list of the base type because the grouper and adapter work
            // on BaseEntityWithPos.
            entities.addAll(DoitApp.persist().goalDao.findAllNotDead());
            // The grouper is created once and reused for later loads.
            if(mBoxGrouper == null){
                mBoxGrouper = new DoitListViewGrouper();
            }
            ListViewGroupersAndChildren result = mBoxGrouper.group(mBox, entities);
            // The ungrouped list is kept on the result so onPostExecute can decide emptiness from
            // the goals themselves rather than from the groups.
            result.setEntities(entities);
            return result;
        }

        @Override
        protected void onPostExecute(ListViewGroupersAndChildren listDatas) {
            mListAdapter.setDatasAndRefreshView(listDatas);
            if(CollectionUtils.isNotEmpty(listDatas.getEntities())){
                mListViewEmptyView.setVisibility(View.GONE);
            } else {
                mListViewEmptyView.setVisibility(View.VISIBLE);
            }
            dismissDialog();
            // Clearing the field lets the next reload request start a new task.
            mLoadingGoals = null;
        }

    }

    /**
     * Silent reload: it skips the progress dialog but inherits the background query and
     * onPostExecute, which still calls dismissDialog.
     */
    private class LoadingGoalNotShowProgress extends LoadingGoals{
        @Override
        protected void onPreExecute() {
        }
    }

    private class GoalListViewAdapter extends ListViewAdapter{

        public GoalListViewAdapter(Activity activity, DragSortListView listView) {
            super(activity, listView);
        }

        @Override
        protected boolean isCurrentBoxDraggable() {
            return true;
        }

        @Override
        protected boolean isNotShowGoalIcon(int position, BaseEntityWithPos entity) {
            return true;
        }


    }

    private class DoitListActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            onRefreshContextualActionMode(mode, menu);
			return true;
		}

        /**
         * Closes the mode once nothing is selected. Otherwise the title shows the count (3
         * selected gives "3"), and the menu is cleared before it is inflated so repeated refreshes
         * do not stack duplicate items.
         */
        private void onRefreshContextualActionMode(ActionMode mode, Menu menu) {
			int selectedCount = mListAdapter.getSelectedCount();
			if (selectedCount == 0) {
				finishActionMode();
			} else {
				setPullEnable();
				mode.setTitle(mListAdapter.getSelectedCount() + "");
				menu.clear();
				mode.getMenuInflater().inflate(R.menu.context_list_item_selected_menu, menu);
				isAcionModeDone = true;
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports no menu change here; menu updates go through
			// onRefreshContextualActionMode instead.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = false;
			if (item.getItemId() == R.id.action_trash) {
                mListAdapter.trashItems();
                // finish leads to onDestroyActionMode, which resets mActionMode and re-enables
                // pulling.
                mode.finish(); // Action picked, so close the CAB
                result = true;
			}
			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the reference lets the next selection start a new mode instead of
			// refreshing a finished one.
			mActionMode = null;
			if (isAcionModeDone) { //if modeDestroy by ActionBar Done clicked
                mListAdapter.onItemSelectedDone();
			}
			setPullEnable();
		}
	}

    @Override
    public void finishActionMode() {
        if(mActionMode != null){
			// The finish is posted to the UI thread, while setPullEnable below runs at once
			// against the current selection count.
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
        // Only starts a sync; the list reloads when afterSync runs.
        sendSyncManyBroadcast();
	}

}
