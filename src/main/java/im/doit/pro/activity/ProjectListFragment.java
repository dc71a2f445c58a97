/*
 * Shows every project that isn't dead in a drag-sortable, grouped list for one box, with
 * pull-to-refresh and a contextual action bar for acting on the selected rows. A background task
 * loads and groups the projects into the adapter, and later reloads go through
 * loadingProjectsNotShowProgress, which a running load blocks. Selecting a row in the adapter
 * starts or refreshes the action mode, whose menu depends on the selection and the box. The
 * selection, the action mode and the pull-to-refresh switch share state, so pull is disabled while
 * anything is selected.
 */
package im.doit.pro.activity;

import android.content.Context;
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
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.Project;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.ListViewEmptyView;
import im.doit.pro.ui.component.SelectGoalDialog;
import im.doit.pro.ui.component.SelectTaskContextDialog;
import im.doit.pro.ui.component.pullrefresh.ActionBarPullToRefresh;
import im.doit.pro.ui.component.pullrefresh.OnRefreshListener;
import im.doit.pro.ui.component.pullrefresh.PullToRefreshLayout;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.ProjectUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

/**
 * Which box to show comes from the Bundle given to getInstance, or from the saved state after the
 * view is recreated; both hold it under the key "box".
 */
public class ProjectListFragment extends BaseListFragment implements OnRefreshListener {
    private Bundle mArgs;
    /**
     * Set by onCreateView and cleared by the next onResume, so the first resume doesn't start a
     * second load on top of the one initData already began.
     */
    private boolean mIsCreateView;

    private View mLayoutView;
    private ListViewEmptyView mListViewEmptyView;
    private DragSortListView mListView;

    private ProjectListViewAdapter mListAdapter;

    private DoitListActionMode mActionModeCallback;
    /**
     * Goes false when a row is selected and true only once the menu refresh finishes;
     * onDestroyActionMode clears the adapter's selection only while it is true.
     */
    protected boolean isAcionModeDone = true;
    protected ActionMode mActionMode;

    private Box mBox;
    /**
     * Non-null exactly while a load task is running, because onPostExecute sets it back to null;
     * that is what blocks overlapping reloads.
     */
    private LoadingProjects mLoadingProjects;

    public static ProjectListFragment getInstance(Bundle args) {
        ProjectListFragment fragment = new ProjectListFragment();
        // Args go straight into the field, not through setArguments, so after recreation
        // onCreateView must read the Bundle from saved state.
        fragment.mArgs = args;
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key initData reads, so a recreated view can use the saved Bundle in
        // place of the lost args.
        outState.putSerializable("box", mBox);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mIsCreateView = true;
        if (savedInstanceState != null) {
            mArgs = savedInstanceState;
        }
        mLayoutView = inflater.inflate(R.layout.activity_project_list, container, false);
        // Order matters: initData sets mBox and starts the load, initView builds mListAdapter, and
        // initListener needs that adapter.
        initData();
        initView();
        initListener();
        return mLayoutView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume except the one right after view creation, so coming back to the
        // screen picks up changes made elsewhere without showing a progress dialog.
        if (!mIsCreateView) {
            loadingProjectsNotShowProgress();
        }
        mIsCreateView = false;
    }

