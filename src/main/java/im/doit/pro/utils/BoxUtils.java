/*
 * Builds the list of boxes shown in the side menu and decides which views and action buttons apply
 * to a box or a selection of items. prepareBoxesForView takes the non-hidden boxes from the box
 * DAO and adds three boxes built in memory. It drops four types, fills each kept box's name and
 * icon resources and task counts, inserts three group-header boxes and sorts everything by its
 * type's position. getGroupBys lists the grouping choices for a box, and getDefaultGroupBy picks
 * one, keeping the box's saved choice only when that list contains it. The isNotShow methods
 * return true to hide a button; most list-based ones hide it as soon as one selected item fails.
 */
package im.doit.pro.utils;

import android.content.Context;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class BoxUtils {

  /**
   * Resource names come from the enum constant's text, so a type whose toString is today is looked
   * up as string today and drawable icon_leftbox_today; renaming a BoxType constant changes which
   * resources are found.
   */
  public static void setBoxViewRes(Box box) {
    box.setNameResId(ViewUtils.getId(box.getType().toString(), "string"));
    box.setIconResId(ViewUtils.getId("icon_leftbox_" + box.getType().toString(), "drawable"));
  }

  public static ArrayList<Box> prepareBoxesForView(Context context) {
    // The three boxes built below are appended to the list this DAO call returns and then filtered
    // together with the stored boxes.
    final ArrayList<Box> dbBoxes = DoitApp.persist().boxDao.findAllNotHidden();
    Box goalsBox = new Box();
    goalsBox.setType(BoxType.goals);
    dbBoxes.add(goalsBox);
    Box contextsBox = new Box();
    contextsBox.setType(BoxType.contexts);
    dbBoxes.add(contextsBox);
    Box filtersBox = new Box();
    filtersBox.setType(BoxType.filters);
    dbBoxes.add(filtersBox);
    final ArrayList<Box> boxList = new ArrayList<Box>();
    for (Box next : dbBoxes) {
      final BoxType type = next.getType();
      // These four types are skipped before any resources or counts are set, so they never reach
      // the menu even when they are stored and not hidden.
      if (BoxType.doitnow.equals(type) || BoxType.contacts.equals(type) ||
          BoxType.nocontext.equals(type) || BoxType.noproject.equals(type)) {
        continue;
      }
      boxList.add(next);
      setBoxViewRes(next);
      // Only inbox, today and waiting get counts here; today and waiting also get an overdue
      // count.
      if (next.isInbox()) {
        next.setCountTotal(DoitApp.persist().taskDao.countInboxTotal());
      } else if (next.isToday()) {
        next.setCountTotal(DoitApp.persist().taskDao.countTodayTotal());
        next.setCountOverdue(DoitApp.persist().taskDao.countTodayOverdue());
      } else if (next.isTomorrow()) {
        // Tomorrow replaces the name and icon set by setBoxViewRes. The icon carries tomorrow's
        // day of month, 1 to 31, so on the 31st of January cal moves to the 1st of February and
        // the drawable name is icon_leftbox_tomorrow1.
        next.setNameResId(R.string.tomorrow);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, +1);
        next.setIconResId(ViewUtils.getId("icon_leftbox_tomorrow" + cal.get(Calendar.DATE), "drawable"));
      } else if (next.isWaiting()) {
        next.setCountTotal(DoitApp.persist().taskDao.countWaitingTotal());
        next.setCountOverdue(DoitApp.persist().taskDao.countWaitingOverdue());
      }
    }
    // Header boxes have no stored row and get no counts; they land between the other boxes only
    // through the position of their types in the sort below.
    boxList.add(new Box(R.string.focus_uppercase, BoxType.local_group_focus));
    boxList.add(new Box(R.string.organize_uppercase, BoxType.local_group_organize));
    boxList.add(new Box(R.string.done_uppercase, BoxType.local_group_done));
    // Collections.sort is stable, so boxes whose types share a position keep the order in which
    // they were added.
    Collections.sort(boxList, new Comparator<Box>() {
      @Override
      public int compare(Box o1, Box o2) {
        return o1.getType().getPos() - o2.getType().getPos();
      }
    });
    return boxList;
  }

  /**
   * A null box hides the add button, while canShowTagFitlerBtn below treats null the opposite way
   * and shows its button.
   */
  public static boolean canShowAddBtn(Box box) {
    if (box == null) {
      return false;
    } else if (box.isFilters() || box.isCompleted() || box.isTrash()) {
      return false;
    }
    return true;
  }

  public static boolean canShowTagFitlerBtn(Box box) {
    if (box != null && (box.isInbox() || box.isGoals() || box.isProjects() || box.isContexts() || box.isFilters())) {
      return false;
    }
    return true;
  }

  /**
   * Box must not be null. Only today, next, tomorrow, someday, waiting and completed get choices;
   * any other box, such as projects or trash, gets an empty list.
   */
  public static ArrayList<GroupByType> getGroupBys(Box box) {
    ArrayList<GroupByType> list = new ArrayList<GroupByType>();
    if (box.isToday()) {
      list.add(GroupByType.start_at);
      list.add(GroupByType.end_at);
      list.add(GroupByType.context);
      list.add(GroupByType.project);
      list.add(GroupByType.priority);
    } else if (box.isNext()) {
      list.add(GroupByType.project);
      list.add(GroupByType.context);
      list.add(GroupByType.priority);
      list.add(GroupByType.end_at);
    } else if (box.isTomorrow()) {
      list.add(GroupByType.start_at);
      list.add(GroupByType.end_at);
      list.add(GroupByType.context);
      list.add(GroupByType.project);
      list.add(GroupByType.priority);
    } else if (box.isSomeday()) {
      list.add(GroupByType.priority);
      list.add(GroupByType.end_at);
      list.add(GroupByType.context);
      list.add(GroupByType.project);
    } else if (box.isWaiting()) {
      list.add(GroupByType.contacts);
      list.add(GroupByType.end_at);
      list.add(GroupByType.context);
      list.add(GroupByType.project);
      list.add(GroupByType.priority);
    } else if (box.isCompleted()) {
      list.add(GroupByType.completed_at);
      list.add(GroupByType.context);
      list.add(GroupByType.project);
    }
    return list;
  }

  public static GroupByType getDefaultGroupBy(Box box) {
    if (box == null) {
      return null;
    } else if (box.getGroupBy() != null && getGroupBys(box).contains(box.getGroupBy())) {
      return box.getGroupBy();
    } else if (box.isToday()) {
      return GroupByType.start_at;
    } else if (box.isNext()) {
      return GroupByType.project;
    } else if (box.isTomorrow()) {
      return GroupByType.start_at;
    } else if (box.isScheduled()) {
      return GroupByType.start_at;
    } else if (box.isSomeday()) {
      return GroupByType.priority;
    } else if (box.isWaiting()) {
      return GroupByType.contacts;
    } else if (box.isProjects()) {
      return GroupByType.status;
    } else if (box.isCompleted()) {
      return GroupByType.completed_at;
    } else if (box.isTrash()) {
      return GroupByType.trash;
    }
    return null;
  }

  /**
   * The argument is not read; project, context and goal views each get one fixed grouping.
   */
  public static GroupByType getDefaultGroupBy(Project project) {
    return GroupByType.box;
  }

  public static GroupByType getDefaultGroupBy(TaskContext context) {
    return GroupByType.box;
  }

  public static GroupByType getDefaultGroupBy(Goal goal) {
    return GroupByType.box_in_goal;
  }

  public static boolean isNotShowMovetoButton(ArrayList<BaseEntityWithPos> selectedItems) {
    // A null or empty selection hides the button. Otherwise, a single goal, context, assignment or
    // repeating task, or deleted, archived or trashed item hides it for the whole selection.
    if (CollectionUtils.isEmpty(selectedItems)) return true;
    for (BaseEntityWithPos item : selectedItems) {
      if (item.isGoal() ||
          item.isTaskContext() ||
          (item.isTask() && (((Task) item).isAssignment() || ((Task) item).isRepeat())) ||
          item.isDeleted() || item.isArchived() || item.isTrashed()) {
        return true;
      }
    }
    return false;
  }

  public static boolean isNotShowSelectPriorityButton(Box box, ArrayList<BaseEntityWithPos> selectedItems) {
    if (box.isProjects() || box.isContexts() || box.isGoals() || box.isFilters() || box.isTrash()) {
      return true;
    }
    // Unlike the one-argument overload, the list is not checked for null, and an empty selection
    // leaves the button shown unless the box already hid it.
    for (BaseEntityWithPos item : selectedItems) {
      if (!item.isTask()) {
        return true;
      } else if (((Task) item).isAssignment()) {
        return true;
      }
    }
    return false;
  }

  public static boolean isNotShowConvertToProjectButton(ArrayList<BaseEntityWithPos> selectedItems) {
    // Converting needs exactly one selected item, so the loop below checks a single entry: it must
    // be a task that is not dead, repeating or an assignment.
    if(CollectionUtils.isEmpty(selectedItems) || selectedItems.size()>1) {
      return true;
    }
    for (BaseEntityWithPos item : selectedItems) {
      if (!item.isTask() ||
          ((Task) item).isDead() ||
          ((Task) item).isRepeat() ||
          ((Task) item).isAssignment()) {
        return true;
      }
    }
    return false;
  }

  public static boolean isNotShowSelectPriorityButton(ArrayList<BaseEntityWithPos> selectedItems) {
    if (CollectionUtils.isEmpty(selectedItems)) return true;
    for (BaseEntityWithPos item : selectedItems) {
      if (!item.isTask() || item.isTrashed() || item.isDeleted() || item.isArchived() || item.isHidden()) {
        return true;
      }
    }
    return false;
  }

  public static boolean isNotShowSelectProjectButton(Box box) {
    return box.isProjects() || box.isContexts() || box.isGoals() || box.isFilters() || box.isTrash();
  }

  public static boolean isNotShowSelectProjectButton(ArrayList<BaseEntityWithPos> selectedItems) {
    if (CollectionUtils.isEmpty(selectedItems)) return true;
    for (BaseEntityWithPos item : selectedItems) {
      if (!item.isTask() || item.isTrashed() || item.isDeleted() || item.isArchived() || item.isHidden()) {
        return true;
      }
    }
    return false;
  }

  public static boolean isNotShowSelectContextButton(Box box) {
    return box.isContexts() || box.isGoals() || box.isFilters() || box.isTrash();
  }

  public static boolean isNotShowSelectContextButton(ArrayList<BaseEntityWithPos> selectedItems) {
    if (CollectionUtils.isEmpty(selectedItems)) return true;
    for (BaseEntityWithPos item : selectedItems) {
      // Tasks and projects qualify, except assignment tasks; the goal check below uses the same
      // test without the assignment exclusion.
      if ((!item.isTask() && !item.isProject()) ||
          item.isTrashed() ||
          item.isDeleted() ||
          item.isArchived() ||
          item.isHidden() ||
          (item.isTask() && ((Task) item).isAssignment())) {
        return true;
      }
    }
    return false;
  }

  public static boolean isNotShowSelectGoalButton(Box box) {
    return box.isContexts() || box.isGoals() || box.isFilters() || box.isTrash();
  }

  public static boolean isNotShowSelectGoalButton(ArrayList<BaseEntityWithPos> selectedItems) {
    if (CollectionUtils.isEmpty(selectedItems)) return true;
    for (BaseEntityWithPos item : selectedItems) {
      if ((!item.isTask() && !item.isProject()) || item.isTrashed() || item.isDeleted() || item.isArchived() || item.isHidden()) {
        return true;
      }
    }
    return false;
  }

  public static boolean isNotShowDeleteButtonInActionBar(Box box) {
    return box.isFilters() || box.isTrash();
  }

  public static boolean isNotShowDeleteButtonInActionBar(ArrayList<BaseEntityWithPos> selectedItems) {
    if (CollectionUtils.isEmpty(selectedItems)) return true;
    for (BaseEntityWithPos item : selectedItems) {
      if (item.isTrashed() || item.isDeleted() || item.isArchived() || item.isHidden()) {
        return true;
      }
    }
    return false;
  }

  public static boolean isNotShowPutBackButtonInActionBar(ArrayList<BaseEntityWithPos> selectedItems) {
    if (CollectionUtils.isEmpty(selectedItems)) return true;
    for (BaseEntityWithPos item : selectedItems) {
      // Put back needs every item to be a task, project or goal that is trashed; one item failing
      // either test hides the button.
      if (!item.isTask() && !item.isProject() && !item.isGoal()) {
        return true;
      } else if (!item.isTrashed()) {
        return true;
      }
    }
    return false;
  }

  public static boolean isTomorrowShow() {
    // The result is dereferenced directly, so a tomorrow box row must exist; the answer is its
    // hidden flag, inverted.
    Box tomorrow = DoitApp.persist().boxDao.findByType(BoxType.tomorrow);
    if (tomorrow.isHidden()) {
      return false;
    } else {
      return true;
    }
  }
}
