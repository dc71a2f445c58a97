/*
 * Shows the tasks of the box whose type is next in a drag-sort list with dragging and selection
 * switched off, and lets the user move single tasks into today's plan. A LoadingTask runs
 * prepareDatas in the background to fetch and group the box's entities, then fills the adapter and
 * switches between the list and the empty view. The variant without a progress dialog is used for
 * reloads from onResume and after each mark. The uuid of each marked task is collected and handed
 * to DailyPlanActivity when the done button is pressed.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mobeta.android.dslv.DoitDragSortController;
import com.mobeta.android.dslv.DragSortListView;

import im.doit.pro.activity.listview.ListViewAdapter;
import im.doit.pro.activity.listview.TaskViewHolder;
import im.doit.pro.activity.listview.group.DoitListViewGrouper;
import im.doit.pro.activity.listview.group.ListViewGroupersAndChildren;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.ListViewEmptyView;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.QueryUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;

public class DailyPlanOnNextActivity extends DSwipeBackBaseActivity {
    
    private Button doneBtn;
    
    private Box mBox;
    
    private ListViewAdapter   mListAdapter;
    private DragSortListView  mListView;
    private ListViewEmptyView mListViewEmptyWrap;
    
    private DoitListViewGrouper mBoxGrouper;
    
    /**
     * True from initData until the first onResume, so the resume that follows onCreate skips a
     * second load while the one started by initViewContent is still running.
     */
    private boolean mIsCreateView;
    
    /**
     * Uuids of the tasks marked for today while this screen is open, in the order they were
     * tapped; sent as an extra on done.
     */
    private ArrayList<String> mTaskIds = new ArrayList<String>();
    
    /**
     * Non-null while a load is in progress. Both loading methods return early in that case, so a
     * reload asked for mid-load is dropped, not queued.
     */
    private LoadingTask mLoadingTask = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_plan_on_next);
        init();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Only later resumes reload, for example after returning from another screen; the flag is
        // then cleared for good.
        if (!mIsCreateView) {
            loadingTaskNotShowProgress();
        }
        mIsCreateView = false;
    }
    
    @Override
    protected void onDestroy() {
        // Cancels a load still in flight when the activity is torn down.
        if (mLoadingTask != null) {
            mLoadingTask.cancel(true);
        }
        super.onDestroy();
    }
    
    private void init() {
        initData();
        initView();
        initViewContent();
        initListener();
    }
    
    private void initData() {
        mIsCreateView = true;
        mBox = DoitApp.persist().boxDao.findByType(BoxType.next);
    }
    
    private void initView() {
        initActionBar();
        
        mListViewEmptyWrap = (ListViewEmptyView) findViewById(R.id.empty_wrap);
        initEmptyViewContent();
        
        mListView = (DragSortListView) findViewById(R.id.list_view);
        // The local ListAdapter marks every row as undraggable and unselectable and swaps the row
        // buttons.
        mListAdapter = new ListAdapter(this, mListView);
        DoitDragSortController dragController = new DoitDragSortController(mListView, mListAdapter);
        mListView.setFloatViewManager(dragController);
        mListView.setOnTouchListener(dragController);
        // The controller is still installed as float view manager and touch listener, but with
        // sorting off rows cannot be reordered.
        dragController.setSortEnabled(false);
        mListView.setAdapter(mListAdapter);
    }
    
    private void initEmptyViewContent() {
        String parrot = ViewUtils.getText(R.string.empty_msg_title);
        String body = ViewUtils.getText(R.string.empty_next);
        mListViewEmptyWrap.setTitle(parrot);
        mListViewEmptyWrap.setBody(body);
    }
    
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.layout_daily_plan_next_topbar);
        
        doneBtn = (Button) findViewById(R.id.done_btn);
    }
    
    private void initViewContent() {
        loadingTaskAndShowProgress();
    }
    
    private void loadingTaskAndShowProgress() {
        if (mLoadingTask != null) {
            return;
        }
        mLoadingTask = new LoadingTask();
        mLoadingTask.execute();
    }
    
    private void loadingTaskNotShowProgress() {
        if (mLoadingTask != null) {
            return;
        }
        mLoadingTask = new LoadingTaskNotShowProgress();
        mLoadingTask.execute();
    }
    
    private void initListener() {
        doneBtn.setOnClickListener(onDoneClick);
    }
    
    private View.OnClickListener onDoneClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(DailyPlanOnNextActivity.this, DailyPlanActivity.class);
            // Passes the collected uuids to the plan screen; finish() removes this screen so back
            // does not return to it.
            it.putExtra("daily_plan_from_next_tasks", mTaskIds);  //导入
            startActivity(it);
            finish();
        }
    };
    
    /**
     * Every row refuses dragging and selection. For task rows, getView hides the do-it-now and
     * complete buttons and shows the mark-today button.
     */
    private class ListAdapter extends ListViewAdapter {
        public ListAdapter(Activity activity, DragSortListView listView) {
            super(activity, listView);
        }
        
        @Override
        public boolean isUndraggable(int position) {
            return true;
        }
        
        @Override
        protected boolean isUnselectedable(int position) {
            return true;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            
            if (v instanceof TaskViewHolder) {
                TaskViewHolder holder = (TaskViewHolder) v;
                
                holder.doitNowBtn.setVisibility(View.GONE);
                holder.completeBtn.setVisibility(View.GONE);
                holder.markTodayBtn.setVisibility(View.VISIBLE);
                // The listener is attached only when a fresh row view is created; recycled rows
                // already carry it from their creation.
                if (convertView == null) {
                    holder.setOnMarkTodayClickListener(onMarkTodayClickListener);
                }
            }
            return v;
        }
        
        private TaskViewHolder.OnMarkTodayClickListener onMarkTodayClickListener = new TaskViewHolder.OnMarkTodayClickListener() {
            @Override
            public void markToday(View markTodayBtn) {
                // The tapped button's tag is expected to hold its Task; a null tag makes the tap
                // do nothing.
                Task task = (Task) markTodayBtn.getTag();
                if (task != null) {
                    mTaskIds.add(task.getUniqUuid());
                    task.setAttribute(Attribute.plan);
                    // Gives the task a default start from the current time, taking its all-day
                    // flag into account, then lets the task update what depends on the start
                    // before it is saved with a log entry.
                    task.setStartAt(ViewUtils.initDefaultStartAt(
                            task.isAllDay(),
                            Calendar.getInstance()));
                    task.updateAfterStartAtChange(null);
                    DoitApp.persist().taskDao.updateAndSaveLog(task);
                    // Reloads without a dialog so the list reflects the change; if a load is
                    // already running, this request is dropped.
                    loadingTaskNotShowProgress();
                }
            }
        };
    }
    
    /**
     * Runs on the background thread from doInBackground. The grouper is created lazily on the
     * first load and reused afterwards.
     */
    private ListViewGroupersAndChildren prepareDatas() {
        ArrayList<BaseEntityWithPos> entities = QueryUtils.findDatasByBox(mBox);
        if (mBoxGrouper == null) {
            mBoxGrouper = new DoitListViewGrouper();
        }
        ListViewGroupersAndChildren childrenMap = filterAndGroupDatas(entities);
        childrenMap.setEntities(entities);
        return childrenMap;
    }
    
    private ListViewGroupersAndChildren filterAndGroupDatas(ArrayList<BaseEntityWithPos> entities) {
        // Resets the box to its default group-by before every grouping, whatever grouping the box
        // had stored.
        mBox.setGroupBy(BoxUtils.getDefaultGroupBy(mBox));
        return mBoxGrouper.group(mBox, entities);
    }
    
    private class LoadingTask extends DoitAsyncTask<Void, Void, ListViewGroupersAndChildren> {
        @Override
        protected void onPreExecute() {
            DProgressDialog.show(DailyPlanOnNextActivity.this);
        }
        
        @Override
        protected ListViewGroupersAndChildren doInBackground(Void... arg0) {
            return prepareDatas();
        }
        
        @Override
        protected void onPostExecute(ListViewGroupersAndChildren result) {
            // The entities list saved on the result decides visibility: any entity shows the list,
            // none shows the empty view.
            mListAdapter.setDatasAndRefreshView(result);
            
            if (CollectionUtils.isNotEmpty(result.getEntities())) {
                mListView.setVisibility(View.VISIBLE);
                mListViewEmptyWrap.setVisibility(View.GONE);
            } else {
                mListView.setVisibility(View.GONE);
                mListViewEmptyWrap.setVisibility(View.VISIBLE);
            }
            
            dismissDialog();
            
            // Clearing the field last lets the next loadingTask call start a new load.
            mLoadingTask = null;
        }
    }
    
    private void dismissDialog() {
        DProgressDialog.closeDialog(DailyPlanOnNextActivity.this);
    }
    
    /**
     * Keeps doInBackground and onPostExecute from LoadingTask, so dismissDialog still runs at the
     * end even though no dialog was opened.
     */
    private class LoadingTaskNotShowProgress extends LoadingTask {
        // Same loading, but without the progress dialog
        @Override
        protected void onPreExecute() {
            
        }
    }
}