    @Override
    public void onDestroy() {
        if (mLoadingProjects != null) {
            // Stops a pending load so its onPostExecute doesn't touch views after the fragment is
            // gone.
            mLoadingProjects.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void afterSync() {
        super.afterSync();
        // Reloads quietly once a sync ends, so the list shows the synced data.
        loadingProjectsNotShowProgress();
    }

    private void initData() {
        mBox = (Box) mArgs.getSerializable("box");
        mLoadingProjects = new LoadingProjects();
        mLoadingProjects.execute();
    }

    private void initView() {
        mActionModeCallback = new DoitListActionMode();

        mListViewEmptyView = (ListViewEmptyView) mLayoutView.findViewById(R.id.empty_wrap);

        mListView = (DragSortListView) mLayoutView.findViewById(R.id.list_view);
        mListAdapter = new ProjectListViewAdapter(getActivity(), mListView);

        // One controller is both the float-view manager and the touch listener, so it handles the
        // drag gestures and draws the dragged row.
        DoitDragSortController controller = new DoitDragSortController(mListView, mListAdapter);
        mListView.setFloatViewManager(controller);
        mListView.setOnTouchListener(controller);

        mListView.setAdapter(mListAdapter);

        initPullToRefreshView();
    }

    private void initPullToRefreshView() {
        mPullToRefreshLayout = (PullToRefreshLayout) mLayoutView.findViewById(R.id.ptr_layout);

        // Mark the ListView as pullable
        ActionBarPullToRefresh.from(getActivity())
                .theseChildrenArePullable(new int[]{R.id.list_view})
                .listener(this)
                .setup(mPullToRefreshLayout);

        setPullEnable();
    }

    private void setPullEnable() {
        if (mPullToRefreshLayout == null) {
            return;
        }

        // Pulling to refresh is off while any row is selected, so a sync can't start during a
        // batch action; it comes back on when the selection empties.
        if (mListAdapter != null && mListAdapter.getSelectedCount() > 0) {
            mPullToRefreshLayout.setEnabled(false);
        } else {
            mPullToRefreshLayout.setEnabled(true);
        }
    }

    private void initListener() {
        mListAdapter.setUpdateSubtitleTextListener(new OnUpdateActionBarSubtitleListener() {

            @Override
            public void updateActionBarSubTitle(String subtitle) {
                // Passes the adapter's subtitle, such as the active and inactive counts from
                // getSubTitleText, on to the fragment's own listener.
                mUpdateSubtitleTextListener.updateActionBarSubTitle(subtitle);
            }
        });

        mListAdapter.setOnItemSelectedListener(new ListViewAdapter.OnItemSelectedListener() {

            @Override
            public void onItemUnselected() {
                // Deselecting only refreshes a live action mode; if the count drops to zero the
                // refresh itself ends the mode.
                if (mActionMode != null) {
                    mActionModeCallback
                            .onRefreshContextualActionMode(mActionMode, mActionMode.getMenu());
                }
            }

            @Override
            public void onItemSelected(View view, int position) {
                // Marks the menu as not yet refreshed until onRefreshContextualActionMode
                // completes.
                isAcionModeDone = false;
                if (mActionMode == null) {
                    // The first selection starts the action mode, whose onCreateActionMode builds
                    // the menu; later selections rebuild the menu of the existing mode.
                    mActionMode = getActivity().startActionMode(mActionModeCallback);
                } else {
                    mActionModeCallback.onRefreshContextualActionMode(mActionMode,
                            mActionMode.getMenu());
                }
            }

        });

        mListAdapter.setReloadDataListener(new ListViewAdapter.OnReloadDataLisetner() {

            @Override
            public void reloadData() {
                loadingProjectsNotShowProgress();
            }
        });
    }

    private void loadingProjectsNotShowProgress() {
        // A load is already running, so this request is dropped, not queued; the running load sets
        // the field back to null when it ends.
        if (mLoadingProjects != null) {
            return;
        }

        mLoadingProjects = new LoadingProjectsNotShowProgress();
        mLoadingProjects.execute();
    }

    @Override
    protected void dismissDialog() {
        DProgressDialog.closeDialog(getActivity());
    }

    @Override
    public void finishActionMode() {
        if (mActionMode != null) {
            // finish runs on the UI thread, while the pull switch below is updated at once from
            // the adapter's current selection.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mActionMode.finish();
                }
            });
            setPullEnable();
        }
    }

    /**
     * precondition: selected Entities list size == 1
     */
    private void activateProject() {
        // Every selected project is toggled, so an active one becomes inactive and the reverse;
        // the action-mode menu shows this action only when exactly one item is selected.
        ArrayList<BaseEntityWithPos> basePros = mListAdapter.getSelectedItems();
        for (BaseEntityWithPos pro : basePros) {
            if (pro.isProject()) {
                Project project = (Project) pro;
                if (project.isActive()) {
                    ProjectUtils.inactiveProject(project);
                } else {
                    ProjectUtils.activeProject(project);
                }
            }
        }
        finishActionMode();
        // Reloads so the project moves to its new active or inactive group.
        loadingProjectsNotShowProgress();
    }

    private void showMoveToDailog() {
        if (isActivityFinish()) {
            return;
        }
        AlertDialogUtils.showListViewMoveDailog(getActivity(), mListAdapter);
    }

    private void showSelectTaskContextDialog() {
        if (isActivityFinish()) {
            return;
        }
        SelectTaskContextDialog dialog = new SelectTaskContextDialog(getActivity());
        dialog.setOnTaskContextFinishListner(new SelectTaskContextDialog.OnTaskContextFinishListner() {

            @Override
            public void finish(String context) {
                mListAdapter.setSelectedItemsTaskContext(context);
            }
        });
        String selectedContext = null;
        // With one row selected the dialog opens on that item's current context; with more it
        // opens with null, so no value is prefilled.
        if (mListAdapter.getSelectedCount() == 1) {
            // 只选中了一项
            selectedContext = ((BaseEntityWithPos) mListAdapter.getSelectedItems().get(0)).getBaseContext();
        }
        dialog.showDialog(selectedContext);
    }

    private void showSelectGoalDialog() {
        if (isActivityFinish()) {
            return;
        }
        // Users who aren't pro get a notice in place of the goal picker.
        if (UserUtils.isNotPro()) {
            AlertDialogUtils.showJustForProDialog(getActivity());
            return;
        }

        SelectGoalDialog dialog = new SelectGoalDialog(getActivity());
        dialog.setOnGoalFinishListner(new SelectGoalDialog.OnGoalFinishListner() {

            @Override
            public void finish(String goal) {
                mListAdapter.setSelectedItemsGoal(goal);
            }
        });
        String selectedGoal = null;
        // Like the context dialog, a single selection prefills its goal and more than one passes
        // null.
        if (mListAdapter.getSelectedCount() == 1) {
            // 只选中了一项
            selectedGoal = ((BaseEntityWithPos) mListAdapter.getSelectedItems().get(0)).getGoal();
        }
        dialog.showDialog(selectedGoal);
    }

    /**
     * 1. 创建上下文actionmode <br>
     * 2. 创建或者刷新菜单上选项
     */
    private class DoitListActionMode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            onRefreshContextualActionMode(mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false says the menu wasn't changed here; every menu update goes through
            // onRefreshContextualActionMode instead.
            return false;
        }

        private void onRefreshContextualActionMode(ActionMode mode, Menu menu) {
            // An empty selection ends the mode, for example after the last row is deselected, and
            // leaves isAcionModeDone as it was.
            if (mListAdapter.getSelectedCount() == 0) {
                finishActionMode();
                return;
            }

            setPullEnable();

            mode.setTitle("" + mListAdapter.getSelectedCount());
            // Clearing and inflating again restores items hidden for an earlier selection before
            // this selection's rules run.
            menu.clear();

            mode.getMenuInflater().inflate(R.menu.project_list_item_selected_menu, menu);

            ArrayList<BaseEntityWithPos> basePros = mListAdapter.getSelectedItems();
            MenuItem activateMenu = menu.findItem(R.id.action_activate);
            // The activate toggle needs exactly one item and casts it to Project, so selected
            // items here are expected to be projects; an active one shows the deactivate icon and
            // title, an inactive one shows activate.
            if (basePros.size() == 1) {
                activateMenu.setVisible(true);
                activateMenu.setEnabled(true);
                Project project = (Project) basePros.get(0);
                if (project.isActive()) {
                    activateMenu.setIcon(R.drawable.icon_actionbar_deactivate);
                    activateMenu.setTitle(R.string.deactivate);
                } else {
                    activateMenu.setIcon(R.drawable.icon_actionbar_activate);
                    activateMenu.setTitle(R.string.activate);
                }
            } else {
                activateMenu.setVisible(false);
                activateMenu.setEnabled(false);
            }

            // The context item is hidden if the box or any of the selected items rules it out, as
            // BoxUtils decides.
            if (BoxUtils.isNotShowSelectContextButton(mBox) || BoxUtils.isNotShowSelectContextButton(basePros)) {
                // 不显示context选项
                MenuItem itemContext = menu.findItem(R.id.action_context);
                itemContext.setVisible(false);
                itemContext.setEnabled(false);
            }

            if (BoxUtils.isNotShowSelectGoalButton(mBox)) {
                MenuItem itemGoal = menu.findItem(R.id.action_goal);
                itemGoal.setVisible(false);
                itemGoal.setEnabled(false);
            }

            // Trash follows the same two-sided rule as context: the box or the selection can hide
            // it.
            if (BoxUtils.isNotShowDeleteButtonInActionBar(mBox) || BoxUtils.isNotShowDeleteButtonInActionBar(basePros)) {
                MenuItem itemTrash = menu.findItem(R.id.action_trash);
                itemTrash.setVisible(false);
                itemTrash.setEnabled(false);
            }

            isAcionModeDone = true;

        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.action_activate:
                activateProject();
                return true;
            case R.id.action_moveto:
                showMoveToDailog();
                return true;
            case R.id.action_context:
                showSelectTaskContextDialog();
                return true;
            case R.id.action_goal:
                showSelectGoalDialog();
                return true;
            case R.id.action_trash:
                // Trashing needs no dialog, so the mode ends at once.
                mListAdapter.trashItems();
                mode.finish();
                return true;
            default:
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so the next selection starts a new mode and doesn't refresh this one.
            mActionMode = null;
            if (isAcionModeDone) { // 菜单刷新完成后才清除选中状态
                mListAdapter.onItemSelectedDone();
            }
            setPullEnable();
        }
    }

    protected class ProjectListViewAdapter extends ListViewAdapter {

        public ProjectListViewAdapter(Context context, DragSortListView listView) {
            // The base adapter gets the fragment's activity as its context.
            super(getActivity(), listView);
        }

        @Override
        protected boolean isCurrentBoxDraggable() {
            return true;
        }

        @Override
        protected boolean isNotShowProjectIcon(int groupPosition, BaseEntityWithPos entity) {
            return true;
        }

        @Override
        protected boolean isNotShowGoalAttr(int position, BaseEntityWithPos entity) {
            if (entity.isProject()) {
                // The group this row falls under; if there is none the goal stays visible.
                BaseEntityWithPos grouper = getGrouper(position);
                if (grouper == null) {
                    return false;
                }
                Project project = (Project) entity;
                String goalName = project.getGoalName();

                // When the group's name equals the project's goal name the goal would repeat its
                // header, so it is hidden; a null goal name never matches.
                if (grouper.getName().equals(goalName)) { // 在group by
                    // goal中，goal相同，即不显示
                    return true;
                }
                return false;
            } else {
                return super.isNotShowGoalAttr(position, entity);
            }
        }

        @Override
        protected String getSubTitleText() {
            ArrayList<BaseEntityWithPos> grouperEntities = getGroupers();
            if (CollectionUtils.isNotEmpty(grouperEntities)) {
                // One group means every project is on one side: the group named by the active
                // label picks the active texts, others the inactive ones, and the count chooses
                // singular or plural; for example an active group of 3 gives n_items_active
                // formatted with 3, and a count of 1 gives one_item_active.
                if (grouperEntities.size() == 1) { // 1 item active
                    GrouperForListView grouperEntity = (GrouperForListView) grouperEntities.get(0);
                    int count = grouperEntity.getTotalCount();
                    String string = ViewUtils.getText(ViewUtils.getText(R.string.groupby_active_projects)
                            .equals(grouperEntity.getName()) ? (count > 1 ? R.string.n_items_active
                            : R.string.one_item_active) : (count > 1 ? R.string.n_items_inactive
                            : R.string.one_item_inactive));
                    return ViewUtils.format(string, new Object[]{count});
                } else if (grouperEntities.size() == 2) { // m_active &
                    // n_inactive
                    String string = ViewUtils.getText(R.string.m_active_n_inactive);
                    // The group named by the active label fills m and the other group fills n;
                    // with 4 active and 2 inactive the string is formatted with 4 and 2.
                    int mCount = 0;
                    int nCount = 0;
                    for (BaseEntityWithPos en : grouperEntities) {
                        GrouperForListView grouper = (GrouperForListView) en;
                        if (ViewUtils.getText(R.string.groupby_active_projects).equals(grouper.getName())) {
                            mCount = grouper.getTotalCount();
                        } else {
                            nCount = grouper.getTotalCount();
                        }
                    }
                    return ViewUtils.format(string, new Object[]{mCount, nCount});
                }
            }

            // No groups, or more than two, fall back to the base adapter's subtitle.
            return super.getSubTitleText();
        }
    }

    private class LoadingProjects extends DoitAsyncTask<Void, Void, ListViewGroupersAndChildren> {

        @Override
        protected void onPreExecute() {
            // Only the first load shows this dialog; the quiet subclass leaves this step empty.
            DProgressDialog.show(getActivity());
        }

        @Override
        protected ListViewGroupersAndChildren doInBackground(Void... params) {
            // Sets the box's default grouping before grouping, so the grouper gets the box's
            // default, not a grouping left from earlier.
            mBox.setGroupBy(BoxUtils.getDefaultGroupBy(mBox));
            ArrayList<BaseEntityWithPos> projects = new ArrayList<BaseEntityWithPos>();
            projects.addAll(DoitApp.persist().projectDao.findAllNotDead());
            // The grouper is created the first time a load needs it and then kept in this field
            // for later loads.
            if (mBoxGrouper == null) {
                mBoxGrouper = new DoitListViewGrouper();
            }
            ListViewGroupersAndChildren data = mBoxGrouper.group(mBox, projects);
            // The flat project list goes with the groups so onPostExecute can decide on the empty
            // view from it.
            data.setEntities(projects);
            return data;
        }

        @Override
        protected void onPostExecute(ListViewGroupersAndChildren result) {
            mListAdapter.setDatasAndRefreshView(result);
            // The empty view depends on the flat entity list: no projects shows it, any project
            // hides it.
            if (CollectionUtils.isNotEmpty(result.getEntities())) {
                mListViewEmptyView.setVisibility(View.GONE);
            } else {
                mListViewEmptyView.setVisibility(View.VISIBLE);
            }
            // Runs even on quiet loads; no dialog was opened then.
            dismissDialog();
            // Clearing the field lets the next reload start.
            mLoadingProjects = null;
        }
    }

    private class LoadingProjectsNotShowProgress extends LoadingProjects {
        @Override
        protected void onPreExecute() {
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull starts a sync by broadcast and does not reload the list here.
        sendSyncManyBroadcast();
    }
}
