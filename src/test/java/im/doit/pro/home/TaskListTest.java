/*
 * Runs a box's task list end to end in a Robolectric home activity. Menu actions, dialogs and
 * synthetic touch events are fed in, and idle() or animate() lets the list rebuild before rows are
 * read. Results are checked in the rows shown, the box and task DAOs, and, after a sync, the fake
 * server. The touch gestures depend on row positions read from the live layout, so the list must
 * be laid out before they are sent.
 */
package im.doit.pro.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import im.doit.pro.StartApp;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.service.DoitService;
import im.doit.pro.v4.R;

/** A box's task list: group-by, tag filter, drag, pull-to-refresh, archive, empty trash, show-one. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskListTest extends HomeTestBase {

    @Test
    public void groupByAndTagFilterRegroupTheList() throws Exception {
        String email = signUpAndLogin();
        task(BoxType.next, "Write report", 3, "work");
        task(BoxType.next, "Plan trip", 1, "home", "work");
        task(BoxType.next, "Fix bike", 0);
        HomeActivity a = home(BoxType.next);
        DragSortListView lv = list(a);
        // The next box starts grouped under a single None header.
        assertEquals(List.of("[None]", "Write report", "Plan trip", "Fix bike"), rows(lv));

        shadowOf(a).clickMenuItem(R.id.action_groupby);
        ListView choices = dialogList();
        // The choice is found by its GroupByType value rather than a fixed position, so reordering
        // the dialog does not break the test.
        choices.performItemClick(null, ((List<?>) adapterItems(choices)).indexOf(GroupByType.priority), 0);
        idle();
        assertEquals(List.of("[High]", "Write report", "[Low]", "Plan trip", "[None]", "Fix bike"), rows(lv));
        // The new group-by is saved on the box and, after sync, sent as group_by.
        assertEquals(GroupByType.priority, DoitApp.persist().boxDao.findByType(BoxType.next).getGroupBy());
        StartApp.screenshot(a, "/tmp/home-c2-groupby.png");

        shadowOf(a).clickMenuItem(R.id.action_tag_filter);
        choices = dialogList();
        // The filter choices are All, then Untagged, then the tags in order of first use.
        assertEquals(List.of("All", "Untagged", "work", "home"), adapterItems(choices));
        // Item 3 is "home" and only takes effect once OK is pressed. The list then gets a
        // "#filter" row above the groups.
        choices.performItemClick(null, 3, 0);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(List.of("#filter", "[Low]", "Plan trip"), rows(lv));
        StartApp.screenshot(a, "/tmp/home-c2-tagfilter.png");
        shadowOf(a).clickMenuItem(R.id.action_tag_filter);
        // Untagged (item 1) and All (item 0) apply as soon as they are tapped.
        dialogList().performItemClick(null, 1, 0);
        idle();
        assertEquals(List.of("#filter", "[None]", "Fix bike"), rows(lv));
        shadowOf(a).clickMenuItem(R.id.action_tag_filter);
        dialogList().performItemClick(null, 0, 0);
        idle();
        // Six rows: the three priority headers plus the three tasks.
        assertEquals(6, rows(lv).size());

        DoitApp.doitAPI().sync();
        JsonObject next = server.items(email, "boxes").stream()
                .filter(b -> "next".equals(b.get("type").getAsString())).findFirst().get();
        assertEquals("priority", next.get("group_by").getAsString());
    }

    @Test
    public void dragInNextSavesTheNewOrder() throws Exception {
        signUpAndLogin();
        task(BoxType.next, "Write report", 0);
        task(BoxType.next, "Plan trip", 0);
        task(BoxType.next, "Fix bike", 0);
        HomeActivity a = home(BoxType.next);
        DragSortListView lv = list(a);
        int[] xy = new int[2];
        // Child 3 is Fix bike, since child 0 is the header. The touch lands 15 px into that row.
        lv.getChildAt(3).getLocationInWindow(xy);
        float y = xy[1] + 15;
        long down = android.os.SystemClock.uptimeMillis();
        touch(a, MotionEvent.ACTION_DOWN, 100, y, down);
        // Holding for one second starts the drag. The row then moves up 80 px in 8 px steps, with
        // 30 ms between steps.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        for (int k = 1; k <= 10; k++) {
            touch(a, MotionEvent.ACTION_MOVE, 100, y - k * 8, down);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
        }
        touch(a, MotionEvent.ACTION_UP, 100, y - 80, down);
        animate();
        idle();
        assertEquals(List.of("[None]", "Fix bike", "Write report", "Plan trip"), rows(lv));

        List<String> stored = new ArrayList<>();
        for (Task t : DoitApp.persist().taskDao.findNext()) {
            stored.add(t.getName() + (t.getPos() < 0 ? "<0" : ""));
        }
        // The dropped task is stored with a negative pos, below the others' 0. The stored list is
        // printed if this fails.
        assertTrue(stored.toString(), stored.contains("Fix bike<0"));
        HomeActivity again = home(BoxType.next);
        // A freshly opened home shows the same order, so the new order comes from storage, not the
        // old view.
        assertEquals(List.of("[None]", "Fix bike", "Write report", "Plan trip"), rows(list(again)));
    }

    @Test
    public void pullToRefreshSyncsAndShowsWhatCameIn() throws Exception {
        String email = signUpAndLogin();
        task(BoxType.next, "Seed", 0);
        DoitApp.doitAPI().sync();
        // The synced Seed item is copied under a new uuid and title to stand for a task made on
        // another device. Local note exists only locally.
        JsonObject other = server.items(email, "tasks").get(0);
        other.addProperty("uuid", UUID.randomUUID().toString());
        other.addProperty("title", "From laptop");
        server.putItem(email, "tasks", other);
        task(BoxType.next, "Local note", 0);
        HomeActivity a = home(BoxType.next);
        DragSortListView lv = list(a);
        assertEquals(List.of("[None]", "Seed", "Local note"), rows(lv));
        // Clearing here means the next started service must be the one the pull gesture starts.
        shadowOf(a.getApplication()).clearStartedServices();

        int[] xy = new int[2];
        lv.getChildAt(1).getLocationInWindow(xy);
        long down = android.os.SystemClock.uptimeMillis();
        // Pulls down 200 px from the first task row in 20 px steps.
        touch(a, MotionEvent.ACTION_DOWN, 100, xy[1] + 10, down);
        for (int k = 1; k <= 10; k++) {
            touch(a, MotionEvent.ACTION_MOVE, 100, xy[1] + 10 + k * 20, down);
        }
        touch(a, MotionEvent.ACTION_UP, 100, xy[1] + 210, down);
        idle();
        Intent started = shadowOf(a.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(DoitService.class.getName(), started.getComponent().getClassName());
        // The refresh indicator stays visible while the service is pending. The service is then
        // run by hand, and once it finishes the indicator is hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ptr_content).getVisibility());
        StartApp.screenshot(a, "/tmp/home-c2-pull.png");

        DoitService service = Robolectric.buildService(DoitService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        idle();
        // After the run, the list holds the remote task and the server holds the local one.
        assertTrue(rows(lv).toString(), rows(lv).containsAll(List.of("Seed", "Local note", "From laptop")));
        assertTrue(server.items(email, "tasks").stream().anyMatch(t -> "Local note".equals(t.get("title").getAsString())));
        assertEquals(View.GONE, a.findViewById(R.id.ptr_content).getVisibility());
    }

    @Test
    public void completedBoxArchivesAfterConfirmOnly() throws Exception {
        signUpAndLogin();
        for (String name : new String[]{"Buy milk", "Call Bob"}) {
            DoitApp.persist().taskDao.complete(task(BoxType.today, name, 0));
        }
        task(BoxType.today, "Still open", 0);
        HomeActivity a = home(BoxType.completed);
        assertTrue(rows(list(a)).containsAll(List.of("[Today]", "Buy milk", "Call Bob")));
        // Three rows: the Today header and the two completed tasks. The open task is not shown.
        assertEquals(3, rows(list(a)).size());
        StartApp.screenshot(a, "/tmp/home-c2-completed.png");
        shadowOf(a).clickMenuItem(R.id.action_archive);
        idle();
        // positive_btn leaves both completed tasks in place.
        press(a, "DIALOG_TAG_ARCHIVE_TASKS", R.id.positive_btn);
        assertEquals(2, DoitApp.persist().taskDao.findCompleted().size());

        shadowOf(a).clickMenuItem(R.id.action_archive);
        idle();
        // negative_btn archives them. The list empties, the empty view shows, and the open task
        // stays in today.
        press(a, "DIALOG_TAG_ARCHIVE_TASKS", R.id.negative_btn);
        assertEquals(0, DoitApp.persist().taskDao.findCompleted().size());
        assertEquals(List.of(), rows(list(a)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_wrap).getVisibility());
        assertEquals(1, DoitApp.persist().taskDao.findToday().size());
    }

    @Test
    public void trashBoxEmptiesForGood() {
        signUpAndLogin();
        for (String name : new String[]{"Old plan", "Spam"}) {
            DoitApp.persist().taskDao.trash(task(BoxType.inbox, name, 0));
        }
        HomeActivity a = home(BoxType.trash);
        // Three rows: one header and the two trashed tasks.
        assertEquals(3, rows(list(a)).size());
        shadowOf(a).clickMenuItem(R.id.action_empty);
        idle();
        // negative_btn empties the trash; the tasks are gone from the DAO, not just hidden.
        press(a, "DIALOG_TAG_EMPTY_TASKS", R.id.negative_btn);
        assertEquals(0, DoitApp.persist().taskDao.findTrash().size());
        assertEquals(List.of(), rows(list(a)));
    }

    @Test
    public void nextBoxShowsOneTaskPerGroup() {
        signUpAndLogin();
        task(BoxType.next, "Write report", 0);
        task(BoxType.next, "Plan trip", 0);
        HomeActivity a = home(BoxType.next);
        // The toggle shows only the first task of each group and saves the show-one flag on the
        // box. A second toggle restores all three rows.
        shadowOf(a).clickMenuItem(R.id.action_nextbox_show_mode);
        idle();
        assertEquals(List.of("[None]", "Write report"), rows(list(a)));
        assertTrue(DoitApp.persist().boxDao.findByType(BoxType.next).isShowOne());
        shadowOf(a).clickMenuItem(R.id.action_nextbox_show_mode);
        idle();
        assertEquals(3, rows(list(a)).size());
    }

    /**
     * Reads every adapter item as it is, so callers can find positions by value or compare the
     * labels.
     */
    private static List<Object> adapterItems(ListView lv) {
        Object[] items = new Object[lv.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = lv.getAdapter().getItem(i);
        }
        return Arrays.asList(items);
    }
}
