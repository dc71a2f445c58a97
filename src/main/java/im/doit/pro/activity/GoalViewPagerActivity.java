/*
 * Shows the tasks and projects of one goal, passed as the "goal" extra, in a drag-sortable list
 * whose first row is the goal itself. Loading runs in LoadingTask, and mLoadingTask being non-null
 * blocks overlapping reloads. Each silent reload first re-reads the goal from the database and
 * closes the activity if the goal is gone, deleted or archived. The header row's check box
 * completes or uncompletes the goal. When live tasks or projects remain, a dialog asks whether to
 * complete them with the goal or mark them as deleted; the activity closes once the goal change is
 * done.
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

import im.doit.pro.activity.listview.ListViewAdapter;
import im.doit.pro.activity.listview.ViewHolder;
import im.doit.pro.activity.listview.group.DoitListViewGrouper;
import im.doit.pro.activity.listview.group.ListViewGroupersAndChildren;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.controller.CompleteGoal;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Goal;
import im.doit.pro.ui.component.DMessageDialog;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.ListViewEmptyView;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.QueryUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class GoalViewPagerActivity extends BaseViewPagerActivity{

	private DragSortListView mListView;
	private ListViewEmptyView mListViewEmptyView;
	private Goal mGoal;
	private LoadingTask mLoadingTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goal_viewpager);
		initData();
		initView();
		initViewContent();
        initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When mIsCreateView is false, a resume reloads silently; the flag is then cleared so
		// every later resume reloads.
		if(!mIsCreateView){
			loadingTaskNotShowProgress();
		}
        mIsCreateView = false;
	}

	@Override
	protected void onDestroy() {
		// Cancels a load still in flight so it does not update a destroyed activity.
		if(mLoadingTask != null){
			mLoadingTask.cancel(true);
		}
		super.onDestroy();
	}

	private void initData() {
        // The extra must hold a Goal; its uuid is used later to re-read it.
        mGoal = (Goal) getIntent().getSerializableExtra("goal");
        mLoadingTask = new LoadingTask();
        mLoadingTask.execute();
		
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		mListViewEmptyView = (ListViewEmptyView) findViewById(R.id.empty_wrap);
        mListView = (DragSortListView) findViewById(R.id.list_view);
        mListAdapter = new ViewAdapter(this, mListView);
        mListView.setAdapter(mListAdapter);

        DoitDragSortController controller = new DoitDragSortController(mListView, mListAdapter);
        mListView.setFloatViewManager(controller);
        mListView.setOnTouchListener(controller);

        initPullToRefreshView(mListView);
	}

    @Override
    protected void initViewContent() {
        super.initViewContent();
        getActionBar().setTitle(mGoal.getName());
    }

    @Override
    protected void loadingTaskNotShowProgress() {
        if(mLoadingTask == null){
            // The goal is refreshed before each reload so the header and the query use its current
            // state; if it is no longer usable the activity closes instead of loading.
            mGoal = DoitApp.persist().goalDao.findByUUID(mGoal.getUuid());
            if(mGoal == null || mGoal.isDeleted() || mGoal.isArchived()){
                finish();
            } else {
                mLoadingTask = new LoadingTaskNotShowProgress();
                mLoadingTask.execute();
            }
        }
    }

    @Override
	protected ListViewGroupersAndChildren filterAndGroupDatas(
			ArrayList<BaseEntityWithPos> entities) {
		if(mBoxGrouper == null){
			mBoxGrouper = new DoitListViewGrouper();
		}
		// The tag filter is applied before grouping, but the unfiltered list is what setEntities
		// keeps.
		ArrayList<BaseEntityWithPos> entitiesByTagFitler = TaskUtils.filterDatasByTags(mTagFilter, entities);
		// Grouping follows the goal's default group-by rather than a box.
		ListViewGroupersAndChildren result = mBoxGrouper.group(BoxUtils.getDefaultGroupBy(mGoal), entitiesByTagFitler);
		result.setEntities(entities);
		// groupBy tag
		if(mTagFilter != null && (CollectionUtils.isNotEmpty(mTagFilter.getTags()) || mTagFilter.isUntagged())){
			// Groupers and children are parallel lists, so each grouper inserted at index 0 gets
			// an empty children list at index 0 to keep their indices aligned.
			result.getGroupers().add(0, mTagFilter);
			result.getChildren().add(0, new ArrayList<BaseEntityWithPos>());
		}
		// add group title : Goal.
		result.getGroupers().add(0, mGoal);
		result.getChildren().add(0, new ArrayList<BaseEntityWithPos>());
		
		return result;
	}
	
	private class ViewAdapter extends ListViewAdapter{

		public ViewAdapter(Context context,	DragSortListView listView) {
			super(GoalViewPagerActivity.this, listView);
		}
		
		@Override
		protected void onListItemClick(View view, int position) {
			BaseEntityWithPos entity = getItem(position);
			// Tapping the goal header opens its details for pro users only; other rows keep the
			// default behaviour.
			if(entity.isGoal()){
				if(UserUtils.isNotPro()){
					AlertDialogUtils.showJustForProDialog(GoalViewPagerActivity.this);
				} else {
					Intent intent = new Intent(GoalViewPagerActivity.this, GoalDetailActivity.class);
					intent.putExtra("goal", mGoal);
					startActivity(intent);
				}
			} else {
				super.onListItemClick(view, position);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a fresh view is built for the goal row; the superclass fills it.
			if(convertView == null){
				BaseEntityWithPos entity = getItem(position);
				if(entity.isGoal()){
					convertView = new GoalViewHolder(GoalViewPagerActivity.this);
				}
			}
			return super.getView(position, convertView, parent);
		}

		@Override
		public boolean isUndraggable(int position) {
			// The goal row is never draggable. Other rows are draggable under a group named "next"
			// or "doit now", undraggable when they have no grouper, and otherwise use the
			// superclass rule.
			boolean isUngroupable = true;
			BaseEntityWithPos entity = getItem(position);
			if(!entity.isGoal()){
				GrouperForListView grouper = getGrouper(position);
				if (grouper != null) {
					if (ViewUtils.getText(R.string.next).equals(grouper.getName())
							|| ViewUtils.getText(R.string.groupby_doit_now).equals(grouper.getName())) {
						isUngroupable = false;
					} else {
						isUngroupable = super.isUndraggable(position);
					}
				}
			}
			return isUngroupable;
		}
		
		@Override
		protected boolean isUnselectedable(int position) {
			BaseEntityWithPos entity = getItem(position);
			// The goal header can never be selected.
			if(entity.isGoal()){
				return true;
			}
			return super.isUnselectedable(position);
		}
		
		@Override
		protected boolean isNotShowGoalIcon(int position, BaseEntityWithPos entity) {
			return true;
		}

		private class GoalViewHolder extends ViewHolder{
			private ImageView completeBtn;
			private TextView nameTV;
			
			public GoalViewHolder(Context context) {
				super(context);
				View.inflate(GoalViewPagerActivity.this, R.layout.layout_goal_viewpager_goal, this);
				completeBtn = (ImageView) findViewById(R.id.check_box);
				nameTV = (TextView) findViewById(R.id.title);
				
				completeBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// An open goal goes through the completion flow; a completed one is
						// uncompleted directly and the activity closes.
						if(!mGoal.isCompleted()){
							completeGoal();
						} else {
							DoitApp.persist().goalDao.uncomplete(mGoal);
							finish();
						}
					}
				});

			}

			@Override
			public void setViewContent(BaseEntityWithPos entity, boolean isNotShowContext,
					boolean isNotShowProject, boolean isNotShowGoal,
					boolean isSomeSelected, boolean isNotShowProjectIcon, boolean isNotShowGoalIcon) {
				Goal goal = (Goal) entity;
				nameTV.setText(goal.getName());
                ViewUtils.setCompleteViewContent(entity, completeBtn);
			}

			/**
			 * Left empty so selection or other background changes do not restyle the header.
			 */
			@Override
			public void setItemBackgroud(int resId) {
			}
			
		}
	}
	
	private void completeGoal() {
        // Live tasks and projects are counted together: 2 tasks and 0 projects give 2, which opens
        // the dialog, while 0 completes the goal at once together with its children.
        int countLiveTasks = DoitApp.persist().taskDao.countLiveInGoal(mGoal.getUuid());
        int countLiveProjects = DoitApp.persist().projectDao.countLiveInGoal(mGoal.getUuid());
        if (countLiveTasks + countLiveProjects > 0) {
            Bundle options = new Bundle();
            options.putInt("dialog_message", R.string.complete_goal_have_not_dead_projects_or_tasks_msg);
            options.putInt("dialog_positive_button", R.string.mark_as_deleted);
            options.putInt("dialog_negative_button", R.string.mark_as_completed);

            DMessageDialog dialog = AlertDialogUtils.createDialog(this, options);
            dialog.setOnPositiveButtonClickListener(new DMessageDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The positive button is labelled "mark as deleted", so it passes
                            // false.
                            completeGoal(false);
                        }
                    }
                    )
            .setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {

                                                  @Override
                                                  public void onClick(View v) {
                                                      completeGoal(true);
                                                  }
                                              }
            );
            dialog.show(getFragmentManager(), "dialog");
        } else {
			completeGoal(true);
		}
	}
	
	/**
	 * isMakeChildrenComplete is the choice from the dialog: complete the live children, or trash
	 * them.
	 */
	private void completeGoal(boolean isMakeChildrenComplete) {
        // The activity closes only after CompleteGoal reports that it has finished.
        new CompleteGoal().complete(this, mGoal, isMakeChildrenComplete, new CompleteGoal.CompleteGoalFinishListener() {

            @Override
            public void onFinish() {
                finish();
            }
        });
    }

	private class LoadingTask extends DoitAsyncTask<Void, Void, ListViewGroupersAndChildren>{
		
		@Override
		protected void onPreExecute() {
			DProgressDialog.show(GoalViewPagerActivity.this);
		}

		@Override
		protected ListViewGroupersAndChildren doInBackground(Void... params) {
			// Runs the goal query and grouping off the UI thread; filterAndGroupDatas always adds
			// the goal header.
			ArrayList<BaseEntityWithPos> entities = QueryUtils.findDatasByGoal(mGoal);
			ListViewGroupersAndChildren result = filterAndGroupDatas(entities);
			return result;
		}
		
		@Override
		protected void onPostExecute(ListViewGroupersAndChildren listDatas) {
            mListAdapter.setDatasAndRefreshView(listDatas);

            // The goal header is always one grouper, so the empty view shows when it is the only
            // one.
            if(listDatas.getGroupers().size() > 1){
            	mListViewEmptyView.setVisibility(View.GONE);
            } else {
            	mListViewEmptyView.setVisibility(View.VISIBLE);
            }

            dismissDialog();
			// Clearing the field lets the next reload start a new task.
			mLoadingTask = null;
		}

		private void dismissDialog() {
			DProgressDialog.closeDialog(GoalViewPagerActivity.this);
		}
		
	}
	
	/**
	 * Silent reload that skips the progress dialog but keeps the query and result handling.
	 */
	private class LoadingTaskNotShowProgress extends LoadingTask{

		@Override
		protected void onPreExecute() {
		}
		
	}

    @Override
    protected void onAddClick() {
        // Adding is limited to pro users.
        if(UserUtils.isNotPro()){
            AlertDialogUtils.showJustForProDialog(this);
        } else {
            Intent addIntent = new Intent(this, TaskDetailActivity.class);
            // The new task is pre-linked to the goal only while the goal is not dead.
            if(mGoal.isNotDead()){
                addIntent.putExtra("goal", mGoal);
            }
            startActivity(addIntent);
        }
    }

}
