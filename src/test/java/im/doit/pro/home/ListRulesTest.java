/*
 * Unit checks, mostly without an activity, of the rules the home lists follow. Small helpers build
 * tasks and print a grouping as one flat list of bracketed group names, each followed by its
 * children's names. The tests cover group order, date buckets, the comparators, tag filtering,
 * default group-by and which rows can be dragged. Only the week-bucket test and the drag check
 * sign in first, and the drag check is the only one that opens a real list.
 */
package im.doit.pro.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import im.doit.pro.activity.listview.ListViewAdapter;
import im.doit.pro.activity.listview.group.GroupByBox;
import im.doit.pro.activity.listview.group.GroupByDeadline;
import im.doit.pro.activity.listview.group.GroupByPriority;
import im.doit.pro.activity.listview.group.GroupByStartAtInScheduled;
import im.doit.pro.activity.listview.group.ListViewGroupersAndChildren;
import im.doit.pro.activity.listview.sort.ComparatorByCompleted;
import im.doit.pro.activity.listview.sort.ComparatorByPos;
import im.doit.pro.activity.listview.sort.ComparatorByStartAt;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.ui.model.TagFilter;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

/** The grouping, sorting, filtering and drag rules the lists rest on. */
public class ListRulesTest extends HomeTestBase {

    /**
     * Builds a bare task with its creation time set to now. The varargs tags are copied into a new
     * ArrayList, so the task's tag list stays mutable.
     */
    private static Task t(String name, Attribute attribute, int priority, long pos, Calendar startAt, String... tags) {
        Task t = new Task();
        t.setName(name);
        t.setAttribute(attribute);
        t.setPriority(priority);
        t.setPos(pos);
        t.setStartAt(startAt);
        t.setCreated(Calendar.getInstance());
        t.setTags(new ArrayList<>(Arrays.asList(tags)));
        return t;
    }

