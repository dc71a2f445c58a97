/*
 * Shows one project's items in a drag-sortable, pull-to-refresh list, with the project itself as a
 * header row at the top. The project comes from the launching intent's "project" extra, and init
 * runs on creation and again on each new intent. LoadingTask queries the project's items, filters
 * them by the tag filter, groups them and hands the result to the adapter. On resume the project
 * is re-read from the database and the list reloads quietly, or the screen closes if the project
 * is gone. mLoadingTask also serves as a busy flag: it is cleared when a load finishes, and a
 * quiet reload is skipped while one is running.
 */
package im.doit.pro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DoitDragSortController;
import com.mobeta.android.dslv.DragSortListView;

import im.doit.pro.activity.listview.EvernoteListViewAdapter;
import im.doit.pro.activity.listview.EvernoteListViewAdapterForViewPager;
import im.doit.pro.activity.listview.ListViewAdapter;
import im.doit.pro.activity.listview.ViewHolder;
import im.doit.pro.activity.listview.group.DoitListViewGrouper;
import im.doit.pro.activity.listview.group.ListViewGroupersAndChildren;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.controller.CompleteProject;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Media;
import im.doit.pro.model.Project;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.LinearLayoutForListView;
import im.doit.pro.ui.component.ListViewEmptyView;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.QueryUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class ProjectViewPagerActivity extends BaseViewPagerActivity {

	private Project mProject;

	private DragSortListView mListView;

	private LoadingTask mLoadingTask;

	private ListViewEmptyView mListViewEmptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_viewpager);

		init();
	}

	private void init() {
		initData();
		initView();
		initViewContent();
		initListener();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A quiet reload runs on every resume unless mIsCreateView is set; the flag is cleared
		// here, so only one resume is skipped each time it is set.
		if (!mIsCreateView) {
			loadingTaskNotShowProgress();
		}
		mIsCreateView = false;
	}

	@Override
	protected void onDestroy() {
		// cancel(true) asks a running load to stop before the activity and its views are torn
		// down.
		if (mLoadingTask != null) {
			mLoadingTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onAddClick() {
		final Intent intent = new Intent(ProjectViewPagerActivity.this,
				TaskDetailActivity.class);
		// The new task is given this project only when isNotDead holds; otherwise the detail
		// screen opens with no project attached.
		if (mProject.isNotDead()) {
			intent.putExtra("project", mProject);
		}
		startActivity(intent);
	}

	private void initData() {
		final Intent intent = getIntent();
		// The cast needs the extra to be a Project; with no extra mProject is null, and later
		// calls such as getUuid would throw.
		mProject = (Project) intent
				.getSerializableExtra("project");
	}

	@Override
	protected void initView() {
		super.initView();

		mListView = (DragSortListView) findViewById(R.id.list_view);
		// The adapter must exist before the drag controller, which takes both the list and the
		// adapter; the controller is also the touch listener, so drags start from touches on rows.
		mListAdapter = new ListAdapter(this, mListView);
		mListView.setAdapter(mListAdapter);

		DoitDragSortController controller = new DoitDragSortController(
				mListView, mListAdapter);
		mListView.setFloatViewManager(controller);
		mListView.setOnTouchListener(controller);

		mListViewEmptyView = (ListViewEmptyView) findViewById(R.id.empty_wrap);

		initPullToRefreshView(mListView);
	}

	@Override
	protected void initViewContent() {
		super.initViewContent();

		getActionBar().setTitle(R.string.project);

		// Each init starts a full load with a progress dialog and stores it in mLoadingTask, which
		// also makes loadingTaskNotShowProgress return early until this load finishes.
		mLoadingTask = new LoadingTask();
		mLoadingTask.execute();
	}

	@Override
	protected void loadingTaskNotShowProgress() {
		// A non-null task means a load is still running, so no second one is started;
		// onPostExecute sets the field back to null.
		if (mLoadingTask != null) {
			return;
		}

		// The project is looked up again by uuid so changes saved by other screens are shown.
		mProject = DoitApp.persist().projectDao.findByUUID(mProject.getUuid());

		// A project that no longer exists, or is deleted or archived, closes this screen without
		// loading.
		if (mProject == null || mProject.isDeleted() || mProject.isArchived()) {
			finish();
			return;
		}
		mLoadingTask = new LoadingTaskNotShowProgress();
		mLoadingTask.execute();
	}

	@Override
	protected ListViewGroupersAndChildren filterAndGroupDatas(
			ArrayList<BaseEntityWithPos> datas) {
		// The grouper is created on first use and reused by later loads.
		if (mBoxGrouper == null) {
			mBoxGrouper = new DoitListViewGrouper();
		}

		// Only items that pass the tag filter are grouped, grouped by the project's default
		// grouping.
		ArrayList<BaseEntityWithPos> filtered = TaskUtils.filterDatasByTags(mTagFilter, datas);
		ListViewGroupersAndChildren l = mBoxGrouper.group(
				BoxUtils.getDefaultGroupBy(mProject), filtered);

		// The result keeps the full unfiltered list, while the groups hold only filtered items.
		l.setEntities(datas);
		// The tag filter becomes an empty header only when it selects tags or untagged items. Both
		// inserts use index 0, so the project ends up first: groups [Next, Later] with such a
		// filter become [project, filter, Next, Later].
		if (mTagFilter != null
				&& (CollectionUtils.isNotEmpty(mTagFilter.getTags()) || mTagFilter
						.isUntagged())) {
			l.getGroupers().add(0, mTagFilter);
			l.getChildren().add(0, new ArrayList<BaseEntityWithPos>());
		}
		// add project info head
		l.getGroupers().add(0, mProject);
		// Each header gets an empty child list so getChildren stays index-aligned with
		// getGroupers.
		l.getChildren().add(0, new ArrayList<BaseEntityWithPos>());

		return l;
	}

	private void setSubtitle() {
		String subtitle = null;
		int total;
		total = DoitApp.persist().taskDao.countNotCompletedByProject(mProject
				.getUuid());
		// Zero leaves the subtitle null, which clears it; 1 uses the singular string, and 2 or
		// more use the plural string with the count filled in.
		if (total != 0) {
			if (total > 1) {
				subtitle = ViewUtils.format(
						ViewUtils.getText(R.string.n_items_uncompleted),
						new Object[] { total });
			} else if (total == 1) {
				subtitle = ViewUtils.format(
						ViewUtils.getText(R.string.one_item_uncompleted),
						new Object[] { total });
			}
		}
		getActionBar().setSubtitle(subtitle);
	}

	/**
	 * The query and grouping run in doInBackground; the result is applied in onPostExecute, and
	 * the progress dialog is shown before and closed after.
	 */
	private class LoadingTask extends DoitAsyncTask<Void, Void, ListViewGroupersAndChildren> {

		@Override
		protected void onPreExecute() {
			DProgressDialog.show(ProjectViewPagerActivity.this);
		}

		@Override
		protected ListViewGroupersAndChildren doInBackground(Void... params) {
			ArrayList<BaseEntityWithPos> datas = QueryUtils
					.findDatasByProject(mProject);
			ListViewGroupersAndChildren data = filterAndGroupDatas(datas);
			return data;
		}

		@Override
		protected void onPostExecute(ListViewGroupersAndChildren data) {
			mListAdapter.setDatasAndRefreshView(data);

			// The project header is always one entry, so a size above 1 means at least one more
			// header, a group or the tag-filter header, is present.
			if (data.getGroupers().size() > 1) {
				mListViewEmptyView.setVisibility(View.GONE);
			} else {
				mListViewEmptyView.setVisibility(View.VISIBLE);
			}

			setSubtitle();
			dimissDialog();
			// Clearing the field marks the load as done, so the next quiet reload is allowed to
			// start.
			mLoadingTask = null;
		}

		private void dimissDialog() {
			DProgressDialog.closeDialog(ProjectViewPagerActivity.this);
		}

	}

	/**
	 * Same load without the progress dialog; onPostExecute still calls closeDialog.
	 */
	private class LoadingTaskNotShowProgress extends LoadingTask {

		@Override
		protected void onPreExecute() {
		}

	}

	private class ListAdapter extends ListViewAdapter {

		public ListAdapter(Context activity, DragSortListView listView) {
			super(ProjectViewPagerActivity.this, listView);
		}

		@Override
		public boolean isUndraggable(int position) {
			// The project header is never draggable. Rows with no grouper cannot be dragged
			// either, and rows under the groups named by R.string.next or groupby_doit_now always
			// can. All other rows are left to the base adapter.
			BaseEntityWithPos entity = getItem(position);
			if (entity.isProject()) {
				return true;
			}

			GrouperForListView grouper = getGrouper(position);
			if (grouper == null) {
				return true;
			}
			String groupName = grouper.getName();
			if (ViewUtils.getText(R.string.next).equals(groupName)
					|| ViewUtils.getText(R.string.groupby_doit_now)
							.equals(groupName)) {
				return false;
			}
			return super.isUndraggable(position);
		}

		@Override
		protected boolean isUnselectedable(int position) {
			// The project header row cannot be selected.
			BaseEntityWithPos entity = getItem(position);
			if (entity.isProject()) {
				return true;
			}

			return super.isUnselectedable(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final BaseEntityWithPos entity = getItem(position);

			// A new holder is built only for a project row without a view to reuse; the base class
			// fills it.
			if (convertView == null) {
				if (entity.isProject()) {
					convertView = new ProjectViewHolder(ProjectViewPagerActivity.this);
				}
			}

			return super.getView(position, convertView, parent);
		}

		@Override
		protected void onListItemClick(View view, int position) {
			BaseEntityWithPos entity = getItem(position);
			// Tapping the header opens the project detail screen instead of the base click
			// handling.
			if (entity.isProject()) {
				Intent intent = new Intent(ProjectViewPagerActivity.this,
						ProjectDetailActivity.class);
				intent.putExtra("project", mProject);
				startActivity(intent);
			} else {
				super.onListItemClick(view, position);
			}
		}

		/**
		 * Header row view. It inflates its layout into itself, so view and this share the same
		 * children.
		 */
		private class ProjectViewHolder extends ViewHolder {
			private ImageView completeBtn;
			private TextView nameTV;
			private TextView goalTV;
			private LinearLayoutForListView mEvernoteListView;

			public ProjectViewHolder(Context context) {
				super(context);
				final View view = View.inflate(
						ProjectViewPagerActivity.this,
						R.layout.layout_project_viewpager_project, this);

				completeBtn = (ImageView) view
						.findViewById(R.id.check_box);
				nameTV = (TextView) view.findViewById(androidx.media.R.id.title);
				goalTV = (TextView) view.findViewById(R.id.goal);

				mEvernoteListView = (LinearLayoutForListView) view
						.findViewById(R.id.evernote_list);

				completeBtn.setOnClickListener(onCompleteClick);

				// The note list is built once here and rebuilt on every setViewContent.
				setEvernoteViewContent(mProject);
			}

			private View.OnClickListener onCompleteClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An uncompleted project goes through CompleteProject, which closes the screen
					// when it finishes. A completed one is uncompleted straight through the DAO,
					// and the screen closes at once.
					if (!mProject.isCompleted()) {
						completeProject();
					} else {
						DoitApp.persist().projectDao.uncomplete(mProject);
						finish();
					}
				}

				private void completeProject() {
					CompleteProject completeProject = new CompleteProject();
					completeProject
							.complete(
									ProjectViewPagerActivity.this,
									mProject,
									new CompleteProject.CompleteProjectFinishListener() {
										@Override
										public void onFinish() {
											finish();
										}
									});
				}
			};
			
			private EvernoteListViewAdapter.OnRemoveClickListener onRemoveEvernoteClick = new EvernoteListViewAdapter.OnRemoveClickListener() {
				@Override
				public void onRemove(Media evernote) {
					// The media list is changed in place and passed back through setMedias. The
					// view is then rebuilt and the change saved with a log entry.
					mProject.getMedias().remove(evernote);
					mProject.setMedias(mProject.getMedias());
					setEvernoteViewContent(mProject);
					DoitApp.persist().projectDao.updateAndSaveLog(mProject);
				}
			};

			@Override
			public void setViewContent(BaseEntityWithPos entity,
					boolean isSelected, boolean isChecked, boolean isFirst,
					boolean isLast, boolean isFixed, boolean isDraggable) {
				// This holder is only created for entities where isProject holds, so the row
				// entity is a Project.
				final Project project = (Project) entity;
				ViewUtils.setCompleteViewContent(project, completeBtn);
				nameTV.setText(project.getName());
				// An empty goal hides its text view rather than showing a blank line.
				if (StringUtils.isEmpty(project.getGoalName())) {
					goalTV.setVisibility(View.GONE);
				} else {
					goalTV.setVisibility(View.VISIBLE);
					goalTV.setText(project.getGoalName());
				}

				// The notes come from mProject, the activity's copy, not from the row entity.
				setEvernoteViewContent(mProject);
			}

			@Override
			public void setItemBackgroud(int position) {
			}

			/**
			 * Old rows are removed first so repeated calls do not stack duplicates. The emptiness
			 * check reads mProject's Evernote list, while the adapter receives all of
			 * project.getMedias() and its editable flag.
			 */
			private void setEvernoteViewContent(Project project) {
				mEvernoteListView.removeAllViews();
				ArrayList<Media> evernotes = mProject.getEvernoteList();
				if (CollectionUtils.isEmpty(evernotes)) {
					mEvernoteListView.setVisibility(View.GONE);
				} else {
					mEvernoteListView.setVisibility(View.VISIBLE);

					if (CollectionUtils.isNotEmpty(evernotes)) {
						EvernoteListViewAdapterForViewPager evernoteListViewAdapter = new EvernoteListViewAdapterForViewPager(
								ProjectViewPagerActivity.this, project.getMedias(), project.isEditable());
						evernoteListViewAdapter
								.setOnRemoveClickListener(onRemoveEvernoteClick);
						mEvernoteListView.setAdapter(evernoteListViewAdapter);
					}
				}
			}

		}

		@Override
		protected boolean isNotShowProjectAttr(int position, BaseEntityWithPos entity) {
			// Returning true for every position turns off the project attribute on each row; every
			// row here belongs to mProject.
			return true;
		}

		@Override
		protected boolean isNotShowProjectIcon(int position, BaseEntityWithPos entity) {
			return true;
		}

	}

}
