/*
 * Adapts a grouped list of tasks, projects, goals, contexts and tag filters to a drag-sortable
 * list view, and handles multi-selection through a contextual action bar. setDatasAndRefreshView
 * takes groupers and their children, and setDatasForViewAndRefreshView flattens them into
 * mDatasForView, leaving out the children of folded groups; getView, the drag checks and drop all
 * index into that list. A long press, or a tap while something is selected, toggles entries in
 * mSelectedItems, and the listener installed by the constructor then starts or refreshes the
 * action mode. Its menu actions apply bulk changes through DAOs or controllers and then ask the
 * host to reload through OnReloadDataLisetner. Dropping a row gives it a new pos between its
 * neighbours, or renumbers every visible row in the background when the gap is too small.
 */
package im.doit.pro.activity.listview;

import android.app.Activity;
import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.mobeta.android.dslv.DragSortListView;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.GoalViewPagerActivity;
import im.doit.pro.activity.ProjectViewPagerActivity;
import im.doit.pro.activity.TaskContextViewPagerActivity;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.activity.listener.ConvertToProjectDoneListener;
import im.doit.pro.activity.listener.OnUpdateActionBarSubtitleListener;
import im.doit.pro.activity.listview.group.ListViewGroupersAndChildren;
import im.doit.pro.activity.utils.ListUIHelper;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.controller.CompleteGoal;
import im.doit.pro.controller.CompleteProject;
import im.doit.pro.controller.CompleteTask;
import im.doit.pro.controller.DeleteTaskContext;
import im.doit.pro.controller.TrashGoal;
import im.doit.pro.controller.TrashProject;
import im.doit.pro.controller.TrashTask;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.SelectGoalDialog;
import im.doit.pro.ui.component.SelectPriorityDialog;
import im.doit.pro.ui.component.SelectProjectDialog;
import im.doit.pro.ui.component.SelectTaskContextDialog;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.BroadcastUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.Constants;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.ProjectUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements DropListener so the DragSortListView reports each finished drag to drop, which
 * rewrites the moved item's pos.
 */
public class ListViewAdapter extends BaseAdapter implements DragSortListView.DropListener {

	private DragSortListView mListView;
	private Activity mActivity;

	/**
	 * Entities from the last setDatasAndRefreshView call. They feed the subtitle count, the tag
	 * list and the re-matching of the selection, but not rendering.
	 */
	private ArrayList<BaseEntityWithPos> mDataSources = new ArrayList<BaseEntityWithPos>();
	/**
	 * Flattened rows actually shown: each grouper followed by its children unless it is folded.
	 * Every position passed to getItem, getView and drop indexes this list.
	 */
	private ArrayList<BaseEntityWithPos> mDatasForView = new ArrayList<BaseEntityWithPos>();
	/**
	 * mGroupers and mChildren are parallel: mChildren.get(i) holds the rows under
	 * mGroupers.get(i). When mChildren is empty, mGroupers alone is shown as a plain list.
	 */
	private ArrayList<BaseEntityWithPos> mGroupers = new ArrayList<BaseEntityWithPos>();
	private ArrayList<ArrayList<BaseEntityWithPos>> mChildren = new ArrayList<ArrayList<BaseEntityWithPos>>();

	/**
	 * Selection is matched by getUniqUuid rather than by identity, so entries can be carried
	 * across a reload that supplies new objects (see refreshSelectedItems).
	 */
	private ArrayList<BaseEntityWithPos> mSelectedItems = new ArrayList<BaseEntityWithPos>();
	private OnUpdateActionBarSubtitleListener mOnUpdateSubtitleTextListener;
	private OnItemSelectedListener mOnItemSelectedListener;
	private OnReloadDataLisetner mOnReloadDataLisetner;
	private OnDeleteTagFilterListener mOnDeleteTagFilterListener;
	private OnUpdateGroupByStatusListener mOnUpdateGroupByStatusListener;
	private OnPullRefreshEnabledListener mOnPullRefreshEnabledListener;
	/**
	 * When true, an unfolded group shows only its first child.
	 */
	private boolean mShowOne = false;

	protected DoitListActionMode mActionModeCallback;
	protected ActionMode mActionMode;
	/**
	 * Read by onDestroyActionMode: only when it is true does ending the mode clear the selection.
	 * onItemSelected sets it false, and rebuilding the menu sets it true again.
	 */
	protected boolean isAcionModeDone = true;

	public ListViewAdapter(Activity activity, DragSortListView listView) {
		mActivity = activity;
		mListView = listView;
		// Created once and reused for every action mode this adapter starts.
		mActionModeCallback = new DoitListActionMode();

		// Needs mListView to be set already, since it attaches the click listeners to it.
		initListener();
	}

	/**
	 * Row view type ids returned by getItemViewType. They must stay within 0..5 because
	 * getViewTypeCount returns 6.
	 */
	public class TYPE {
		public static final int TASK = 0;
		public static final int GROUPER = 1;
		public static final int PROJECT = 2;
		public static final int GOAL = 3;
		public static final int TASK_CONTEXT = 4;
		public static final int TAG_FILTER = 5;
	}

	public void setUpdateSubtitleTextListener(
			OnUpdateActionBarSubtitleListener updateSubtitleTextListener) {
		this.mOnUpdateSubtitleTextListener = updateSubtitleTextListener;
	}
	public void setOnUpdateGroupByStatusListener(OnUpdateGroupByStatusListener onUpdateGroupByStatusListener) {
		this.mOnUpdateGroupByStatusListener = onUpdateGroupByStatusListener;
	}
	
	public void setOnItemSelectedListener(
			OnItemSelectedListener onItemSelectedListener) {
		this.mOnItemSelectedListener = onItemSelectedListener;
	}

	public void setReloadDataListener(OnReloadDataLisetner onReloadDataLisetner) {
		this.mOnReloadDataLisetner = onReloadDataLisetner;
	}

	public void setOnDeleteTagFilterListener(
			OnDeleteTagFilterListener onDeleteTagFilterListener) {
		this.mOnDeleteTagFilterListener = onDeleteTagFilterListener;
	}
	
