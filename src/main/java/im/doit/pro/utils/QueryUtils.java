/*
 * Turns a Box, Filter, Goal, Project or TaskContext into either a count of items or a list of
 * items, using the task, project and goal DAOs from DoitApp.persist(). The count and find methods
 * choose the same query branch for the same kind of input. The ForWidget variants fetch items, run
 * them through DoitListViewGrouper and then flatten the groups, so widgets get items in grouped
 * order without header rows. Filter results are grouped and then sorted within each group by the
 * filter's first order-by entry. The calendar variant keeps each group header followed by its
 * items.
 */
package im.doit.pro.utils;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.listview.group.DoitListViewGrouper;
import im.doit.pro.activity.listview.group.GroupByStartAtForWidgetCalendar;
import im.doit.pro.activity.listview.group.ListViewGroupersAndChildren;
import im.doit.pro.activity.listview.sort.ComparatorByFilter;
import im.doit.pro.activity.utils.ListUIHelper;
import im.doit.pro.db.persist.ProjectDao;
import im.doit.pro.db.persist.TaskDao;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.Filter;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.enums.GroupByType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class QueryUtils {

    /**
     * Each box kind maps to one branch. Tomorrow and Scheduled add project counts to task counts.
     * Completed and Trash count the merged goal, project and task list, so each of the three kinds
     * is included. A box matching no branch throws.
     */
    public static int getTotalCount(Box box) {
        int totalCount = 0;
        TaskDao taskDao = DoitApp.persist().taskDao;
        ProjectDao projectDao = DoitApp.persist().projectDao;
        if (box.isInbox()) {
            totalCount = taskDao.countInboxTotal();
        } else if (box.isToday()) {
            totalCount = taskDao.countTodayTotal();
        } else if (box.isNext()) {
            totalCount = taskDao.countNextTotal();
        } else if (box.isTomorrow()) {
            totalCount = taskDao.countTomorrowTotal() + projectDao.countTomorrowTotal();
        } else if (box.isScheduled()) {
            totalCount = taskDao.countScheculedTotal() + projectDao.countScheduledTotal();
        } else if (box.isSomeday()) {
            totalCount = taskDao.countSomedayTotal();
        } else if (box.isWaiting()) {
            totalCount = taskDao.countWaitingTotal();
        } else if (box.isCompleted()) {
            // Builds the whole merged list only to read its size.
            totalCount = ListUIHelper.mergeListData(DoitApp.persist().goalDao.findCompleted(), 
            		DoitApp.persist().projectDao.findCompleted(), 
            		taskDao.findCompleted()).size();
        } else if (box.isTrash()) {
            totalCount = ListUIHelper.mergeListData(DoitApp.persist().goalDao.findTrash(), 
            		DoitApp.persist().projectDao.findTrash(), 
            		taskDao.findTrash()).size();
        } else if (box.isDoitNow()) {
            totalCount = taskDao.countDoitNow();
        } else {
            throw new RuntimeException("getTotalCount box type error.");
        }
        return totalCount;
    }
    
    /**
     * Loads every matching task to count them, so the count is the size of the findByFilter
     * result.
     */
    public static int getTotalCount(Filter filter){
    	int total = DoitApp.persist().taskDao.findByFilter(filter).size();
    	return total;
    }

    /**
     * The goal's own state picks the query pair: a completed goal counts completed children and a
     * trashed goal counts trashed children. Any other goal counts through countByGoal. The result
     * is projects plus tasks.
     */
    public static int getTotalCount(Goal goal) {
        int totalCount = 0;
        if(goal.isCompleted()){
        	totalCount += DoitApp.persist().projectDao.countCompletedByGoal(goal.getUuid());
            totalCount += DoitApp.persist().taskDao.countCompletedByGoal(goal.getUuid());
        } else if (goal.isTrashed()) {
            totalCount += DoitApp.persist().projectDao.countTrashedByGoal(goal.getUuid());
            totalCount += DoitApp.persist().taskDao.countTrashedByGoal(goal.getUuid());
        } else {
            totalCount += DoitApp.persist().projectDao.countByGoal(goal.getUuid());
            totalCount += DoitApp.persist().taskDao.countByGoal(goal.getUuid());
        }
        return totalCount;
    }

    /**
     * Counts only tasks. Projects have no child projects here.
     */
    public static int getTotalCount(Project project) {
        if(project.isCompleted()){
            return DoitApp.persist().taskDao.countCompletedByProject(project.getUuid());
        }
        else if(project.isTrashed()){
            return DoitApp.persist().taskDao.countTrashedByProject(project.getUuid());
        }
        else{
        	return DoitApp.persist().taskDao.countByProject(project.getUuid());
        }
    }
    
	public static int getTotalCount(TaskContext taskContext){
		return DoitApp.persist().taskDao.countByTaskContext(taskContext.getUuid());
	}
	// 各List页面，获取用于显示的所有数据
    public static ArrayList<BaseEntityWithPos> findDatasByBox(Box box) {
        ArrayList<BaseEntityWithPos> datas = new ArrayList<BaseEntityWithPos>();
        TaskDao taskDao = DoitApp.persist().taskDao;
        if (box.isInbox()) {
            datas.addAll(taskDao.findInbox());
        } else if (box.isToday()) {
            datas.addAll(taskDao.findToday());
        } else if (box.isNext()) {
            datas.addAll(taskDao.findNext());
        } else if (box.isTomorrow()) {
            datas.addAll(DoitApp.persist().projectDao.findTomorrow());
            datas.addAll(taskDao.findTomorrow());
        } else if (box.isScheduled()) {
            datas.addAll(DoitApp.persist().projectDao.findScheduled());
            datas.addAll(taskDao.findScheculed());
        } else if (box.isSomeday()) {
            datas.addAll(taskDao.findSomeday());
        } else if (box.isWaiting()) {
            datas.addAll(taskDao.findWaiting());
        } else if (box.isCompleted()) {
            datas.addAll(ListUIHelper.mergeListData(DoitApp.persist().goalDao
            									.findCompleted(), 
            			DoitApp.persist().projectDao.findCompleted(),
            			taskDao.findCompleted()));
        } else if (box.isTrash()) {
            datas.addAll(ListUIHelper.mergeListData(DoitApp.persist().goalDao.findTrash(), 
            				DoitApp.persist().projectDao.findTrash(), 
            				taskDao.findTrash()));
        } else if (box.isDoitNow()) {
            datas.addAll(taskDao.findDoitNow());
        } else {
            throw new RuntimeException("findTasksByBox box type error.");
        }
        return datas;
    }
    /**
     * 获取Datas用于widget的sort
     */
    public static ArrayList<BaseEntityWithPos> findDatasByBoxForWidget(Box box){
    	// setGroupBy changes the passed box, so the caller's box keeps the default grouping
    	// afterwards.
    	ArrayList<BaseEntityWithPos> datas = findDatasByBox(box);
        DoitListViewGrouper grouper = new DoitListViewGrouper();
        GroupByType groupBy = BoxUtils.getDefaultGroupBy(box);
        box.setGroupBy(groupBy);
        ListViewGroupersAndChildren grouperAndChildren = grouper.group(box, datas);
        datas = getDatasWithoutGrouper(grouperAndChildren);
        return datas;
    }
    /**
     * Groups by the given type, then drops the headers and returns the items in group order.
     */
    public static ArrayList<BaseEntityWithPos> sortDatasWithoutGrouper(ArrayList<? extends BaseEntityWithPos> originDatas, GroupByType type){
    	DoitListViewGrouper grouper = new DoitListViewGrouper();
    	ListViewGroupersAndChildren grouperAndChildren = grouper.group(
    			type, originDatas);
    	return getDatasWithoutGrouper(grouperAndChildren);
    }
    /**
     * Each child list is sorted in place inside the returned structure. With no usable order-by,
     * the grouper's order within each group is kept.
     */
    public static ListViewGroupersAndChildren groupAndSortDatasByFilter(Filter filter, ArrayList<BaseEntityWithPos> datas){
    	DoitListViewGrouper grouper = new DoitListViewGrouper();
    	ListViewGroupersAndChildren grouperAndChildren = grouper.group(filter
				.getGroupBy(), datas);
		Comparator<? super BaseEntityWithPos> comparator = getFilterComparator(filter);
		if (comparator != null) {
			for (ArrayList<? extends BaseEntityWithPos> child : grouperAndChildren.getChildren()) {
				Collections.sort(child, comparator);
			}
		}
		return grouperAndChildren;
    }
    public static ArrayList<BaseEntityWithPos> findDatasByFilterForWidget(Filter filter){
    	ArrayList<BaseEntityWithPos> datas = new ArrayList<BaseEntityWithPos>();
        // Only tasks are loaded for a filter.
        datas.addAll(DoitApp.persist().taskDao.findByFilter(filter));
        
        ListViewGroupersAndChildren grouperAndChildren = groupAndSortDatasByFilter(filter, datas);
        datas = getDatasWithoutGrouper(grouperAndChildren);
        
        return datas;
    }

	/**
	 * Reads only the first order-by entry. That entry needs at least two elements: the sort type,
	 * then a direction. For [type, "asc"] the sort is ascending, and any other second element
	 * gives descending. An empty or one-element entry returns null and leaves the lists unsorted.
	 */
	private static Comparator<BaseEntityWithPos> getFilterComparator(Filter filter) {
		ArrayList<ArrayList<String>> orderBy = filter.getOrderBy();
		if (CollectionUtils.isNotEmpty(orderBy)) {
			ArrayList<String> order = orderBy.get(0);
			if (CollectionUtils.isNotEmpty(order) && order.size() > 1) {
				String type = order.get(0);
				boolean asc = "asc".equals(order.get(1));
				return new ComparatorByFilter(type, asc);
			}
		}
		return null;
	}

    /**
     * The project's own state picks which tasks are listed: completed, trashed, or the rest found
     * by findByProject.
     */
    public static ArrayList<BaseEntityWithPos> findDatasByProject(Project project) {
        ArrayList<BaseEntityWithPos> datas = new ArrayList<BaseEntityWithPos>();

        if(project.isCompleted()){
            datas.addAll(DoitApp.persist().taskDao.findCompletedByProject(project.getUuid()));
        }
        else if(project.isTrashed()){
            datas.addAll(DoitApp.persist().taskDao.findTrashedByProject(project.getUuid()));
        }
        else{
            datas.addAll(DoitApp.persist().taskDao.findByProject(project.getUuid()));
        }

        return datas;
    }
    /**
     * 获取专案下面的数据，用于widget的sort
     */
    public static ArrayList<BaseEntityWithPos> findDatasByProjectForWidget(Project project){
    	ArrayList<BaseEntityWithPos> datas = findDatasByProject(project);
    	DoitListViewGrouper grouper = new DoitListViewGrouper();
    	// The project is passed to getDefaultGroupBy, but unlike the box variant nothing is set on
    	// it.
    	GroupByType groupBy = BoxUtils.getDefaultGroupBy(project);
    	ListViewGroupersAndChildren grouperAndChildren = grouper.group(groupBy, datas);
        datas = getDatasWithoutGrouper(grouperAndChildren);
    	return datas;
    }
    // Goal下的Projects + Tasks
    public static ArrayList<BaseEntityWithPos> findDatasByGoal(Goal goal) {
        // The goal's state picks completed, trashed or the rest for both its projects and its
        // tasks.
        ArrayList<BaseEntityWithPos> datas = new ArrayList<BaseEntityWithPos>();
        ArrayList<Project> projects = null;
        ArrayList<Task> tasks = null;
        if(goal.isCompleted()){
            projects = DoitApp.persist().projectDao.findCompletedByGoal(goal.getUuid());
            tasks = DoitApp.persist().taskDao.findCompletedByGoal(goal.getUuid());
        }
        else if(goal.isTrashed()){
            projects = DoitApp.persist().projectDao.findTrashedByGoal(goal.getUuid());
            tasks = DoitApp.persist().taskDao.findTrashedByGoal(goal.getUuid());
        }
        else{
        	projects = DoitApp.persist().projectDao.findByGoal(goal.getUuid());
        	tasks = DoitApp.persist().taskDao.findByGoal(goal.getUuid());
        }
        
        // Null is passed for the goal list, so only projects and tasks are merged.
        datas.addAll(ListUIHelper.mergeListData(
        				null, 
        				projects, 
        				tasks));

        return datas;
    }
    public static ArrayList<BaseEntityWithPos> findDatasByGoalForWidget(Goal goal){
    	ArrayList<BaseEntityWithPos> datas = findDatasByGoal(goal);
    	DoitListViewGrouper grouper = new DoitListViewGrouper();
    	GroupByType groupBy = BoxUtils.getDefaultGroupBy(goal);
    	ListViewGroupersAndChildren grouperAndChildren = grouper.group(groupBy, datas);
        datas = getDatasWithoutGrouper(grouperAndChildren);
    	return datas;
    }
	public static ArrayList<BaseEntityWithPos> findDatasByTaskContext(TaskContext taskContext){
		ArrayList<BaseEntityWithPos> datas = new ArrayList<BaseEntityWithPos>();
		datas.addAll(DoitApp.persist().taskDao.findByTaskContext(taskContext.getUuid()));
		return datas;
	}
	/**
	 * Groups with the context's default type and flattens the result the same way as the other
	 * widget lists.
	 */
	public static ArrayList<BaseEntityWithPos> findDatasByTaskContextForWidget(TaskContext taskContext){
		ArrayList<BaseEntityWithPos> datas = findDatasByTaskContext(taskContext);
		DoitListViewGrouper grouper = new DoitListViewGrouper();
		GroupByType groupBy = BoxUtils.getDefaultGroupBy(taskContext);
		ListViewGroupersAndChildren grouperAndChildren = grouper.group(groupBy, datas);
        datas = getDatasWithoutGrouper(grouperAndChildren);
		return datas;
	}

    // Widget Calendar
    public static ArrayList<BaseEntityWithPos> findDatasForWidgetCalendar(Calendar date) {
        ArrayList<BaseEntityWithPos> datas = new ArrayList<BaseEntityWithPos>();
        datas.addAll(DoitApp.persist().taskDao.findByStartAt(date));
        
        // Uses the calendar-specific grouper rather than DoitListViewGrouper.
        ListViewGroupersAndChildren grouperAndChildren = new GroupByStartAtForWidgetCalendar().group(datas);

        ArrayList<BaseEntityWithPos> list = new ArrayList<BaseEntityWithPos>();
        
        // Index i walks the children list in step with getGroupers(), so group k's items come
        // right after header k. For headers [A, B] with children [[a1], [b1, b2]], the list is A,
        // a1, B, b1, b2.
        int i = 0;
        if (grouperAndChildren.getChildren().size() > 0) {
            for (BaseEntityWithPos grouper : grouperAndChildren.getGroupers()) {
                list.add(grouper);
                list.addAll(grouperAndChildren.getChildren().get(i));
                i++;
            }
        } else {
            // With no child lists, only the grouper entries are returned.
            list.addAll(grouperAndChildren.getGroupers());
        }
        
        return list;
    }
    
    /**
     * Drops the header rows by joining the child lists in order. When there are no child lists,
     * the grouper entries themselves are returned instead, so the result is not empty just because
     * nothing was grouped.
     */
    private static ArrayList<BaseEntityWithPos> getDatasWithoutGrouper(ListViewGroupersAndChildren grouperAndChildren){
    	ArrayList<BaseEntityWithPos> list = new ArrayList<BaseEntityWithPos>();
    	if (grouperAndChildren.getChildren().size() > 0) {
            for (ArrayList<? extends BaseEntityWithPos> child : grouperAndChildren.getChildren()) {
            	list.addAll(child);
            }
        } else {
            list.addAll(grouperAndChildren.getGroupers());
        }
    	return list;
    }
}
