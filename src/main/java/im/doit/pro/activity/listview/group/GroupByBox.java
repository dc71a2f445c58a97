/*
 * Sorts entities into the box they belong to: inbox, today, next, tomorrow, scheduled, someday,
 * waiting, repeat, project, goal, completed, archived or trash. The loop puts each entity in at
 * most one bucket, the first whose check matches. Each non-empty bucket then becomes a group, in a
 * fixed order and with its own sort. Each group's localized title also serves as its id, so a fold
 * state stored under that title overrides the unfolded default.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.listview.sort.ComparatorByCompleted;
import im.doit.pro.activity.listview.sort.ComparatorByCreatedDesc;
import im.doit.pro.activity.listview.sort.ComparatorByPos;
import im.doit.pro.activity.listview.sort.ComparatorByStartAt;
import im.doit.pro.activity.listview.sort.ComparatorByTrash;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Task;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Collections;

public class GroupByBox extends DBaseGrouper {

    @Override
	public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> tasks) {
		ArrayList<BaseEntityWithPos> inboxList = new ArrayList<BaseEntityWithPos>();
		ArrayList<BaseEntityWithPos> todayList = new ArrayList<BaseEntityWithPos>();
		ArrayList<BaseEntityWithPos> nextList = new ArrayList<BaseEntityWithPos>();
		ArrayList<BaseEntityWithPos> tomorrowList = new ArrayList<BaseEntityWithPos>();
		ArrayList<BaseEntityWithPos> scheduledList = new ArrayList<BaseEntityWithPos>();
		ArrayList<BaseEntityWithPos> somedayList = new ArrayList<BaseEntityWithPos>();
		ArrayList<BaseEntityWithPos> waitingList = new ArrayList<BaseEntityWithPos>();
		ArrayList<BaseEntityWithPos> repeatList = new ArrayList<BaseEntityWithPos>();
		ArrayList<BaseEntityWithPos> projectList = new ArrayList<BaseEntityWithPos>();
		ArrayList<BaseEntityWithPos> goalList = new ArrayList<BaseEntityWithPos>();
		ArrayList<BaseEntityWithPos> completedList = new ArrayList<BaseEntityWithPos>();
		ArrayList<BaseEntityWithPos> archivedList = new ArrayList<BaseEntityWithPos>();
		ArrayList<BaseEntityWithPos> trashList = new ArrayList<BaseEntityWithPos>();

		// The order of checks decides the bucket. Trashed comes before completed, which comes
		// before archived, so a trashed completed task goes only to trash.
		for(BaseEntityWithPos entity : tasks) {
			if (entity.isTrashed()) {
				trashList.add(entity);
				continue;
			}
			if (entity.isCompleted()) {
				completedList.add(entity);
				continue;
			}
			if (entity.isArchived()) {
				archivedList.add(entity);
				continue;
			}
            if (entity.isTask()) {
                Task task = (Task) entity;
                // Among tasks, repeat is checked before the box flags. A repeating task that is
                // also flagged today therefore lands in the repeat group.
                if (task.isRepeat()) {
                    repeatList.add(entity);
                    continue;
                }
                if (task.isToday()) {
                    todayList.add(entity);
                    continue;
                }
                if (task.isNext()) {
                    nextList.add(entity);
                    continue;
                }
                if (task.isTomorrow()) {
                    tomorrowList.add(entity);
                    continue;
                }
                if (task.isScheduled()) {
                    scheduledList.add(entity);
                    continue;
                }
                if (task.isSomeday()) {
                    somedayList.add(entity);
                    continue;
                }
                if (task.isWaiting()) {
                    waitingList.add(entity);
                    continue;
                }
                // A task that matches none of the checks above is added to no bucket and does not
                // appear in the result.
                if (task.isInbox()) {
                    inboxList.add(entity);
                }
            }else if (entity.isProject()) {
                projectList.add(entity);
				continue;
			}else if (entity.isGoal()) {
                goalList.add(entity);
			}
		}

        // Groups appear in the order of the blocks below, not the order of the loop checks: inbox
        // comes first and trash last.
        ListViewGroupersAndChildren groupers = new ListViewGroupersAndChildren();

		if (CollectionUtils.isNotEmpty(inboxList)) {
			String title = ViewUtils.getText(R.string.inbox);
			GrouperForListView grouper = buildGrouper(title, inboxList.size(), title, false);
			// Inbox items are sorted with ComparatorByCreatedDesc, while today, tomorrow,
			// scheduled, someday, waiting and repeat use ComparatorByStartAt.
			Collections.sort(inboxList, new ComparatorByCreatedDesc());
			groupers.addGrouper(grouper, inboxList);
		}

		if (CollectionUtils.isNotEmpty(todayList)) {
			String title = ViewUtils.getText(R.string.today);
			GrouperForListView grouper = buildGrouper(title, todayList.size(), title, false);
			Collections.sort(todayList, new ComparatorByStartAt());
			groupers.addGrouper(grouper, todayList);
		}

		if (CollectionUtils.isNotEmpty(nextList)) {
			String title = ViewUtils.getText(R.string.next);
			GrouperForListView grouper = buildGrouper(title, nextList.size(), title, false);
			// Next items are sorted by position, as are projects and goals below.
			Collections.sort(nextList, new ComparatorByPos());
			groupers.addGrouper(grouper, nextList);
		}

		if (CollectionUtils.isNotEmpty(tomorrowList)) {
			String title = ViewUtils.getText(R.string.tomorrow);
			GrouperForListView grouper = buildGrouper(title, tomorrowList.size(), title, false);
			Collections.sort(tomorrowList, new ComparatorByStartAt());
			groupers.addGrouper(grouper, tomorrowList);
		}

		if (CollectionUtils.isNotEmpty(scheduledList)) {
			String title = ViewUtils.getText(R.string.scheduled);
			GrouperForListView grouper = buildGrouper(title, scheduledList.size(), title, false);
			Collections.sort(scheduledList, new ComparatorByStartAt());
			groupers.addGrouper(grouper, scheduledList);
		}

		if (CollectionUtils.isNotEmpty(somedayList)) {
			String title = ViewUtils.getText(R.string.someday);
			GrouperForListView grouper = buildGrouper(title, somedayList.size(), title, false);
			Collections.sort(somedayList, new ComparatorByStartAt());
			groupers.addGrouper(grouper, somedayList);
		}

		if (CollectionUtils.isNotEmpty(waitingList)) {
			String title = ViewUtils.getText(R.string.waiting);
			GrouperForListView grouper = buildGrouper(title, waitingList.size(), title, false);
			Collections.sort(waitingList, new ComparatorByStartAt());
			groupers.addGrouper(grouper, waitingList);
		}

		if (CollectionUtils.isNotEmpty(repeatList)) {
			String title = ViewUtils.getText(R.string.groupby_time_repeat);
			GrouperForListView grouper = buildGrouper(title, repeatList.size(), title, false);
			Collections.sort(repeatList, new ComparatorByStartAt());
			groupers.addGrouper(grouper, repeatList);
		}

		if (CollectionUtils.isNotEmpty(projectList)) {
			String title = ViewUtils.getText(R.string.project);
			GrouperForListView grouper = buildGrouper(title, projectList.size(), title, false);
			Collections.sort(projectList, new ComparatorByPos());
			groupers.addGrouper(grouper, projectList);
		}

		if (CollectionUtils.isNotEmpty(goalList)) {
			String title = ViewUtils.getText(R.string.goal);
			GrouperForListView grouper = buildGrouper(title, goalList.size(), title, false);
			Collections.sort(goalList, new ComparatorByPos());
			groupers.addGrouper(grouper, goalList);
		}

		if (CollectionUtils.isNotEmpty(completedList)) {
			String title = ViewUtils.getText(R.string.completed);
			GrouperForListView grouper = buildGrouper(title, completedList.size(), title, false);
			// Completed and archived items share ComparatorByCompleted.
			Collections.sort(completedList, new ComparatorByCompleted());
			groupers.addGrouper(grouper, completedList);
		}

		if (CollectionUtils.isNotEmpty(archivedList)) {
			String title = ViewUtils.getText(R.string.archived);
			GrouperForListView grouper = buildGrouper(title, archivedList.size(), title, false);
			Collections.sort(archivedList, new ComparatorByCompleted());
			groupers.addGrouper(grouper, archivedList);
		}

		if (CollectionUtils.isNotEmpty(trashList)) {
			String title = ViewUtils.getText(R.string.trash);
			GrouperForListView grouper = buildGrouper(title, trashList.size(), title, false);
			// Trash is sorted with its own ComparatorByTrash and is always the last group.
			Collections.sort(trashList, new ComparatorByTrash());
			groupers.addGrouper(grouper, trashList);
		}

        return groupers;
	}
}