	public void setOnPullRefreshEnabledListener(
			OnPullRefreshEnabledListener onPullRefreshEnabledListener) {
		this.mOnPullRefreshEnabledListener = onPullRefreshEnabledListener;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<BaseEntityWithPos> getEntities() {
		return mDataSources;
	}

	public ArrayList<BaseEntityWithPos> getSelectedItems() {
		return mSelectedItems;
	}

	public int getSelectedCount() {
		return mSelectedItems.size();
	}

	public ArrayList<String> getTags() {
		return ListUIHelper.getTags(getEntities());
	}

	/**
	 * Rebuilds the selection from fresh entities by keeping each new entity whose non-empty uniq
	 * uuid matches a currently selected item, so stale objects are replaced and vanished ones drop
	 * out. Example: selected {A, B} and new data {A', C} give {A'}. If nothing is left, the
	 * listener is told, which lets the action mode close.
	 */
	public void refreshSelectedItems(
			ArrayList<BaseEntityWithPos> selectedItemUuids) {
		if (CollectionUtils.isEmpty(mSelectedItems)) {
			return;
		}

		ArrayList<BaseEntityWithPos> items = new ArrayList<BaseEntityWithPos>();
		for (BaseEntityWithPos selectedEntity : selectedItemUuids) {
			String uniqId = selectedEntity.getUniqUuid();
			for (BaseEntityWithPos item : mSelectedItems) {
				if (StringUtils.isNotEmpty(uniqId)
						&& uniqId.equals(item.getUniqUuid())) {
					items.add(selectedEntity);
				}
			}
		}
		mSelectedItems = items;

		if (CollectionUtils.isEmpty(mSelectedItems)
				&& mOnItemSelectedListener != null) {
			mOnItemSelectedListener.onItemUnselected();
		}
	}

	/**
	 * Entry point for new data. It replaces the groupers and children, rebuilds the visible rows,
	 * updates the action bar subtitle, and then re-matches the selection against the new entity
	 * objects.
	 */
	public void setDatasAndRefreshView(
			ListViewGroupersAndChildren extractGroupersAndChildren) {
		mDataSources = extractGroupersAndChildren.getEntities();

		// Cleared and refilled rather than reassigned, so getGroupers keeps returning the same
		// list object.
		mGroupers.clear();
		mChildren.clear();

		mGroupers.addAll(extractGroupersAndChildren.getGroupers());
		mChildren.addAll(extractGroupersAndChildren.getChildren());
		setDatasForViewAndRefreshView();

		if (mOnUpdateSubtitleTextListener != null) {
			mOnUpdateSubtitleTextListener
					.updateActionBarSubTitle(getSubTitleText());
		}
		
		// Runs last so the selection holds the newly loaded objects rather than the old ones.
		refreshSelectedItems(mDataSources);
	}

	/**
	 * Posts the finish to the UI thread so it can be called from dialog or background callbacks.
	 * refreshPullEnabled runs right after posting and uses the current selection count.
	 */
	public void finishActionMode() {
		if (mActionMode != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mActionMode.finish();
				}
			});
			refreshPullEnabled();
		}
	}

	/**
	 * Every dialog opener below returns early when this is true.
	 */
	protected boolean isActivityFinish() {
		return mActivity == null || mActivity.isFinishing();
	}

	/**
	 * Action bar callback for multi-selection. The menu is built in onRefreshContextualActionMode,
	 * which is also called directly whenever the selection changes; returning false from
	 * onPrepareActionMode tells the framework the menu was not changed there.
	 */
	private class DoitListActionMode implements ActionMode.Callback {
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			onRefreshContextualActionMode(mode, menu);
			return true;
		}

		/**
		 * Rebuilds the title and menu from the current selection, or ends the mode when the
		 * selection is empty. Every action is inflated and then hidden when the matching BoxUtils
		 * check says it does not fit the selected items, so a mixed selection shows only the
		 * actions that apply to it.
		 */
		private void onRefreshContextualActionMode(ActionMode mode, Menu menu) {
			if (getSelectedCount() == 0) {
				finishActionMode();
				return;
			}
			
			refreshPullEnabled();
			
			// The empty-string prefix turns the count into text; ActionMode.setTitle(int) would
			// treat a bare int as a string resource id.
			mode.setTitle("" + getSelectedCount());

			// Cleared first because this runs repeatedly on the same menu, and inflating again
			// without clearing would duplicate the items.
			menu.clear();
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.home_detail_list_item_selected_menu, menu);

			ArrayList<BaseEntityWithPos> items = getSelectedItems();
			if (BoxUtils.isNotShowMovetoButton(items)) {
				menu.findItem(R.id.action_moveto).setVisible(false);
			}

			if (BoxUtils.isNotShowConvertToProjectButton(items)) {
				menu.findItem(R.id.action_convert).setVisible(false);
			}

			if (BoxUtils.isNotShowSelectPriorityButton(items)) {
				menu.findItem(R.id.action_priority).setVisible(false);
			}

			if (BoxUtils.isNotShowSelectProjectButton(items)) {
				menu.findItem(R.id.action_project).setVisible(false);
			}

			if (BoxUtils.isNotShowSelectContextButton(items)) {
				menu.findItem(R.id.action_context).setVisible(false);
			}
			
			if (BoxUtils.isNotShowSelectGoalButton(items)) {
				menu.findItem(R.id.action_goal).setVisible(false);
			}

			if (BoxUtils.isNotShowDeleteButtonInActionBar(items)) {
				menu.findItem(R.id.action_trash).setVisible(false);
			}

			if (BoxUtils.isNotShowPutBackButtonInActionBar(items)) {
				menu.findItem(R.id.action_putback).setVisible(false);
			}

			isAcionModeDone = true;
		}

		/**
		 * Each action forwards to a helper that works on mSelectedItems. Returning false for
		 * unknown ids leaves them to the framework.
		 */
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.action_moveto:
				showMoveTaskDailog();
				return true;

			case R.id.action_convert:
				convertTaskToProject();
				return true;

			case R.id.action_project:
				showSelectProjectDialog();
				return true;

			case R.id.action_context:
				showSelectTaskContextDialog();
				return true;

			case R.id.action_goal:
				showSelectGoalDialog();
				return true;

			case R.id.action_priority:
				showSelectPriorityDialog();
				return true;

			case R.id.action_trash:
				trashItems();
				return true;

			case R.id.action_putback:
				putbackItems();
				return true;

			default:
				break;
			}
			return false;
		}

		/**
		 * Called however the mode ends, including by the back button. mActionMode is nulled so the
		 * next selection starts a fresh mode.
		 */
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			if (isAcionModeDone) {
				onItemSelectedDone();
			}
			
			refreshPullEnabled();
		}
	}

	protected ArrayList<BaseEntityWithPos> getGroupers() {
		return mGroupers;
	}

	/**
	 * Only stores the flag; the rows are rebuilt separately, as setShowOneAndRefresView does.
	 */
	public void setShowOne(boolean showOne) {
		mShowOne = showOne;
	}

	public void setShowOneAndRefresView(boolean showOne) {
		setShowOne(showOne);
		setDatasForViewAndRefreshView();
	}

	/**
	 * Flattens groupers and children into mDatasForView. Index i pairs each grouper with
	 * mChildren.get(i), so both lists must have the same length and order. Example: groupers [G1
	 * open, G2 folded] with children [[a, b], [c]] give rows G1, a, b, G2; with mShowOne set they
	 * give G1, a, G2.
	 */
	private void setDatasForViewAndRefreshView() {
		mDatasForView.clear();

		if (CollectionUtils.isNotEmpty(mChildren)) {
			int i = 0;
			for (BaseEntityWithPos grouper : mGroupers) {
				mDatasForView.add(grouper);

				// A top-level entity that is not a grouper is shown without children.
				if (grouper.isGrouper() && !((GrouperForListView) grouper).isFold()) {
					if (mShowOne && mChildren.size() > 0) {
						mDatasForView.add(mChildren.get(i).get(0));
					} else {
						mDatasForView.addAll(mChildren.get(i));
					}
				}
				i++;
			}
		} else {
			mDatasForView.addAll(mGroupers);
		}

		refreshView();
	}

	/**
	 * Throws for an entity that matches none of the six kinds, so each row kind needs its own
	 * branch here and a holder in getView.
	 */
	@Override
	public int getItemViewType(int position) {
		BaseEntityWithPos entity = getItem(position);

		if (entity.isTask()) {
			return TYPE.TASK;
		} else if (entity.isGrouper()) {
			return TYPE.GROUPER;
		} else if (entity.isProject()) {
			return TYPE.PROJECT;
		} else if (entity.isGoal()) {
			return TYPE.GOAL;
		} else if (entity.isTaskContext()) {
			return TYPE.TASK_CONTEXT;
		} else if (entity.isTagFilter()) {
			return TYPE.TAG_FILTER;
		}
		throw new RuntimeException("type error");
	}

	@Override
	public int getViewTypeCount() {
		return 6;
	}

	@Override
	public int getCount() {
		return CollectionUtils.isEmpty(mDatasForView) ? 0 : mDatasForView
				.size();
	}

	@Override
	public BaseEntityWithPos getItem(int position) {
		return mDatasForView.get(position);
	}

	@Override
	public long getItemId(int position) {
		// hasStableIds is not overridden, so the list view does not rely on these ids.
		return 0;
	}

	/**
	 * Scans upward from the row above position and returns the index of the nearest grouper, or -1
	 * when none precedes it, as in a flat list or at position 0.
	 */
	public int getGrouperPosition(int position) {
		for (int i = position - 1; i >= 0; i--) {
			BaseEntityWithPos baseEntity = getItem(i);
			if (baseEntity.isGrouper()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same upward scan as getGrouperPosition, but returns the grouper itself, or null when none
	 * precedes the row.
	 */
	public GrouperForListView getGrouper(int position) {
		for (int i = position - 1; i >= 0; i--) {
			BaseEntityWithPos baseEntity = getItem(i);
			if (baseEntity.isGrouper()) {
				return (GrouperForListView) baseEntity;
			}
		}
		return null;
	}

	/**
	 * A row can be dragged only if it is in range and is neither a grouper nor a tag filter, and
	 * then only if the subclass reports the whole box draggable or the row sits under a draggable
	 * grouper.
	 */
	public boolean isUndraggable(int position) {
		// out of range
		if (position < 0 || position > getCount() - 1) {
			return true;
		}

		BaseEntityWithPos baseEntity = getItem(position);

		// it is group or tag fiter
		if (baseEntity.isGrouper() || baseEntity.isTagFilter()) {
			return true;
		}

		// current active box
		if (isCurrentBoxDraggable()) {
			return false;
		}

		if (isInDraggableGrouper(position)) {
			return false;
		}

		return true;
	}

	/**
	 * In a box that is not draggable, rows under the groups titled R.string.next or
	 * R.string.groupby_doit_now can still be reordered, but only when that group holds more than
	 * one item. The match is on the display name, so it follows the localized strings.
	 */
	private boolean isInDraggableGrouper(int position) {
		GrouperForListView grouper = getGrouper(position);
		if (grouper == null) {
			return false;
		}

		return (ViewUtils.getText(R.string.next).equals(grouper.getName()) || ViewUtils
				.getText(R.string.groupby_doit_now).equals(grouper.getName()))
				&& grouper.getTotalCount() > 1;
	}

	public boolean isDragable(int position) {
		return !isUndraggable(position);
	}

	/**
	 * Default is false. A subclass that returns true makes every entity row draggable.
	 */
	protected boolean isCurrentBoxDraggable() {
		return false;
	}

	/**
	 * Recycles by treating convertView itself as the ViewHolder; every holder built here is the
	 * View returned for the row. Click listeners are attached only when a holder is created, and
	 * they read the entity from the clicked view's tag. Per-row data goes in through
	 * setViewContent on every bind.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final int viewType = getItemViewType(position);
		ViewHolder holder = null;

		if (convertView == null) {
			if (viewType == TYPE.TASK) {
				holder = new TaskViewHolder(mActivity);
				((TaskViewHolder) holder)
						.setOnDoitnowClickListener(onDoitnowClickListener());
				((TaskViewHolder) holder)
						.setOnNotnowClickListener(onNotnowClickListener());
			} else if (TYPE.GROUPER == viewType) {
				holder = new GrouperViewHolder(mActivity);
			} else if (TYPE.PROJECT == viewType) {
				holder = new ProjectViewHolder(mActivity);
			} else if (TYPE.GOAL == viewType) {
				holder = new GoalViewHolder(mActivity);
			} else if (TYPE.TASK_CONTEXT == viewType) {
				holder = new TaskContextViewHolder(mActivity);
			} else if (TYPE.TAG_FILTER == viewType) {
				holder = new TagFilterViewHolder(mActivity);
				((TagFilterViewHolder) holder)
						.setOnDeleteClickListener(onDeleteTagFilterClick());
			}

			// Every holder kind gets the complete and uncomplete listeners.
			holder.setOnCompleteClickListener(onCompleteClickListener());
			holder.setOnUncompleteClickListener(onUncompleteClickListener());
		} else {
			holder = (ViewHolder) convertView;
		}

		BaseEntityWithPos baseEntity = getItem(position);
		// Background and checked state depend on the neighbouring rows and on the selection, so
		// they are recomputed on every bind, including for recycled views.
		setViewHolderBackground(holder, position, baseEntity);
		setItemSelected(holder, position, baseEntity);

		if (holder instanceof GrouperViewHolder) {
			((GrouperViewHolder) holder).setShowOne(mShowOne);
		}

		// The isNotShow flags hide labels and icons that would repeat the enclosing group's title.
		// getSelectedCount() > 0 passes whether any selection exists.
		holder.setViewContent(baseEntity,
				isNotShowContextAttr(position, baseEntity),
				isNotShowProjectAttr(position, baseEntity),
				isNotShowGoalAttr(position, baseEntity),
				getSelectedCount() > 0,
				isNotShowProjectIcon(position, baseEntity),
				isNotShowGoalIcon(position, baseEntity));

		return holder;
	}

	/**
	 * Hides the context label on a task or project whose context name equals the enclosing
	 * grouper's name, since the header already shows it. Other entity kinds never show the label;
	 * a row with no grouper above always shows it.
	 */
	protected boolean isNotShowContextAttr(int position,
			BaseEntityWithPos baseEntity) {
		if (!baseEntity.isTask() && !baseEntity.isProject()) {
			return true;
		}

		BaseEntityWithPos grouper = getGrouper(position);
		if (grouper == null) {
			return false;
		}

		String contextName = baseEntity.isTask() ? ((Task) baseEntity)
				.getContextName() : ((Project) baseEntity).getContextName();
		if (grouper.getName().equals(contextName)) {
			return true;
		}

		return false;
	}

	/**
	 * Same rule as the context label, applied to a task's project name. Only tasks can show it.
	 */
	protected boolean isNotShowProjectAttr(int position,
			BaseEntityWithPos baseEntity) {
		if (!baseEntity.isTask()) {
			return true;
		}

		BaseEntityWithPos grouper = getGrouper(position);
		if (grouper == null) {
			return false;
		}

		String projectName = ((Task) baseEntity).getProjectName();
		if (grouper.getName().equals(projectName)) {
			return true;
		}

		return false;
	}

	/**
	 * Always hides the goal label. It is protected, so a subclass can change this.
	 */
	protected boolean isNotShowGoalAttr(int position,
			BaseEntityWithPos baseEntity) {
		return true;
	}

	/**
	 * A project row hides its icon only inside groups named project, active projects or inactive
	 * projects. Elsewhere, or with no grouper above, the icon shows. Non-project rows never show
	 * it.
	 */
	protected boolean isNotShowProjectIcon(int position,
			BaseEntityWithPos baseEntity) {
		if (!baseEntity.isProject()) {
			return true;
		}

		GrouperForListView grouper = (GrouperForListView) getGrouper(position);
		if (grouper == null) {
			return false;
		}

		String grouperName = grouper.getName();
		if (!ViewUtils.getText(R.string.project).equals(grouperName)
				&& !ViewUtils.getText(R.string.groupby_inactive_projects)
						.equals(grouperName)
				&& !ViewUtils.getText(R.string.groupby_active_projects).equals(
						grouperName)) {
			return false;
		}

		return true;
	}

	/**
	 * A goal row hides its icon only inside the group named goal. Elsewhere, or with no grouper
	 * above, the icon shows. Other rows never show it.
	 */
	protected boolean isNotShowGoalIcon(int position,
			BaseEntityWithPos baseEntity) {
		if (!baseEntity.isGoal()) {
			return true;
		}

		GrouperForListView grouper = (GrouperForListView) getGrouper(position);
		if (grouper == null) {
			return false;
		}

		String grouperName = grouper.getName();
		if (!ViewUtils.getText(R.string.goal).equals(grouperName)) {
			return false;
		}

		return true;
	}

	/**
	 * Marks a task as "now". A task not scheduled for today first gets the plan attribute and a
	 * start of today: start of day for an all-day task, otherwise the current time passed through
	 * addCurrentDateHour with 1. The previous start then goes to updateAfterStartAtChange, and the
	 * task is saved with a log entry before the host reloads.
	 */
	private TaskViewHolder.OnDoitnowClickListener onDoitnowClickListener() {
		return new TaskViewHolder.OnDoitnowClickListener() {
			@Override
			public void doitNow(View view) {
				Task task = (Task) view.getTag();

				// a task that is not for today is moved to today first
				if (!task.isToday()) {
					// Captured before setStartAt so updateAfterStartAtChange receives the previous
					// start.
					Calendar oldDays = task.getStartAt();
					task.setAttribute(Attribute.plan);

					Calendar defaultStartAt = null;
					if (task.isAllDay()) {
						defaultStartAt = DateUtils.startOfToday();
					} else {
						defaultStartAt = Calendar.getInstance();
						DateUtils.addCurrentDateHour(defaultStartAt, 1, true);
					}
					task.setStartAt(defaultStartAt);
					task.updateAfterStartAtChange(oldDays);
				}
				task.setNow(true);

				DoitApp.persist().taskDao.updateAndSaveLog(task);
				reloadData();
			}
		};
	}

	/**
	 * Clears the now flag, saves the task with a log entry and reloads.
	 */
	private TaskViewHolder.OnNotnowClickListener onNotnowClickListener() {
		return new TaskViewHolder.OnNotnowClickListener() {
			@Override
			public void notNow(View view) {
				Task task = (Task) view.getTag();

				task.setNow(false);
				DoitApp.persist().taskDao.updateAndSaveLog(task);
				reloadData();
			}
		};
	}

	/**
	 * Reverses completion through the DAO for the entity's type. Goals require pro: a non-pro user
	 * gets the pro dialog and no reload. Other kinds change nothing but still trigger a reload.
	 */
	private ViewHolder.OnUncompleteClickListener onUncompleteClickListener() {
		return new ViewHolder.OnUncompleteClickListener() {
			@Override
			public void uncomplete(View view) {
				BaseEntityWithPos entity = (BaseEntityWithPos) view.getTag();

				if (entity != null) {
					if (entity.isTask()) {
						Task task = (Task) entity;
						DoitApp.persist().taskDao.uncomplete(task);
					} else if (entity.isProject()) {
						Project project = (Project) entity;
						DoitApp.persist().projectDao.uncomplete(project);
					} else if (entity.isGoal()) {
						if (UserUtils.isNotPro()) {
							AlertDialogUtils.showJustForProDialog(mActivity);
							return;
						}

						Goal goal = (Goal) entity;
						DoitApp.persist().goalDao.uncomplete(goal);
					}
					reloadData();
				}
			}
		};
	}

	/**
	 * Completion runs through controllers that call back when done. For a task, reloadData runs
	 * right after the call and again from the controller's onFinish. Projects and goals return
	 * early, so they reload only from onFinish.
	 */
	private ViewHolder.OnCompleteClickListener onCompleteClickListener() {
		return new ViewHolder.OnCompleteClickListener() {
			@Override
			public void complete(View view) {
				BaseEntityWithPos entity = (BaseEntityWithPos) view.getTag();

				if (entity != null) {
					if (entity.isTask()) {
						Task task = (Task) entity;
						completeTask(task);
					} else if (entity.isProject()) {
						Project project = (Project) entity;
						completeProject(project);
						return;
					} else if (entity.isGoal()) {
						Goal goal = (Goal) entity;
						completeGoal(goal);
						return;
					}
					reloadData();
				}
			}
		};
	}

	/**
	 * Delegates to CompleteTask with the activity; the list reloads from its finish callback.
	 * completeProject and completeGoal follow the same pattern.
	 */
	private void completeTask(Task task) {
		CompleteTask controller = new CompleteTask();
		controller.complete(mActivity, task,
				new CompleteTask.CompleteTaskFinishListener() {
					@Override
					public void onFinish() {
						reloadData();
					}
				});
	}

	private void completeProject(Project project) {
		CompleteProject controller = new CompleteProject();
		controller.complete(mActivity, project,
				new CompleteProject.CompleteProjectFinishListener() {
					@Override
					public void onFinish() {
						reloadData();
					}
				});
	}

	private void completeGoal(Goal goal) {
		CompleteGoal controller = new CompleteGoal();
		controller.complete(mActivity, goal,
				new CompleteGoal.CompleteGoalFinishListener() {
					@Override
					public void onFinish() {
						reloadData();
					}
				});
	}

	/**
	 * Chooses a row background from its neighbours. The only child of a group whose total count is
	 * 1 gets the single style; a row right after a grouper or at the top gets the first style; a
	 * row before a grouper or at the bottom gets the last style; other rows get the middle style.
	 * Example: rows G, a, b, c give a first, b middle and c last. Groupers and tag filters are
	 * left unchanged.
	 */
	private void setViewHolderBackground(ViewHolder holder, int position,
			BaseEntityWithPos baseEntity) {
		if (baseEntity == null) {
			return;
		}

		if (!baseEntity.isGrouper() && !baseEntity.isTagFilter()) {
			BaseEntityWithPos lastEntity = null;
			BaseEntityWithPos nextEntity = null;

			if (position > 0) {
				lastEntity = getItem(position - 1);
			}

			if (position < getCount() - 1) {
				nextEntity = getItem(position + 1);
			}

			// Checked first, so a lone child gets the single style even though it is also both
			// first and last.
			if (lastEntity != null && lastEntity.isGrouper()
					&& ((GrouperForListView) lastEntity).getTotalCount() == 1) {
				holder.setItemBackgroud(R.drawable.listview_task_single_in_group_bg);
			} else if (lastEntity == null || lastEntity.isGrouper()) {
				holder.setItemBackgroud(R.drawable.listview_task_first_in_group_bg);
			} else if (nextEntity == null || nextEntity.isGrouper()) {
				holder.setItemBackgroud(R.drawable.listview_task_last_in_group_bg);
			} else {
				holder.setItemBackgroud(R.drawable.listview_task_bg);
			}
		}
	}

	/**
	 * Sets the list view's checked state for this position from the selection by uuid. With no
	 * selection, every bound row is unchecked.
	 */
	private void setItemSelected(ViewHolder holder, int position,
			BaseEntityWithPos baseEntity) {
		if (CollectionUtils.isEmpty(mSelectedItems)) {
			mListView.setItemChecked(position, false);
			return;
		}

		String uniqId = baseEntity.getUniqUuid();

		boolean isChecked = false;
		for (BaseEntityWithPos item : mSelectedItems) {
			if (StringUtils.isNotEmpty(item.getUniqUuid())
					&& item.getUniqUuid().equals(uniqId)) {
				isChecked = true;
				break;
			}
		}
		mListView.setItemChecked(position, isChecked);
	}

	/**
	 * Wires taps and long presses and installs the internal selection listener that drives the
	 * action mode. A later setOnItemSelectedListener call would replace that listener.
	 */
	private void initListener() {
		mListView.setOnItemClickListener(new OnListViewItemClickListener());
		mListView.setOnItemLongClickListener(new OnListViewItemLongClick());

		setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemUnselected() {
				if (mActionMode != null) {
					mActionModeCallback.onRefreshContextualActionMode(
							mActionMode, mActionMode.getMenu());
				}
			}

			@Override
			public void onItemSelected(View view, int position) {
				isAcionModeDone = false;
				if (mActionMode == null) {
					mActionMode = mActivity
							.startActionMode(mActionModeCallback);
				} else {
					mActionModeCallback.onRefreshContextualActionMode(
							mActionMode, mActionMode.getMenu());
				}
			}
		});
	}

	protected class OnListViewItemClickListener implements
			AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onListItemClick(view, position);
		}
	}

	/**
	 * Tapping a grouper toggles its fold, rebuilds the rows and reports the new fold state under
	 * the grouper's key. Tag filter rows ignore taps. For other rows, a tap toggles selection
	 * while anything is selected and otherwise opens the item.
	 */
	protected void onListItemClick(View view, int position) {
		BaseEntityWithPos baseEntity = getItem(position);
		if (baseEntity.isGrouper()) {
			GrouperForListView grouper = (GrouperForListView)baseEntity;
			grouper.setFold(! grouper.isFold());
			setDatasForViewAndRefreshView();			
			
			if(mOnUpdateGroupByStatusListener != null) {
				mOnUpdateGroupByStatusListener.updateGroupbyStatus(grouper.getKey(), grouper.isFold());
			}
			refreshView();
			return;
		} else if (baseEntity.isTagFilter()) {
			return;
		}
		
		if (CollectionUtils.isNotEmpty(mSelectedItems)) {
			doListViewItemSelected(view, position);
		} else {
			doListViewItemClick(baseEntity);
		}
	}

	/**
	 * Groupers and tag filters can never join the selection.
	 */
	protected boolean isUnselectedable(int position) {
		int itemViewType = getItemViewType(position);
		if (itemViewType == TYPE.GROUPER || itemViewType == TYPE.TAG_FILTER) {
			return true;
		}

		return false;
	}

	/**
	 * Returning true consumes the long press, so no tap event follows it.
	 */
	private class OnListViewItemLongClick implements
			AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			doListViewItemSelected(view, position);
			return true;
		}
	}

	/**
	 * Toggles the row. When the unselect path reports that it removed the row, the method stops
	 * there. Otherwise groupers and tag filters are refused, and any other row is appended and
	 * reported so the action mode starts or refreshes.
	 */
	public void doListViewItemSelected(View view, int position) {
		BaseEntityWithPos item = getItem(position);
		if (doListViewItemUnselected(item)) {
			return;
		}

		// grouper tagfilter can not be select or unselect
		if (isUnselectedable(position)) {
			return;
		}

		mSelectedItems.add(item);
		refreshView();

		if (mOnItemSelectedListener != null) {
			mOnItemSelectedListener.onItemSelected(view, position);
		}
	}

	/**
	 * Opens the detail screen for the entity's type, passing the entity as an extra under a
	 * type-specific key. Other kinds open nothing.
	 */
	protected void doListViewItemClick(BaseEntityWithPos baseEntity) {
		if (baseEntity.isTask()) {
			Intent intent = new Intent(mActivity, TaskDetailActivity.class);
			intent.putExtra("task", (Task) baseEntity);
			mActivity.startActivity(intent);
		} else if (baseEntity.isProject()) {
			Intent intent = new Intent(mActivity,
					ProjectViewPagerActivity.class);
			intent.putExtra("project", baseEntity);
			mActivity.startActivity(intent);
		} else if (baseEntity.isGoal()) {
			Intent intent = new Intent(mActivity, GoalViewPagerActivity.class);
			intent.putExtra("goal", baseEntity);
			mActivity.startActivity(intent);
		} else if (baseEntity.isTaskContext()) {
			Intent intent = new Intent(mActivity,
					TaskContextViewPagerActivity.class);
			intent.putExtra("taskContext", baseEntity);
			mActivity.startActivity(intent);
		}

		refreshView();
	}

	private TagFilterViewHolder.OnDeleteClickListener onDeleteTagFilterClick() {
		return new TagFilterViewHolder.OnDeleteClickListener() {
			@Override
			public void deleteTagFitler() {
				if (mOnDeleteTagFilterListener != null) {
					mOnDeleteTagFilterListener.deleteTagFilter();
				}
			}
		};
	}

	/**
	 * Removes the selected item whose non-empty uuid matches and notifies the listener. Returns
	 * true only when an item was removed and a listener was notified.
	 */
	private boolean doListViewItemUnselected(BaseEntityWithPos baseEntity) {
		if (CollectionUtils.isNotEmpty(mSelectedItems)) {
			boolean isAlreadyExisted = false;
			int index = 0;

			String uniqId = baseEntity.getUniqUuid();

			// index counts the items passed before the match, so remove(index) drops exactly the
			// first matching entry.
			for (BaseEntityWithPos item : mSelectedItems) {
				if (StringUtils.isNotEmpty(item.getUniqUuid())
						&& item.getUniqUuid().equals(uniqId)) {
					isAlreadyExisted = true;
					break;
				}

				index++;
			}

			if (isAlreadyExisted) {
				mSelectedItems.remove(index);
				refreshView();

				if (mOnItemSelectedListener != null) {
					mOnItemSelectedListener.onItemUnselected();
					return true;
				}
			}

			return false;
		}

		return false;
	}

	/**
	 * Called when the action mode ends normally. Clearing here unchecks every row on the next
	 * bind.
	 */
	public void onItemSelectedDone() {
		mSelectedItems.clear();
		refreshView();
	}

	/**
	 * Builds the subtitle from the entity count, not the visible row count: null when there are no
	 * entities, the one-item string for 1, and otherwise the n-items string. Example: 3 entities
	 * give n_items formatted with 3.
	 */
	protected String getSubTitleText() {
		if (CollectionUtils.isEmpty(mDataSources)) {
			return null;
		}

		int size = mDataSources.size();
		if (size > 1) {
			return ViewUtils.format(ViewUtils.getText(R.string.n_items), size);
		} else {
			return ViewUtils
					.format(ViewUtils.getText(R.string.one_item), size);
		}
	}

	private void refreshView() {
		this.notifyDataSetChanged();
	}

	/**
	 * Does nothing when no reload listener is set.
	 */
	private void reloadData() {
		if (mOnReloadDataLisetner != null) {
			mOnReloadDataLisetner.reloadData();
		}
	}

	/**
	 * Sets the context name on selected tasks and projects and saves each with a log entry. Other
	 * kinds are skipped, and the list reloads once at the end.
	 */
	public void setSelectedItemsTaskContext(String taskContext) {
		if (CollectionUtils.isEmpty(mSelectedItems)) {
			return;
		}

		for (BaseEntityWithPos baseEntityWithPos : mSelectedItems) {
			if (baseEntityWithPos.isTask()) {
				Task task = (Task) baseEntityWithPos;
				task.setContext(taskContext);
				DoitApp.persist().taskDao.updateAndSaveLog(task);
			} else if (baseEntityWithPos.isProject()) {
				Project project = (Project) baseEntityWithPos;
				project.setContext(taskContext);
				DoitApp.persist().projectDao.updateAndSaveLog(project);
			}
		}
		reloadData();
	}

	/**
	 * Trashes each selected task, project and goal through its controller and deletes each
	 * selected context. Then it clears the selection, reloads and ends the action mode. A non-pro
	 * user with a goal in the selection is stopped before anything changes.
	 */
	public void trashItems() {
		if (CollectionUtils.isEmpty(mSelectedItems)) {
			return;
		}

		if (isNotProSelectedItemsContainGoal()) {
			AlertDialogUtils.showJustForProDialog(mActivity);
			return;
		}

		for (BaseEntityWithPos baseEntityWithPos : mSelectedItems) {
			if (baseEntityWithPos.isTask()) {
				Task task = (Task) baseEntityWithPos;
				trashTask(task);
			} else if (baseEntityWithPos.isProject()) {
				Project project = (Project) baseEntityWithPos;
				trashProject(project);
			} else if (baseEntityWithPos.isGoal()) {
				Goal goal = (Goal) baseEntityWithPos;
				trashGoal(goal);
			} else if (baseEntityWithPos.isTaskContext()) {
				TaskContext taskContext = (TaskContext) baseEntityWithPos;
				deleteTaskContext(taskContext);
			}
		}

		// Cleared before finishActionMode, so onDestroyActionMode finds nothing left to clear and
		// refreshPullEnabled turns pull-to-refresh back on.
		mSelectedItems.clear();
		reloadData();
		finishActionMode();
	}

	/**
	 * Restores trashed items and skips those not in the trash. A project or goal is also skipped
	 * when ToastUtils reports an existing one matching its uuid and name. Then the selection is
	 * cleared, the list reloads and the mode ends.
	 */
	private void putbackItems() {
		if (CollectionUtils.isEmpty(mSelectedItems)) {
			return;
		}

		if (isNotProSelectedItemsContainGoal()) {
			AlertDialogUtils.showJustForProDialog(mActivity);
			return;
		}

		for (BaseEntityWithPos baseEntityWithPos : mSelectedItems) {
			if (baseEntityWithPos.isNotTrashed()) {
				continue;
			}

			if (baseEntityWithPos.isTask()) {
				DoitApp.persist().taskDao.untrash((Task) baseEntityWithPos);
			} else if (baseEntityWithPos.isProject()) {
				Project project = (Project) baseEntityWithPos;
				if (ToastUtils.ProjectExist(mActivity, project.getUuid(),
						project.getName())) {
					continue;
				}
				DoitApp.persist().projectDao.untrash(project);
			} else if (baseEntityWithPos.isGoal()) {
				Goal goal = (Goal) baseEntityWithPos;
				if (ToastUtils.GoalExist(goal.getUuid(), goal.getName())) {
					continue;
				}
				DoitApp.persist().goalDao.untrash(goal);
			}
		}

		mSelectedItems.clear();
		reloadData();
		finishActionMode();
	}

	/**
	 * True when the user is not pro and at least one goal is selected; trash and put-back then
	 * refuse the whole batch.
	 */
	private boolean isNotProSelectedItemsContainGoal() {
		if (UserUtils.isNotPro()) {
			for (BaseEntityWithPos baseEntityWithPos : mSelectedItems) {
				if (baseEntityWithPos.isGoal()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Priority applies only to tasks; other selected kinds are skipped.
	 */
	public void setSelectedItemsPriority(int priority) {
		if (CollectionUtils.isEmpty(mSelectedItems)) {
			return;
		}

		for (BaseEntityWithPos baseEntityWithPos : mSelectedItems) {
			if (baseEntityWithPos.isTask()) {
				Task task = (Task) baseEntityWithPos;
				task.setPriority(priority);
				DoitApp.persist().taskDao.updateAndSaveLog(task);
			}
		}
		reloadData();
	}

	/**
	 * Only tasks take a project here; other selected kinds are skipped.
	 */
	public void setSelectedItemsProject(String projectName) {
		if (CollectionUtils.isEmpty(mSelectedItems)) {
			return;
		}

		for (BaseEntityWithPos baseEntityWithPos : mSelectedItems) {
			if (baseEntityWithPos.isTask()) {
				Task task = (Task) baseEntityWithPos;
				task.setProject(projectName);
				DoitApp.persist().taskDao.updateAndSaveLog(task);
			}
		}
		reloadData();
	}

	/**
	 * Assigns the goal to selected tasks and projects. An inbox task is moved to the next
	 * attribute before the goal is set.
	 */
	public void setSelectedItemsGoal(String goalUuid) {
		if (CollectionUtils.isEmpty(mSelectedItems)) {
			return;
		}

		for (BaseEntityWithPos baseEntityWithPos : mSelectedItems) {
			if (baseEntityWithPos.isTask()) {
				Task task = (Task) baseEntityWithPos;
				if (task.isInbox()) {
					task.setAttribute(Attribute.next);
				}
				task.setGoal(goalUuid);

				DoitApp.persist().taskDao.updateAndSaveLog(task);
			} else if (baseEntityWithPos.isProject()) {
				Project project = (Project) baseEntityWithPos;
				project.setGoal(goalUuid);
				DoitApp.persist().projectDao.updateAndSaveLog(project);
			}
		}
		reloadData();
	}

	/**
	 * Moves the selection to an attribute and start, untrashing trashed items first. With one
	 * item, or with no date, the given start is used as is. With several items and a date, timed
	 * tasks that already had a start keep their own hour and minute on the new day. Example: two
	 * tasks at 09:30 and 14:00 moved to a new day keep 09:30 and 14:00. Inbox tasks lose their
	 * project and goal.
	 */
	public void setSelectedItemsAttribute(Attribute attribute, Calendar startAt) {
		if (CollectionUtils.isEmpty(mSelectedItems)) {
			return;
		}

		boolean isSetTaskTime = true;
		if (startAt != null && mSelectedItems.size() > 1) {
			isSetTaskTime = false;
		}

		for (BaseEntityWithPos baseEntityWithPos : mSelectedItems) {
			if (baseEntityWithPos.isTask()) {
				Task task = (Task) baseEntityWithPos;

				if (task.isTrashed()) {
					DoitApp.persist().taskDao.untrash(task);
				}

				// Captured before the attribute and start change so updateAfterStartAtChange
				// receives the previous start.
				Calendar oldDays = task.getStartAt();
				task.setAttribute(attribute);
				Calendar newStartAt = DateUtils.copyDate(startAt);
				if (newStartAt != null) {
					if (!task.isAllDay() && oldDays != null && !isSetTaskTime) {
						newStartAt.set(Calendar.HOUR_OF_DAY,
								oldDays.get(Calendar.HOUR_OF_DAY));
						newStartAt.set(Calendar.MINUTE,
								oldDays.get(Calendar.MINUTE));
					}
				}

				task.setStartAt(newStartAt);
				if (task.isInbox()) {
					task.setProject(null);
					task.setGoal(null);
				}

				task.updateAfterStartAtChange(oldDays);
				DoitApp.persist().taskDao.updateAndSaveLog(task);
			} else if (baseEntityWithPos.isProject()) {
				Project project = (Project) baseEntityWithPos;

				if (project.isTrashed()) {
					DoitApp.persist().projectDao.untrash(project);
				}

				// A project takes the given start through ProjectUtils; the per-task time keeping
				// above does not apply.
				ProjectUtils.updateProjectStartAt(project, attribute, startAt);
				DoitApp.persist().projectDao.updateAndSaveLog(project);
			}
		}
		reloadData();
	}

	/**
	 * Trashes the goal through its controller, which calls back to reload.
	 */
	private void trashGoal(Goal goal) {
		TrashGoal controller = new TrashGoal();
		controller.trash(mActivity, goal,
				new TrashGoal.TrashGoalFinishListener() {
					@Override
					public void onFinish() {
						reloadData();
					}
				});
	}

	/**
	 * This callback does nothing; for tasks the reload comes from trashItems itself.
	 */
	private void trashTask(Task task) {
		TrashTask controller = new TrashTask();
		controller.trash(mActivity, task,
				new TrashTask.TrashTaskFinishListener() {
					@Override
					public void onFinish() {
					}
				});
	}

	private void trashProject(Project project) {
		TrashProject controller = new TrashProject();
		controller.trash(mActivity, project,
				new TrashProject.TrashProjectFinishListener() {
					@Override
					public void onFinish() {
						reloadData();
					}
				});
	}

	private void deleteTaskContext(TaskContext tasksContext) {
		DeleteTaskContext controller = new DeleteTaskContext();
		controller.delete(mActivity, tasksContext,
				new DeleteTaskContext.DeleteTaskContextFinishListener() {
					@Override
					public void onFinish() {
						reloadData();
					}
				});
	}

	/**
	 * Called by DragSortListView after a drag ends. Dropping a row in place changes nothing.
	 */
	@Override
	public void drop(int from, int to) {
		if (from != to) {
			refreshPositionOfItem(from, to);
			refreshView();
		}
	}

	/**
	 * Moves the row in mDatasForView, then gives it a pos between the entity rows now above and
	 * below it. With only one neighbour, it steps GAP times a random 0.2 to 0.8 past that
	 * neighbour. With both, it lands a random 20 to 80 percent of the way between them. Example:
	 * neighbours at 1000 and 2000 with delta 0.5 give 1500.
	 */
	private void refreshPositionOfItem(int from, int to) {
		BaseEntityWithPos fromItem = getItem(from);

		mDatasForView.remove(from);
		mDatasForView.add(to, fromItem);
		
		BaseEntityWithPos preItem = null;
		if (to > 0) {
			preItem = getItem(to - 1);
			// A grouper or tag filter above means the row is now first in its group.
			if (preItem.isGrouper() || preItem.isTagFilter()) {
				preItem = null;
			}
		}

		BaseEntityWithPos nextItem = null;
		if (to < getCount() - 1) {
			nextItem = getItem(to + 1);
			// A grouper below means the row is now last in its group.
			if (nextItem.isGrouper()) {
				nextItem = null;
			}
		}

		// With no entity row on either side there is nothing to order against, so pos is neither
		// changed nor saved.
		if (preItem == null && nextItem == null) {
			Logger.d("cannot drag");
			return;
		}

		// Starts from the old pos; each branch below replaces it.
		long pos = fromItem.getPos();
		if (preItem == null) {
			pos = nextItem.getPos() - (long) (Constants.GAP * getDelta());
		} else if (nextItem == null) {
			pos = preItem.getPos() + (long) (Constants.GAP * getDelta());
		} else {
			// Gaps under 100 on either side would leave too little room for later drops, and
			// values near the long limits could overflow the next step. In either case every
			// visible row is renumbered instead of saving this one.
			pos = (long) ((nextItem.getPos() - preItem.getPos()) * getDelta())
					+ preItem.getPos();
			// too close to a neighbour or near the long range: renumber the whole list
			if (Math.abs(pos - preItem.getPos()) < 100L
					|| Math.abs(nextItem.getPos() - pos) < 100L
					|| (pos < -9223372036854775806L)
					|| pos > 9223372036854775806L) {
				new ResetListPosition(mDatasForView)
						.execute(new Void[0]);
				return;
			}
		}

		// Saved through the DAO for its kind with a log entry. The view already shows the new
		// order, so no reload is requested.
		fromItem.setPos(pos);
		if (fromItem.isTask()) {
			DoitApp.persist().taskDao.updateAndSaveLog((Task) fromItem);
		} else if (fromItem.isProject()) {
			DoitApp.persist().projectDao.updateAndSaveLog((Project) fromItem);
		} else if (fromItem.isGoal()) {
			DoitApp.persist().goalDao.updateAndSaveLog((Goal) fromItem);
		} else if (fromItem.isTaskContext()) {
			DoitApp.persist().taskContextDao
					.updateAndSaveLog((TaskContext) fromItem);
		}
	}

	/**
	 * Random fraction in [0.2, 0.8): Math.random gives [0, 1), times 60 plus 20 gives [20, 80),
	 * and dividing by 100 scales that down.
	 */
	private double getDelta() {
		double delta = (Math.random() * 60.0 + 20.0);
		delta = delta / (double) 100;
		return delta;
	}

	/**
	 * Renumbers every row in the list in order, starting from 0 and adding GAP times a fresh
	 * random fraction per row. Groupers and tag filters get a pos in memory, but only tasks,
	 * projects, goals and contexts are saved, through updatePos. A progress dialog is shown for
	 * the duration.
	 */
	private class ResetListPosition extends DoitAsyncTask<Void, Void, Void> {

		private ArrayList<BaseEntityWithPos> dataList;

		/**
		 * Holds mDatasForView itself rather than a copy, so the order at the time the task runs is
		 * what gets numbered.
		 */
		public ResetListPosition(ArrayList<BaseEntityWithPos> dataList) {
			this.dataList = dataList;
		}

		@Override
		protected void onPreExecute() {
			DProgressDialog.show(mActivity);
		}

		@Override
		protected Void doInBackground(Void... params) {
			long pos = 0;
			for (BaseEntityWithPos baseEntityWithPos : dataList) {
				pos += (long) (Constants.GAP * getDelta());
				baseEntityWithPos.setPos(pos);
				if (baseEntityWithPos.isTask()) {
					DoitApp.persist().taskDao
							.updatePos((Task) baseEntityWithPos);
				} else if (baseEntityWithPos.isProject()) {
					DoitApp.persist().projectDao
							.updatePos((Project) baseEntityWithPos);
				} else if (baseEntityWithPos.isGoal()) {
					DoitApp.persist().goalDao
							.updatePos((Goal) baseEntityWithPos);
				} else if (baseEntityWithPos.isTaskContext()) {
					DoitApp.persist().taskContextDao
							.updatePos((TaskContext) baseEntityWithPos);
				}
			}
			// After the positions change, reminders and the widget are refreshed and the host is
			// asked to reload, all from the background thread.
			BroadcastUtils.updateAndSendReminder();
			DoitApp.refreshWidget();
			reloadData();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			DProgressDialog.closeDialog(mActivity);
			super.onPostExecute(result);
		}
	}
	
	// convertToProject
	private void convertTaskToProject() {
		// Uses only the first selected item, cast to Task; the menu offers this action only when
		// BoxUtils allows it. When the dialog reports done, the mode ends and the list reloads.
		if (isActivityFinish()) {
			return;
		}

		Task task = (Task) getSelectedItems().get(0);
		AlertDialogUtils.showConvertToProjectDialog(mActivity, task,
				new ConvertToProjectDoneListener() {
					@Override
					public void done() {
						finishActionMode();
						reloadData();
					}
				});
	}

	/**
	 * Preselects the current project only when exactly one item is selected; otherwise the dialog
	 * opens with null. The chosen name is applied to every selected task.
	 */
	private void showSelectProjectDialog() {
		if (isActivityFinish()) {
			return;
		}

		SelectProjectDialog dialog = new SelectProjectDialog(mActivity);
		dialog.setOnProjectFinishListner(new SelectProjectDialog.OnProjectFinishListner() {
			@Override
			public void finish(String projectName) {
				setSelectedItemsProject(projectName);
			}
		});
		dialog.showDialog(getSelectedCount() == 1 ? getSelectedItems().get(0)
				.getBaseProject() : null);
	}

	/**
	 * Preselects the current context only for a single selection. The chosen name goes to every
	 * selected task and project.
	 */
	private void showSelectTaskContextDialog() {
		if (isActivityFinish()) {
			return;
		}

		SelectTaskContextDialog dialog = new SelectTaskContextDialog(mActivity);
		dialog.setOnTaskContextFinishListner(new SelectTaskContextDialog.OnTaskContextFinishListner() {
			@Override
			public void finish(String taskContext) {
				setSelectedItemsTaskContext(taskContext);
			}
		});
		dialog.showDialog(getSelectedCount() == 1 ? getSelectedItems().get(0)
				.getBaseContext() : null);
	}
	
	/**
	 * Non-pro users get the pro dialog instead. The current goal is preselected only for a single
	 * selection.
	 */
	private void showSelectGoalDialog() {
		if (isActivityFinish()) {
			return;
		}

		if (UserUtils.isNotPro()) {
			AlertDialogUtils.showJustForProDialog(mActivity);
			return;
		}

		SelectGoalDialog dialogTwo = new SelectGoalDialog(mActivity);
		dialogTwo.setOnGoalFinishListner(new SelectGoalDialog.OnGoalFinishListner() {
			@Override
			public void finish(String goalUuid) {
				setSelectedItemsGoal(goalUuid);
			}
		});
		dialogTwo.showDialog(getSelectedCount() == 1 ? getSelectedItems()
				.get(0).getGoal() : null);
	}

	/**
	 * Starts from -1 so that with several items selected the dialog opens without a current
	 * priority.
	 */
	private void showSelectPriorityDialog() {
		if (isActivityFinish()) {
			return;
		}

		SelectPriorityDialog dialog = new SelectPriorityDialog(mActivity);
		dialog.setOnPriorityFinishListner(new SelectPriorityDialog.OnPriorityFinishListner() {
			@Override
			public void finish(int priority) {
				setSelectedItemsPriority(priority);
			}
		});
		int priority = -1;
		if (getSelectedCount() == 1) {
			priority = getSelectedItems().get(0).getBasePriority();
		}
		dialog.showDialog(priority);
	}

	/**
	 * The move dialog receives this adapter rather than the selection itself.
	 */
	private void showMoveTaskDailog() {
		if (isActivityFinish()) {
			return;
		}

		AlertDialogUtils.showListViewMoveDailog(mActivity, this);
	}
	
	/**
	 * Pull-to-refresh is off while anything is selected and on otherwise; nothing happens when no
	 * listener is set.
	 */
	private void refreshPullEnabled() {
		if (mOnPullRefreshEnabledListener != null) {
			if (getSelectedCount() > 0) {
				mOnPullRefreshEnabledListener.setEnabled(false);
			} else {
				mOnPullRefreshEnabledListener.setEnabled(true);
			}
		}
	}

	/**
	 * Receives a grouper's key and its new fold state after a tap toggles it.
	 */
	public interface OnUpdateGroupByStatusListener {
		public void updateGroupbyStatus(String key, boolean isFold);
	}

	/**
	 * onItemSelected fires after an item is added to the selection; onItemUnselected fires after
	 * one is removed, or when a refresh leaves nothing selected.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(View view, int position);

		void onItemUnselected();
	}

	/**
	 * Asked to reload the list after changes made here.
	 */
	public interface OnReloadDataLisetner {
		void reloadData();
	}

	/**
	 * Fired when a tag filter row's delete control is tapped.
	 */
	public interface OnDeleteTagFilterListener {
		void deleteTagFilter();
	}

	/**
	 * Receives false while a selection exists and true once it is empty.
	 */
	public interface OnPullRefreshEnabledListener {
		public void setEnabled(boolean isEnable);
	}
}
