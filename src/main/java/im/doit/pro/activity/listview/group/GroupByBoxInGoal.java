/*
 * Sorts a mixed list of tasks, projects and goals into fixed buckets, then turns each non-empty
 * bucket into a titled group. Buckets are filled in one pass with a fixed precedence: trash first,
 * then completed, then archived, and only then by entity type and task flags. The groups are then
 * emitted in a hard-coded order, and each group is sorted with its own comparator before it is
 * added to the result.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.listview.sort.ComparatorByCompleted;
import im.doit.pro.activity.listview.sort.ComparatorByCreatedDesc;
import im.doit.pro.activity.listview.sort.ComparatorByPos;
import im.doit.pro.activity.listview.sort.ComparatorByStartAt;
import im.doit.pro.activity.listview.sort.ComparatorByTrash;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Collections;

public class GroupByBoxInGoal extends DBaseGrouper {

    @Override
    public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> listItems) {
        // There are fourteen buckets, and each item goes into at most one of them.
        ArrayList<BaseEntityWithPos> inbox = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> today = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> next = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> tomorrow = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> scheduled = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> someday = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> waiting = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> repeat = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> activeProjects = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> inactiveProjects = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> goalsOfSpace = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> completed = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> trashed = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> archived = new ArrayList<BaseEntityWithPos>();


        for (BaseEntityWithPos item : listItems) {
            // Trashed is tested first, so an item that is both trashed and completed shows only
            // under trash. Completed in turn wins over archived.
            if (item.isTrashed()) {
                trashed.add(item);
            } else if (item.isCompleted()) {
                completed.add(item);
            } else if (item.isArchived()) {
                archived.add(item);
            } else {
                // This branch is reached only by live items: not trashed, not completed and not
                // archived.
                if (item.isTask()) {
                    Task task = (Task) item;
                    // Repeat is tested before the time flags, so a repeating task that is also
                    // flagged today lands in the repeat bucket, not the today bucket.
                    if (task.isRepeat()) {
                        repeat.add(item);
                    } else {
                        // The first matching flag wins, in the order today, next, tomorrow,
                        // scheduled, someday, waiting, inbox. A task that matches none of them is
                        // put in no bucket and does not appear in the result at all.
                        if (task.isToday())
                            today.add(item);
                        else if (task.isNext())
                            next.add(item);
                        else if (task.isTomorrow())
                            tomorrow.add(item);
                        else if (task.isScheduled()) {
                            scheduled.add(item);
                        } else if (task.isSomeday())
                            someday.add(item);
                        else if (task.isWaiting())
                            waiting.add(item);
                        else if (task.isInbox())
                            inbox.add(item);
                    }
                } else if (item.isProject()) {
                    // Any project for which isActive is false goes to the inactive bucket.
                    Project project = (Project) item;
                    if (project.isActive())
                        activeProjects.add(project);
                    else
                        inactiveProjects.add(project);
                } else if (item.isGoal()) {
                    // A live item that is not a task, a project or a goal falls through every
                    // branch and is dropped.
                    goalsOfSpace.add(item);
                }
            }
        }

        // The order of the blocks below is the display order: inbox first, then the task time
        // buckets, repeat, projects, goals, completed, archived and trash last. An empty bucket
        // produces no group.
        ListViewGroupersAndChildren ret = new ListViewGroupersAndChildren();
        if (CollectionUtils.isNotEmpty(inbox)) {
            String groupName = ViewUtils.getText(R.string.inbox);
            // The localized title serves as both the group's display name and its key. The count
            // passed is the bucket's size.
            GrouperForListView g1 = this.buildGrouper(groupName, inbox.size(), groupName, false);
            // Inbox is the only bucket ordered with ComparatorByCreatedDesc; the other task
            // buckets here use ComparatorByStartAt.
            Collections.sort(inbox, new ComparatorByCreatedDesc());
            ret.addGrouper(g1, inbox);
        }
        if (CollectionUtils.isNotEmpty(today)) {
            String groupName = ViewUtils.getText(R.string.today);
            GrouperForListView g2 = this.buildGrouper(groupName, today.size(), groupName, false);
            Collections.sort(today, new ComparatorByStartAt());
            ret.addGrouper(g2, today);
        }
        if (CollectionUtils.isNotEmpty(next)) {
            String groupName = ViewUtils.getText(R.string.next);
            GrouperForListView g3 = this.buildGrouper(groupName, next.size(), groupName, false);
            // Next is ordered by position, as the project and goal groups are, rather than by
            // start time like the other task buckets.
            Collections.sort(next, new ComparatorByPos());
            ret.addGrouper(g3, next);
        }
        if (CollectionUtils.isNotEmpty(tomorrow)) {
            String groupName = ViewUtils.getText(R.string.tomorrow);
            GrouperForListView g2 = this.buildGrouper(groupName, tomorrow.size(), groupName, false);
            Collections.sort(tomorrow, new ComparatorByStartAt());
            ret.addGrouper(g2, tomorrow);
        }
        if (CollectionUtils.isNotEmpty(scheduled)) {
            String groupName = ViewUtils.getText(R.string.scheduled);
            GrouperForListView g2 = this.buildGrouper(groupName, scheduled.size(), groupName, false);
            Collections.sort(scheduled, new ComparatorByStartAt());
            ret.addGrouper(g2, scheduled);
        }
        if (CollectionUtils.isNotEmpty(someday)) {
            String groupName = ViewUtils.getText(R.string.someday);
            GrouperForListView g3 = this.buildGrouper(groupName, someday.size(), groupName, false);
            Collections.sort(someday, new ComparatorByStartAt());
            ret.addGrouper(g3, someday);
        }
        if (CollectionUtils.isNotEmpty(waiting)) {
            String groupName = ViewUtils.getText(R.string.waiting);
            GrouperForListView g3 = this.buildGrouper(groupName, waiting.size(), groupName, false);
            Collections.sort(waiting, new ComparatorByStartAt());
            ret.addGrouper(g3, waiting);
        }
        if (CollectionUtils.isNotEmpty(repeat)) {
            String groupName = ViewUtils.getText(R.string.groupby_time_repeat);
            GrouperForListView g3 = this.buildGrouper(groupName, repeat.size(), groupName, false);
            Collections.sort(repeat, new ComparatorByStartAt());
            ret.addGrouper(g3, repeat);
        }
        if (CollectionUtils.isNotEmpty(activeProjects)) {
            String groupName = ViewUtils.getText(R.string.groupby_active_projects);
            GrouperForListView g3 = this.buildGrouper(groupName, activeProjects.size(), groupName, false);
            // Projects keep their stored position order.
            Collections.sort(activeProjects, new ComparatorByPos());
            ret.addGrouper(g3, activeProjects);
        }
        if (CollectionUtils.isNotEmpty(inactiveProjects)) {
            String groupName = ViewUtils.getText(R.string.groupby_inactive_projects);
            GrouperForListView g3 = this.buildGrouper(groupName, inactiveProjects.size(), groupName, false);
            Collections.sort(inactiveProjects, new ComparatorByPos());
            ret.addGrouper(g3, inactiveProjects);
        }
        if (CollectionUtils.isNotEmpty(goalsOfSpace)) {
            String groupName = ViewUtils.getText(R.string.goal);
            GrouperForListView g4 = this.buildGrouper(groupName, goalsOfSpace.size(), groupName, false);
            Collections.sort(goalsOfSpace, new ComparatorByPos());
            ret.addGrouper(g4, goalsOfSpace);
        }
        if (CollectionUtils.isNotEmpty(completed)) {
            String groupName = ViewUtils.getText(R.string.completed);
            GrouperForListView g5 = this.buildGrouper(groupName, completed.size(), groupName, false);
            Collections.sort(completed, new ComparatorByCompleted());
            ret.addGrouper(g5, completed);
        }
        if (CollectionUtils.isNotEmpty(archived)) {
            String groupName = ViewUtils.getText(R.string.archived);
            GrouperForListView g5 = this.buildGrouper(groupName, archived.size(), groupName, false);
            // Archived items reuse the completed comparator rather than having one of their own.
            Collections.sort(archived, new ComparatorByCompleted());
            ret.addGrouper(g5, archived);
        }
        if (CollectionUtils.isNotEmpty(trashed)) {
            String groupName = ViewUtils.getText(R.string.trash);
            GrouperForListView g6 = this.buildGrouper(groupName, trashed.size(), groupName, false);
            // The trash group is added last and ordered with its own trash comparator.
            Collections.sort(trashed, new ComparatorByTrash());
            ret.addGrouper(g6, trashed);
        }
        return ret;
    }
}