    /**
     * Walks the groupers and children by the same index, so the two lists must be parallel. Each
     * group becomes "[name]" followed by its children's names, giving one list that assertEquals
     * can compare in full.
     */
    private static List<String> flat(ListViewGroupersAndChildren g) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getGroupers().size(); i++) {
            out.add("[" + g.getGroupers().get(i).getName() + "]");
            for (BaseEntityWithPos e : g.getChildren().get(i)) {
                out.add(e.getName());
            }
        }
        return out;
    }

    /**
     * Starts from midnight today and steps back, so every date made here falls exactly on a day
     * boundary. daysAgo(0) is the start of today.
     */
    private static Calendar daysAgo(int days) {
        Calendar c = DateUtils.startOfToday();
        c.add(Calendar.DATE, -days);
        return c;
    }

    @Test
    public void groupByBoxPutsStateBeforeBox() {
        Task done = t("Done", Attribute.next, 0, 0, null);
        done.setCompleted(Calendar.getInstance());
        Task binned = t("Binned", Attribute.plan, 0, 0, daysAgo(0));
        binned.setCompleted(Calendar.getInstance());
        binned.setTrashed(Calendar.getInstance());
        Task old = t("Old", Attribute.next, 0, 0, null);
        old.setArchived(Calendar.getInstance());
        Project house = new Project();
        house.setName("House");
        // The input is in a different order from the expected groups, so the asserted order can
        // only come from GroupByBox. Binned is both completed and trashed and lands in Trash, not
        // Completed. Now is a plan task that started yesterday and lands under Today.
        List<BaseEntityWithPos> all = List.of(binned, old, house, done, t("Later", Attribute.next, 0, 0, null),
                t("Now", Attribute.plan, 0, 0, daysAgo(1)), t("Idea", Attribute.inbox, 0, 0, null));
        assertEquals(List.of("[Inbox]", "Idea", "[Today]", "Now", "[Next]", "Later", "[Project]", "House",
                "[Completed]", "Done", "[Archived]", "Old", "[Trash]", "Binned"),
                flat(new GroupByBox().group(new ArrayList<>(all))));
    }

    @Test
    public void lastDayOfNextWeekGroupsAsNextWeek() {
        signUpAndLogin();
        // The end of this week plus seven days is the last day of next week. Setting the hour to
        // noon keeps the time clear of a midnight edge.
        Calendar lastDay = DateUtils.getDoitEndOfThisWeek(Calendar.getInstance());
        lastDay.add(Calendar.DATE, 7);
        lastDay.set(Calendar.HOUR_OF_DAY, 12);
        Task task = t("Last day", Attribute.plan, 0, 0, lastDay);
        // The deadline grouper buckets on the end date and the scheduled grouper on the start
        // date. Both are set to the same day, so each grouper must call it next week.
        task.setEndAt(lastDay);
        ArrayList<Task> tasks = new ArrayList<>(List.of(task));
        // The expected labels come from string resources, so the check holds in any locale.
        assertEquals(List.of("[" + ViewUtils.getText(R.string.groupby_due_next_week) + "]", "Last day"),
                flat(new GroupByDeadline(null).group(tasks)));
        assertEquals(List.of("[" + ViewUtils.getText(R.string.groupby_time_nextweek) + "]", "Last day"),
                flat(new GroupByStartAtInScheduled().group(tasks)));
    }

    @Test
    public void sortsByStartPriorityPosAndCompletion() {
        List<Task> tasks = new ArrayList<>(List.of(t("Undated", Attribute.plan, 3, 0, null),
                t("Low", Attribute.plan, 1, 0, daysAgo(1)), t("High", Attribute.plan, 3, 0, daysAgo(1)),
                t("Earlier", Attribute.plan, 0, 0, daysAgo(2))));
        // Start time comes first and priority breaks ties. Earlier (two days ago) leads; High
        // (priority 3) beats Low (1) on the same day; Undated sorts last despite priority 3.
        Collections.sort(tasks, new ComparatorByStartAt());
        assertEquals("[Earlier, High, Low, Undated]", names(tasks));
        tasks = new ArrayList<>(List.of(t("B", Attribute.next, 0, 20, null), t("A", Attribute.next, 0, -5, null),
                t("C", Attribute.next, 0, 20, null)));
        // B and C tie on pos 20. C is made an hour newer, so creation time must break the tie and
        // put B first. A's pos of -5 puts it ahead of both.
        tasks.get(2).getCreated().add(Calendar.HOUR, 1);
        Collections.sort(tasks, new ComparatorByPos());
        assertEquals("[A, B, C]", names(tasks));
        // After the pos sort the list is [A, B, C]. Completion dates of 3, 1 and 2 days ago give
        // newest-first order B, C, A.
        tasks.get(0).setCompleted(daysAgo(3));
        tasks.get(1).setCompleted(daysAgo(1));
        tasks.get(2).setCompleted(daysAgo(2));
        Collections.sort(tasks, new ComparatorByCompleted());
        assertEquals("[B, C, A]", names(tasks));
        // Equal items compare as 0 both ways, as a sort's contract needs.
        assertEquals(0, new ComparatorByCompleted().compare(tasks.get(0), tasks.get(0)));
        assertEquals(0, new ComparatorByPos().compare(tasks.get(0), tasks.get(0)));

        // Priority 3 maps to High, 2 to Medium and 0 to None. Inside High the order depends on the
        // box: in a next box Late (pos 1) precedes First (pos 9), while in a today box First
        // (started two days ago) precedes Late (started today).
        ArrayList<Task> prioritized = new ArrayList<>(List.of(t("Late", Attribute.next, 3, 1, daysAgo(0)),
                t("First", Attribute.next, 3, 9, daysAgo(2)), t("Plain", Attribute.next, 0, 0, null),
                t("Mid", Attribute.next, 2, 0, null)));
        Box next = new Box();
        next.setType(BoxType.next);
        assertEquals(List.of("[High]", "Late", "First", "[Medium]", "Mid", "[None]", "Plain"),
                flat(new GroupByPriority(next).group(prioritized)));
        Box today = new Box();
        today.setType(BoxType.today);
        assertEquals(List.of("[High]", "First", "Late", "[Medium]", "Mid", "[None]", "Plain"),
                flat(new GroupByPriority(today).group(prioritized)));
    }

    @Test
    public void tagFilterNeedsEveryTagAndUntaggedKeepsTheRest() {
        Project house = new Project();
        house.setName("House");
        ArrayList<BaseEntityWithPos> all = new ArrayList<>(List.of(t("Both", Attribute.next, 0, 0, null, "home", "work"),
                t("Work", Attribute.next, 0, 0, null, "work"), t("Bare", Attribute.next, 0, 0, null), house));
        TagFilter filter = new TagFilter();
        filter.setTags(new ArrayList<>(List.of("work", "home")));
        // With several tags selected, a task must carry every one, so only Both passes. Input
        // order is kept.
        assertEquals("[Both]", names(TaskUtils.filterDatasByTags(filter, all)));
        filter.setTags(new ArrayList<>(List.of("work")));
        assertEquals("[Both, Work]", names(TaskUtils.filterDatasByTags(filter, all)));
        TagFilter untagged = new TagFilter();
        untagged.setUntagged(true);
        // Untagged keeps items with no tags, and that includes the project.
        assertEquals("[Bare, House]", names(TaskUtils.filterDatasByTags(untagged, all)));
        // An empty filter and a null filter both keep all four items.
        assertEquals(4, TaskUtils.filterDatasByTags(new TagFilter(), all).size());
        assertEquals(4, TaskUtils.filterDatasByTags(null, all).size());
    }

    @Test
    public void groupByFallsBackToTheBoxDefaultAndOnlyNextDrags() {
        Box next = new Box();
        next.setType(BoxType.next);
        next.setGroupBy(GroupByType.start_at);
        // A next box set to start_at is reported as project, while context is kept as set. A
        // scheduled box set to priority falls back to start_at.
        assertEquals(GroupByType.project, BoxUtils.getDefaultGroupBy(next));
        next.setGroupBy(GroupByType.context);
        assertEquals(GroupByType.context, BoxUtils.getDefaultGroupBy(next));
        Box scheduled = new Box();
        scheduled.setType(BoxType.scheduled);
        scheduled.setGroupBy(GroupByType.priority);
        assertEquals(GroupByType.start_at, BoxUtils.getDefaultGroupBy(scheduled));

        signUpAndLogin();
        task(BoxType.next, "Write report", 0);
        task(BoxType.next, "Plan trip", 0);
        task(BoxType.today, "Buy milk", 0);
        task(BoxType.today, "Call Bob", 0);
        ListViewAdapter inNext = (ListViewAdapter) list(home(BoxType.next)).getInputAdapter();
        // Row 0 is the group header and cannot be dragged; row 1 is a task and can. Row 3 also
        // reports undraggable.
        assertTrue(inNext.isUndraggable(0));
        assertFalse(inNext.isUndraggable(1));
        assertTrue(inNext.isUndraggable(3));
        ListViewAdapter inToday = (ListViewAdapter) list(home(BoxType.today)).getInputAdapter();
        // Three rows: one header plus the two today tasks. Even task row 1 is undraggable in the
        // today box.
        assertEquals(3, inToday.getCount());
        assertTrue(inToday.isUndraggable(1));
    }

    /**
     * Returns List.toString of the names, such as "[A, B, C]", so the order can be checked as one
     * string.
     */
    private static String names(List<? extends BaseEntityWithPos> list) {
        List<String> names = new ArrayList<>();
        for (BaseEntityWithPos e : list) {
            names.add(e.getName());
        }
        return names.toString();
    }
}
