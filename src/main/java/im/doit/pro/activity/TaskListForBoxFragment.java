/*
 * A fragment that lists the tasks, projects and goals of one box in a drag-sortable list with
 * pull-to-refresh. Loading runs as background tasks that query the box, filter by the current tag
 * filter, group the result and hand groupers plus children to the adapter. A single loadingTask
 * field guards the reloads started by first view creation, later resumes, sync and adapter
 * callbacks, so only one guarded load runs at a time. Archive and empty actions ask for
 * confirmation, then change storage in the background and reload quietly.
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

public class TaskListForBoxFragment extends BaseListFragment implements OnRefreshListener {
    
    // views
    private View layoutView;
    /**
     * Shown when a load returns no entities; its title and body text depend on the kind of box.
     */
    private ListViewEmptyView mListViewEmptyWrap;
    private DragSortListView mListView;
    
    private ListViewAdapter mListAdapter;
    private Activity mActivity;
    
    /**
     * The box whose contents are listed; read from the arguments or the saved state, and needed
     * non-null by initView and initEmptyViewContent.
     */
    private Box mBox;
    private TagFilter mTagFilter;
    private Bundle mArgs;
    /**
     * True from onCreateView until the next onResume, so the resume that follows view creation
     * does not start a second load.
     */
    private boolean isCreateView;
    /**
     * Non-null while a guarded load is pending; LoadingTask.onPostExecute sets it back to null so
     * the next load can start.
     */
    private LoadingTask loadingTask = null;
    
    /**
     * The bundle goes into mArgs rather than the fragment arguments, so after re-creation only the
     * state saved in onSaveInstanceState restores the box.
     */
    public static TaskListForBoxFragment getInstance(Bundle args) {
        TaskListForBoxFragment fragment = new TaskListForBoxFragment();
        fragment.mArgs = args;
        return fragment;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "box" key that initData reads, so a re-created fragment can use the
        // saved state in place of mArgs.
        outState.putSerializable("box", mBox);
    }

    @Override
    public void onDestroy() {
        if (loadingTask != null) {
            // Cancelling stops the result from reaching the adapter after the fragment is gone.
            loadingTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * mListAdapter exists only after onCreateView, so this must not be called earlier.
     */
    public void setShowOne(boolean showOne) {
        mListAdapter.setShowOneAndRefresView(showOne);
    }
    
    public void archiveTasks() {
        
        Bundle bundle = new Bundle();
        bundle.putInt("dialog_message", R.string.archive_msg);
        // The positive button is labelled cancel and the negative one confirm, so the negative
        // listener below is the one that archives.
        bundle.putInt("dialog_positive_button", R.string.cancel);
        bundle.putInt("dialog_negative_button", R.string.confirm);
        DMessageDialog dialog = AlertDialogUtils.showDialog(getActivity(), bundle);
        dialog.setOnPositiveButtonClickListener(new DMessageDialog.OnButtonClickListener() {

            @Override
            public void onClick(View v) {
                
                // The dialog is looked up by the tag it is shown with below, so that tag and this
                // one must stay the same.
                DMessageDialog dialog = (DMessageDialog) getFragmentManager().findFragmentByTag("DIALOG_TAG_ARCHIVE_TASKS");
                if (dialog != null) {
                    dialog.dismissAllowingStateLoss();
                }
            }
        }).setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {

            @Override
            public void onClick(View v) {
                
                // Archives completed tasks, projects and goals, then reloads the list.
                new ArchiveTasks().execute();
            }
        });
        
        dialog.show(getFragmentManager(), "DIALOG_TAG_ARCHIVE_TASKS");
    }

    public void emptyTasks() {
        
        Bundle bundle = new Bundle();
        bundle.putInt("dialog_message", R.string.empty_msg);
        // As in archiveTasks, the negative button confirms and the positive one cancels.
        bundle.putInt("dialog_positive_button", R.string.cancel);
        bundle.putInt("dialog_negative_button", R.string.confirm);
        DMessageDialog dialog = AlertDialogUtils.showDialog(getActivity(), bundle);
        dialog.setOnPositiveButtonClickListener(new DMessageDialog.OnButtonClickListener() {

            @Override
            public void onClick(View v) {
                
                DMessageDialog dialog = (DMessageDialog) getFragmentManager().findFragmentByTag("DIALOG_TAG_EMPTY_TASKS");
                if (dialog != null) {
                    dialog.dismissAllowingStateLoss();
                }
            }
        }).setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {

            @Override
            public void onClick(View v) {
                
                // Deletes everything in the trash, then reloads the list.
                new EmptyTasks().execute();
            }
        });
        
        dialog.show(getFragmentManager(), "DIALOG_TAG_EMPTY_TASKS");
    }
    
    /**
     * Returns an empty list before the adapter exists, so callers never get null from this method
     * itself.
     */
    public ArrayList<String> getTags() {
        ArrayList<String> tags = new ArrayList<String>();
        if (mListAdapter != null) {
            tags = mListAdapter.getTags();
        }
        return tags;
    }

    /**
     * Regroups only the entities the adapter already holds, with no new query; passing null
     * removes the filter.
     */
    public void setTagFitler(TagFilter tagFilter) {
        mTagFilter = tagFilter;
        
        new TagFilterAndGroupTask().execute();
    }
    
    public TagFilter getTagFilter() {
        return mTagFilter;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // Read and cleared by onResume, which skips its reload once because the load below already
        // covers it.
        isCreateView = true;
        
        mActivity = getActivity();
        
        // A saved state replaces the original arguments; both carry the box under "box".
        if (savedInstanceState != null) {
            mArgs = savedInstanceState;
        }
        
        initData();
        
        layoutView = inflater.inflate(R.layout.activity_task_list_for_box, container, false);
        
        initView();
        initListener();
        
        // This first load shows the progress dialog; later loads are silent.
        loadingTaskAndShowProgress();
        
        return layoutView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set up here rather than in onCreateView because it needs the inflated layoutView.
        initPullToRefreshView();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Only resumes after the first one reload, for example on return from another screen.
        if (isCreateView == false) {
            loadingTaskNotShowProgress();
        }
        
        isCreateView = false;
    }

    @Override
    protected void afterSync() {
        super.afterSync();
        
        // Reloads after a sync, without the progress dialog.
        loadingTaskNotShowProgress();
    }

    @Override
    protected void groupBy() {
        // Regrouping reuses the loaded entities, so a change of grouping needs no new query.
        new TagFilterAndGroupTask().execute();
    }

    private void loadingTaskAndShowProgress() {
        // If a load is already pending, this request is dropped rather than queued.
        if (loadingTask == null) {
            loadingTask = new LoadingTask();
            loadingTask.execute();
        }
    }
    
    private void loadingTaskNotShowProgress() {
        if (loadingTask == null) {
            loadingTask = new LoadingTaskNotShowProgress();
            loadingTask.execute();
        }
    }
    
    private void initData() {
        
        // mBox stays null when no bundle is given, and initView would then fail on it.
        if (mArgs != null) {
            mBox = (Box) mArgs.getSerializable("box");
        }
    }

    private void initView() {
        
        mListViewEmptyWrap = (ListViewEmptyView) layoutView.findViewById(R.id.empty_wrap);
        initEmptyViewContent();
        
        mListView = (DragSortListView) layoutView.findViewById(R.id.list_view);
        mListView.setItemsCanFocus(true);
        
        mListAdapter = new ListViewAdapter(getActivity(), mListView);
        // Copies the box's show-one setting into the adapter before any data is set.
        mListAdapter.setShowOne(mBox.isShowOne());
        
        // The controller gets both the list and the adapter, since dragging reorders the adapter's
        // items; it handles touches and the floating drag view.
        DoitDragSortController controller = new DoitDragSortController(mListView, mListAdapter);
        mListView.setFloatViewManager(controller);
        mListView.setOnTouchListener(controller);
        
        mListView.setAdapter(mListAdapter);
    }
    
    private void initEmptyViewContent() {
        // The generic title applies to every box except completed and trash; a box matching no
        // branch keeps a null body.
        String emptyTitle = ViewUtils.getText(R.string.empty_msg_title);
        String emptyBody = null;

        if (mBox.isInbox()) {
            emptyBody = ViewUtils.getText(R.string.empty_inbox);
        } else if (mBox.isToday()) {
            emptyBody = ViewUtils.getText(R.string.empty_today);
        } else if (mBox.isNext()) {
            emptyBody = ViewUtils.getText(R.string.empty_next);
        } else if (mBox.isTomorrow()) {
            emptyBody = ViewUtils.getText(R.string.empty_tomorrow);
        } else if (mBox.isScheduled()) {
            emptyBody = ViewUtils.getText(R.string.empty_scheduled);
        } else if (mBox.isSomeday()) {
            emptyBody = ViewUtils.getText(R.string.empty_someday);
        } else if (mBox.isWaiting()) {
            emptyBody = ViewUtils.getText(R.string.empty_waiting);
        } else if (mBox.isCompleted()) {
            emptyTitle = ViewUtils.getText(R.string.empty_msg_title_completed);
            emptyBody = ViewUtils.getText(R.string.empty_completed);
        } else if (mBox.isTrash()) {
            emptyTitle = ViewUtils.getText(R.string.empty_msg_title_trashed);
            emptyBody = ViewUtils.getText(R.string.empty_trash);
        }

        mListViewEmptyWrap.setTitle(emptyTitle);
        mListViewEmptyWrap.setBody(emptyBody);
    }
    
    private void initPullToRefreshView() {
        mPullToRefreshLayout = (PullToRefreshLayout) layoutView.findViewById(R.id.ptr_layout);

        ActionBarPullToRefresh.from(getActivity())
                .theseChildrenArePullable(new int[] {R.id.list_view})
                .listener(this)
                .setup(mPullToRefreshLayout);
        
        // Sets the first enabled state here, as the adapter listener only reports later changes.
        setPullEnable();
    }

    /**
     * Pull-to-refresh is off while any list item is selected and on otherwise; it does nothing
     * before the layout is set up.
     */
    private void setPullEnable() {
        if (mPullToRefreshLayout != null) {
            if (mListAdapter != null && mListAdapter.getSelectedCount() > 0) {
                mPullToRefreshLayout.setEnabled(false);
            } else {
                mPullToRefreshLayout.setEnabled(true);
            }
        }
    }
    
    private void initListener() {
        mListAdapter.setOnPullRefreshEnabledListener(new ListViewAdapter.OnPullRefreshEnabledListener() {
            @Override
            public void setEnabled(boolean enabled) {
                // The enabled flag is ignored; the state is worked out again from the adapter's
                // selection count.
                setPullEnable();
            }
        });
        
        mListAdapter.setUpdateSubtitleTextListener(new OnUpdateActionBarSubtitleListener() {
            
            @Override
            public void updateActionBarSubTitle(String text) {
                mUpdateSubtitleTextListener.updateActionBarSubTitle(text);
            }
        });
        
        mListAdapter.setReloadDataListener(new ListViewAdapter.OnReloadDataLisetner() {
            
            @Override
            public void reloadData() {
                // Adapter-driven reloads are silent and subject to the same loadingTask guard.
                loadingTaskNotShowProgress();
            }
        });
        
        mListAdapter.setOnDeleteTagFilterListener(new ListViewAdapter.OnDeleteTagFilterListener() {
            
            @Override
            public void deleteTagFilter() {
                // Removing the filter from the list header goes through setTagFitler, which
                // regroups without it.
                setTagFitler(null);
            }
        });

        mListAdapter.setOnUpdateGroupByStatusListener(new ListViewAdapter.OnUpdateGroupByStatusListener() {

            @Override
            public void updateGroupbyStatus(String key, boolean isFold) {

                // The grouper is created only on the first load, so fold changes before then are
                // dropped.
                if (mBoxGrouper != null) {
                    mBoxGrouper.updateGroupFoldStatus(key, isFold);
                }
            }
        });
    }
    
    /**
     * Runs on a background thread inside LoadingTask and queries storage for the box's entities.
     */
    private ListViewGroupersAndChildren prepareDatas() {
        
        ArrayList<BaseEntityWithPos> entities = QueryUtils.findDatasByBox(mBox);
        
        // Created once and kept, so fold status stored by updateGroupFoldStatus lasts across
        // reloads.
        if (mBoxGrouper == null) {
            mBoxGrouper = new DoitListViewGrouper();
        }
        
        ListViewGroupersAndChildren result = filterAndGroupDatas(entities);
        // The stored entities are the full, unfiltered list, so later regrouping by tag can start
        // from every entity.
        result.setEntities(entities);
        
        return result;
    }

    private ListViewGroupersAndChildren filterAndGroupDatas(ArrayList<BaseEntityWithPos> entities) {
        
        // group by the default grouping of the current box
        mBox.setGroupBy(BoxUtils.getDefaultGroupBy(DoitApp.currentBox()));
        
        // Tag filtering happens before grouping, so groups only hold matching entities.
        ArrayList<BaseEntityWithPos> entitiesByTagFitler = TaskUtils.filterDatasByTags(mTagFilter, entities);
        
        ListViewGroupersAndChildren result = mBoxGrouper.group(mBox, entitiesByTagFitler);
        
        // A filter counts as active when it has tags or asks for untagged items; for example, a
        // filter with one tag adds the filter as grouper 0 and an empty child list at index 0,
        // moving the box's own groups down by one.
        if (mTagFilter != null && (CollectionUtils.isNotEmpty(mTagFilter.getTags()) || mTagFilter.isUntagged())) {
            result.getGroupers().add(0, mTagFilter);
            // An empty list is added with each filter grouper so that groupers and children stay
            // aligned by index.
            result.getChildren().add(0, new ArrayList<BaseEntityWithPos>());
        }
        return result;
    }
    
    @Override
    protected void dismissDialog() {

        DProgressDialog.closeDialog(getActivity());
    }
    
    @Override
    public void onRefreshStarted(View view) {

        // A pull starts a sync broadcast; afterSync then reloads the list.
        sendSyncManyBroadcast();
    }

    /**
     * Loads with a progress dialog; LoadingTaskNotShowProgress reuses everything except the
     * dialog.
     */
    private class LoadingTask extends DoitAsyncTask<Void, Void, ListViewGroupersAndChildren> {
        
        @Override
        protected void onPreExecute() {
            DProgressDialog.show(getActivity());
        }

        @Override
        protected ListViewGroupersAndChildren doInBackground(Void... params) {
            return prepareDatas();
        }

        @Override
        protected void onPostExecute(ListViewGroupersAndChildren result) {

            mListAdapter.setDatasAndRefreshView(result);
            // Tested on the unfiltered entities, so the empty view stays hidden when the box has
            // items but the tag filter matches none.
            if (CollectionUtils.isNotEmpty(result.getEntities())) {
                mListViewEmptyWrap.setVisibility(View.GONE);
            } else {
                mListViewEmptyWrap.setVisibility(View.VISIBLE);
            }
            
            dismissDialog();
            
            // Cleared last, after the adapter and views are updated, which lets the next guarded
            // load start.
            loadingTask = null;
        }
    }
    
    private class LoadingTaskNotShowProgress extends LoadingTask {
        
        @Override
        protected void onPreExecute() {
            
        }
    }
    
    private class ArchiveTasks extends DoitAsyncTask<Void, Void, Void> {
        
        @Override
        protected void onPreExecute() {
            DProgressDialog.show(getActivity());
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            
            // All three lists are read before any item is archived.
            ArrayList<Task> tasks = DoitApp.persist().taskDao.findCompleted();
            ArrayList<Project> projects = DoitApp.persist().projectDao.findCompleted();
            ArrayList<Goal> goals = DoitApp.persist().goalDao.findCompleted();
            
            for (Task item : tasks) {
                DoitApp.persist().taskDao.archive(item);
            }
            
            for (Project item : projects) {
                DoitApp.persist().projectDao.archive(item);
            }
            
            for (Goal item : goals) {
                DoitApp.persist().goalDao.archive(item);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            dismissDialog();
            
            // Started directly, without the loadingTask check, so it runs even if another load is
            // pending.
            new LoadingTaskNotShowProgress().execute();
        }
    }
    
    private class EmptyTasks extends DoitAsyncTask<Void, Void, Void> {
        
        @Override
        protected void onPreExecute() {
            DProgressDialog.show(getActivity());
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            
            // All three lists are read before any item is deleted.
            ArrayList<Task> tasks = DoitApp.persist().taskDao.findTrash();
            ArrayList<Project> projects = DoitApp.persist().projectDao.findTrash();
            ArrayList<Goal> goals = DoitApp.persist().goalDao.findTrash();
            
            for (Task item : tasks) {
                DoitApp.persist().taskDao.delete(item);
            }
            
            for (Project item : projects) {
                DoitApp.persist().projectDao.delete(item);
            }
            
            for (Goal item : goals) {
                DoitApp.persist().goalDao.delete(item);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            dismissDialog();
            
            // Reloads silently, also outside the loadingTask check, so the list no longer shows
            // the deleted items.
            new LoadingTaskNotShowProgress().execute();
        }
    }
    
    private class TagFilterAndGroupTask extends DoitAsyncTask<Void, Void, ListViewGroupersAndChildren> {

        @Override
        protected ListViewGroupersAndChildren doInBackground(Void... params) {
            
            // Reuses the adapter's current full entity list, so a filter change causes no database
            // query.
            ArrayList<BaseEntityWithPos> entities = mListAdapter.getEntities();
            ListViewGroupersAndChildren result = filterAndGroupDatas(entities);
            // Keeps the unfiltered list as the entities so a later filter change can regroup from
            // all items again.
            result.setEntities(entities);
            
            return result;
        }
        
        @Override
        protected void onPostExecute(ListViewGroupersAndChildren result) {

            // Refreshes only the adapter; the empty view is not updated here.
            mListAdapter.setDatasAndRefreshView(result);
        }
    }

    @Override
    public void finishActionMode() {
        // Safe to call before onCreateView, when there is no adapter yet.
        if (mListAdapter != null) {
            mListAdapter.finishActionMode();
        }
    }

}
