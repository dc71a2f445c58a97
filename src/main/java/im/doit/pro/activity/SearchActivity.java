/*
 * Searches goals, projects and tasks by the text in a custom action bar field and shows them
 * grouped by box in a drag-sort list. Each search trigger (the done key, the IME search action,
 * the search button, the clear button, and any resume after the first) calls performSearch.
 * performSearch cancels a running LoadingTask and starts a new one, which queries the DAOs in
 * doInBackground, groups the result, and hands it to the adapter in onPostExecute. The adapter's
 * reload callback uses a variant without a progress dialog and starts nothing while loadingTask is
 * still set.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import im.doit.pro.activity.listview.ListViewAdapter;
import im.doit.pro.activity.listview.TaskViewHolder;
import im.doit.pro.activity.listview.group.DoitListViewGrouper;
import im.doit.pro.activity.listview.group.ListViewGroupersAndChildren;
import im.doit.pro.activity.listview.sort.ComparatorByPos;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.SubTask;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.NoEnterEditText;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Collections;

public class SearchActivity extends DSwipeBackBaseActivity {
  private NoEnterEditText searchInput;
  private ImageButton searchDeleteBtn;
  private TextView searchBtn;
  /**
   * The text watcher stores the trimmed text for the clear button, but performSearch overwrites it
   * with the raw text before each load; the background task reads this field.
   */
  private String searchKey;
  private TextView emptyMsgTV;
  private DragSortListView listView;
  private ListAdapter listAdapter;
  private LoadingTask loadingTask;
  protected DoitListViewGrouper mBoxGrouper;
  /**
   * Same pattern as the reminder screen: the first onResume after onCreate does not search, and
   * later resumes rerun the current search.
   */
  private boolean isCreated;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isCreated = true;
    setContentView(R.layout.activity_search);
    init();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!isCreated) {
      performSearch();
    }
    isCreated = false;
  }

  @Override
  protected void onDestroy() {
    // Cancels the pending load, if any, as the activity is destroyed.
    if (loadingTask != null) {
      loadingTask.cancel(true);
    }
    super.onDestroy();
  }

  private void focusOnSearchInput() {
    // The keyboard is shown 100 ms later through the input's message queue rather than
    // immediately.
    searchInput.postDelayed(new Runnable() {
      @Override
      public void run() {
        ViewUtils.showSoftKeyboard(searchInput);
      }
    }, 100);
  }

  private void init() {
    initView();
    initListener();
  }

  private void initView() {
    initActionBar();
    searchInput = (NoEnterEditText) findViewById(R.id.search_input);
    searchDeleteBtn = (ImageButton) findViewById(R.id.delete_search_btn);
    searchBtn = (TextView) findViewById(R.id.search_btn);
    emptyMsgTV = (TextView) findViewById(R.id.empty_msg);
    listView = (DragSortListView) findViewById(R.id.list_view);
    // The adapter is created here because initListener registers its reload callback on it.
    listAdapter = new ListAdapter(this, listView);
    listView.setAdapter(listAdapter);
    setDeleteBtnStatus();
  }

  private void initActionBar() {
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setHomeButtonEnabled(false);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayUseLogoEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(R.layout.activity_search_topbar);
  }

  private void initListener() {
    searchInput.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
        searchKey = s.toString().trim();
        setDeleteBtnStatus();
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    searchInput.setOnDoneListener(new NoEnterEditText.OnDoneListener() {
      @Override
      public void done(EditText editText) {
        performSearch();
      }
    });

    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          performSearch();
          return true;
        }
        return false;
      }
    });

    searchDeleteBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With the key cleared, the search that follows runs no queries and hides the empty
        // message, so the list is simply emptied.
        searchInput.setText(null);
        searchKey = null;
        performSearch();
        focusOnSearchInput();
      }
    });

    searchBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        performSearch();
      }
    });

    listAdapter.setReloadDataListener(new ListViewAdapter.OnReloadDataLisetner() {
      public void reloadData() {
        loadingTaskNotShowProgress();
      }
    });
  }

  private void setDeleteBtnStatus() {
    if (StringUtils.isEmpty(searchKey)) {
      searchDeleteBtn.setVisibility(View.GONE);
    } else {
      searchDeleteBtn.setVisibility(View.VISIBLE);
    }
  }

  private void performSearch() {
    searchKey = searchInput.getText().toString();
    // Any running load is cancelled and replaced, so loadingTask always points at the newest
    // search.
    if (loadingTask != null) {
      loadingTask.cancel(true);
    }
    loadingTask = new LoadingTask();
    loadingTask.execute();
  }

  // 已有加载任务在执行时不再重复加载, 且不显示进度框
  private void loadingTaskNotShowProgress() {
    if (loadingTask != null) {
      return;
    }
    loadingTask = new LoadingDataNotShowProgressTask();
    loadingTask.execute();
  }

  protected ListViewGroupersAndChildren filterAndGroupDatas(ArrayList<BaseEntityWithPos> tasks) {
    // Created lazily on the first load and reused afterwards; this runs inside doInBackground.
    if (mBoxGrouper == null) {
      mBoxGrouper = new DoitListViewGrouper();
    }
    ListViewGroupersAndChildren data = mBoxGrouper.group(GroupByType.box, tasks);
    // The flat entity list is kept alongside the groups; onPostExecute checks it to decide whether
    // to show the empty message.
    data.setEntities(tasks);
    return data;
  }

  private class LoadingTask extends DoitAsyncTask<Void, Void, ListViewGroupersAndChildren> {
    @Override
    protected void onPreExecute() {
      DProgressDialog.show(SearchActivity.this);
    }

    @Override
    protected ListViewGroupersAndChildren doInBackground(Void... params) {
      ArrayList<BaseEntityWithPos> entities = new ArrayList<BaseEntityWithPos>();
      // An empty key skips all queries, so an empty list is grouped and shown.
      if (StringUtils.isNotEmpty(searchKey)) {
        ArrayList<Goal> goals = DoitApp.persist().goalDao.findBySearch(searchKey);
        ArrayList<Project> projects = DoitApp.persist().projectDao.findBySearch(searchKey);
        ArrayList<Task> tasks = findTasksBySearch();
        entities.addAll(goals);
        entities.addAll(projects);
        entities.addAll(tasks);
      }
      return filterAndGroupDatas(entities);
    }

    /**
     * A task matches by its own text or through a matching subtask, and appears once. Example:
     * task A matches and its subtask matches too, so A is listed once, because its uniq uuid is
     * already recorded. A subtask-only match loads the parent by uuid and repeat number, and the
     * parent is skipped if it is null or deleted.
     */
    private ArrayList<Task> findTasksBySearch() {
      ArrayList<Task> tasks1 = DoitApp.persist().taskDao.findBySearch(searchKey);
      ArrayList<String> taskUniqUuids = new ArrayList<String>();
      for (Task task : tasks1) {
        taskUniqUuids.add(task.getUniqUuid());
      }

      ArrayList<SubTask> subTasks = DoitApp.persist().subTaskDao.findBySearch(searchKey);
      for (SubTask subTask : subTasks) {
        if (taskUniqUuids.contains(subTask.getTaskUniqUuid())) {
          continue;
        }
        Task task = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(subTask.getTask(), subTask.getRepeatNo());
        if (task != null && !task.isDeleted()) {
          tasks1.add(task);
          taskUniqUuids.add(subTask.getTaskUniqUuid());
        }
      }

      // Parents found through subtasks were appended at the end, so the whole list is re-sorted by
      // position.
      Collections.sort(tasks1, new ComparatorByPos());

      return tasks1;
    }

    @Override
    protected void onPostExecute(ListViewGroupersAndChildren listData) {
      listAdapter.setDatasAndRefreshView(listData);
      // The empty message shows only when a non-empty key found nothing; a blank search shows
      // neither results nor the message.
      if (CollectionUtils.isNotEmpty(listData.getEntities()) || StringUtils.isEmpty(searchKey)) {
        emptyMsgTV.setVisibility(View.GONE);
      } else {
        emptyMsgTV.setVisibility(View.VISIBLE);
      }
      dimissDialog();
      // Clearing the field lets loadingTaskNotShowProgress start a reload again.
      loadingTask = null;
    }

    private void dimissDialog() {
      DProgressDialog.closeDialog(SearchActivity.this);
    }
  }

  // 不显示进度框的加载任务, 供listAdapter的reloadDataListener使用
  private class LoadingDataNotShowProgressTask extends LoadingTask {
    /**
     * An empty onPreExecute means no progress dialog is opened; the inherited onPostExecute still
     * calls closeDialog.
     */
    @Override
    protected void onPreExecute() {
    }
  }

  private class ListAdapter extends ListViewAdapter {
    public ListAdapter(Activity activity, DragSortListView listView) {
      super(activity, listView);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      view = super.getView(position, view, parent);
      // Task rows get their completion state refreshed; the cast relies on a TaskViewHolder
      // position always holding a Task.
      if (view instanceof TaskViewHolder) {
        BaseEntityWithPos entity = getItem(position);
        ((TaskViewHolder) view).setCompleteViewContent((Task) entity);
      }
      return view;
    }

    @Override
    protected boolean isNotShowGoalAttr(int position, BaseEntityWithPos entity) {
      // For a project, the goal attribute is hidden when the group header's name equals the
      // project's goal name, and shown when there is no header. Example: a project with goal
      // "Health" under a "Health" header hides it.
      if (entity.isProject()) {
        BaseEntityWithPos parentEntity = getGrouper(position);
        if (parentEntity == null) {
          return false;
        }
        Project project = (Project) entity;
        String goalName = project.getGoalName();
        if (parentEntity.getName().equals(goalName)) {
          return true;
        }
        return false;
      }
      return super.isNotShowGoalAttr(position, entity);
    }
  }
}
