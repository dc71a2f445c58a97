package im.doit.pro.activity;

import android.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.mobeta.android.dslv.DragSortListView;

import im.doit.pro.activity.listener.OnUpdateActionBarSubtitleListener;
import im.doit.pro.activity.listview.ListViewAdapter;
import im.doit.pro.activity.listview.group.DoitListViewGrouper;
import im.doit.pro.activity.listview.group.ListViewGroupersAndChildren;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.ui.component.TagFilterDialog;
import im.doit.pro.ui.component.pullrefresh.ActionBarPullToRefresh;
import im.doit.pro.ui.component.pullrefresh.OnRefreshListener;
import im.doit.pro.ui.component.pullrefresh.PullToRefreshLayout;
import im.doit.pro.ui.model.TagFilter;
import im.doit.pro.utils.BroadcastUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

/**
 * The task list of one project, goal, context or filter, with add and tag-filter actions.
 */
public abstract class BaseViewPagerActivity extends BaseActivityRegisterSyncFinish implements OnRefreshListener,
        TagFilterDialog.OnTagFilterFinishListener {

    protected boolean mIsCreateView = true;
    protected ListViewAdapter mListAdapter;
    protected DoitListViewGrouper mBoxGrouper;
    protected TagFilter mTagFilter;
    protected PullToRefreshLayout mPullToRefreshLayout;

    protected abstract void onAddClick();

    protected abstract void loadingTaskNotShowProgress();

    protected abstract ListViewGroupersAndChildren filterAndGroupDatas(ArrayList<BaseEntityWithPos> entities);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_viewpager_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_add) {
            onAddClick();
        } else if (itemId == R.id.action_tag_filter) {
            TagFilterDialog dialog = new TagFilterDialog(this);
            dialog.showDialog(mTagFilter, mListAdapter.getTags());
            dialog.setOnTagFilterFinishListener(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected void initView() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
    }

    protected void initViewContent() {
    }

    protected void initListener() {
        mListAdapter.setUpdateSubtitleTextListener(new OnUpdateActionBarSubtitleListener() {
            @Override
            public void updateActionBarSubTitle(String subTitle) {
                getActionBar().setSubtitle(subTitle);
            }
        });
        mListAdapter.setOnPullRefreshEnabledListener(new ListViewAdapter.OnPullRefreshEnabledListener() {
            @Override
            public void setEnabled(boolean isEnable) {
                mPullToRefreshLayout.setEnabled(isEnable);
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
                filterTasksWithTags(null);
            }
        });
        mListAdapter.setOnUpdateGroupByStatusListener(new ListViewAdapter.OnUpdateGroupByStatusListener() {
            @Override
            public void updateGroupbyStatus(String key, boolean isFold) {
                if (mBoxGrouper != null) {
                    mBoxGrouper.updateGroupFoldStatus(key, isFold);
                }
            }
        });
    }

    protected void initPullToRefreshView(DragSortListView listView) {
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        ActionBarPullToRefresh.from(this)
                .theseChildrenArePullable(new int[]{listView.getId()})
                .listener(this)
                .setup(mPullToRefreshLayout);
    }

    @Override
    public void onRefreshStarted(View view) {
        BroadcastUtils.sendSyncManyBroadcast(this);
    }

    @Override
    protected void afterSync(boolean isSuccess) {
        mPullToRefreshLayout.setRefreshComplete();
        loadingTaskNotShowProgress();
    }

    @Override
    public void selectTagsComplete(ArrayList<String> tags) {
        TagFilter tagFilter = new TagFilter();
        tagFilter.setTags(tags);
        filterTasksWithTags(tagFilter);
    }

    @Override
    public void selectAllTags() {
        filterTasksWithTags(null);
    }

    @Override
    public void selectUntagged() {
        TagFilter tagFilter = new TagFilter();
        tagFilter.setUntagged(true);
        filterTasksWithTags(tagFilter);
    }

    /** Regroups the loaded tasks under the new tag filter; null shows all. */
    private void filterTasksWithTags(TagFilter tagFilter) {
        mTagFilter = tagFilter;
        mListAdapter.setDatasAndRefreshView(filterAndGroupDatas(mListAdapter.getEntities()));
    }
}
