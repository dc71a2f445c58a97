/*
 * Drives the action mode that opens when list rows are selected, inside a Robolectric home
 * activity. Each test creates data through the DAOs, opens a box, selects rows with the base
 * class's select helper, fires menu items, and answers the dialog that appears. Every action is
 * followed by idle() so the list can rebuild before rows are read. Results are checked in three
 * places: the visible rows, the local DAOs and, after sync, the fake server.
 */
package im.doit.pro.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ActionMode;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import im.doit.pro.StartApp;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.ProjectViewPagerActivity;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.v4.R;

/** The actions on the tasks selected in a list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiSelectTest extends HomeTestBase {

    @Test
    public void selectedTasksTakePriorityProjectContextAndMove() throws Exception {
        // The returned email is the key used later to read this account's items from the fake
        // server.
        String email = signUpAndLogin();
        Project house = new Project();
        house.setUuid(UUID.randomUUID().toString());
        house.setName("House");
        house.setStatus("active");
        DoitApp.persist().projectDao.createAndSaveLog(house);
        TaskContext office = new TaskContext();
        office.setUuid(UUID.randomUUID().toString());
        office.setName("Office");
        DoitApp.persist().taskContextDao.createAndSaveLog(office);
        Task report = task(BoxType.next, "Write report", 0);
        task(BoxType.next, "Plan trip", 0);
        task(BoxType.next, "Fix bike", 0);
        HomeActivity a = home(BoxType.next);
        DragSortListView lv = list(a);

        ActionMode mode = select(lv, "Write report", "Plan trip");
        // The action mode title shows how many rows are selected.
        assertEquals("2", mode.getTitle());
        StartApp.screenshot(a, "/tmp/home-c3-selected.png");
        mode.getMenu().performIdentifierAction(R.id.action_priority, 0);
        // Item 3 of the priority dialog sets priority 3, which is checked below both in the
        // database and on the server.
        dialogList().performItemClick(null, 3, 0);
        idle();
        // Child 1 of each dialog list is the item created above: House for the project and Office
        // for the context.
        mode.getMenu().performIdentifierAction(R.id.action_project, 0);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.list_view)).getChildAt(1).performClick();
        idle();
        mode.getMenu().performIdentifierAction(R.id.action_context, 0);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.list_view)).getChildAt(1).performClick();
        idle();
        // After the project is set, the two selected tasks appear under House and the unselected
        // one stays under None.
        assertEquals(List.of("[House]", "Write report", "Plan trip", "[None]", "Fix bike"), rows(lv));
        mode.getMenu().performIdentifierAction(R.id.action_moveto, 0);
        // Item 5 of the move dialog sends both tasks to someday. They leave the next list and the
        // action mode closes.
        dialogList().performItemClick(null, 5, 0);
        idle();
        assertEquals(List.of("[None]", "Fix bike"), rows(lv));
        assertNull(actionMode(lv));

        // This loop would pass on an empty result, which is why the count is asserted separately
        // after it.
        for (Task t : DoitApp.persist().taskDao.findSomeday()) {
            assertEquals(3, t.getPriority());
            assertEquals(house.getUuid(), t.getProject());
            assertEquals(office.getUuid(), t.getContext());
        }
        assertEquals(2, DoitApp.persist().taskDao.findSomeday().size());
        // Sync pushes the local changes; the report task is then found on the server by its uuid.
        DoitApp.doitAPI().sync();
        JsonObject sent = server.items(email, "tasks").stream()
                .filter(t -> report.getUuid().equals(t.get("uuid").getAsString())).findFirst().get();
        // The someday box is sent to the server as the "noplan" attribute.
        assertEquals("noplan", sent.get("attribute").getAsString());
        assertEquals(3, sent.get("priority").getAsInt());
        assertEquals(office.getUuid(), sent.get("context").getAsString());
    }

    @Test
    public void trashPutBackCompleteAndUncomplete() throws Exception {
        signUpAndLogin();
        task(BoxType.next, "Write report", 0);
        task(BoxType.next, "Plan trip", 0);
        HomeActivity a = home(BoxType.next);
        select(list(a), "Write report", "Plan trip").getMenu().performIdentifierAction(R.id.action_trash, 0);
        idle();
        assertEquals(2, DoitApp.persist().taskDao.findTrash().size());
        assertEquals(List.of(), rows(list(a)));

        HomeActivity trash = home(BoxType.trash);
        ActionMode mode = select(list(trash), "Write report");
        // In the trash box the trash action is hidden for the selected row.
        assertFalse(mode.getMenu().findItem(R.id.action_trash).isVisible());
        mode.getMenu().performIdentifierAction(R.id.action_putback, 0);
        idle();
        // Put back returns Write report to next. Plan trip stays in the trash, still shown under a
        // Today header.
        assertEquals(1, DoitApp.persist().taskDao.findNext().size());
        assertEquals(List.of("[Today]", "Plan trip"), rows(list(trash)).subList(0, 2));

        task(BoxType.today, "Buy milk", 0);
        HomeActivity today = home(BoxType.today);
        DragSortListView lv = list(today);
        // Tapping the complete button on a row completes that task directly, without selecting it.
        lv.getChildAt(row(lv, "Buy milk")).findViewById(R.id.complete_btn).performClick();
        idle();
        assertEquals("Buy milk", DoitApp.persist().taskDao.findCompleted().get(0).getName());
        HomeActivity done = home(BoxType.completed);
        lv = list(done);
        // In the completed box the button shows its selected state. Tapping it again uncompletes
        // the task, which returns to today.
        assertTrue(lv.getChildAt(row(lv, "Buy milk")).findViewById(R.id.complete_btn).isSelected());
        StartApp.screenshot(done, "/tmp/home-c3-completed.png");
        lv.getChildAt(row(lv, "Buy milk")).findViewById(R.id.complete_btn).performClick();
        idle();
        assertEquals(0, DoitApp.persist().taskDao.findCompleted().size());
        assertEquals(1, DoitApp.persist().taskDao.findToday().size());
    }

    @Test
    public void goalIsForProAndConvertMakesAProject() throws Exception {
        String email = signUpAndLogin();
        Goal fit = new Goal();
        fit.setUuid(UUID.randomUUID().toString());
        fit.setName("Get fit");
        DoitApp.persist().goalDao.createAndSaveLog(fit);
        Project house = new Project();
        house.setUuid(UUID.randomUUID().toString());
        house.setName("House");
        house.setStatus("active");
        DoitApp.persist().projectDao.createAndSaveLog(house);
        Task run = task(BoxType.next, "Run 5k", 0);
        task(BoxType.next, "Plan trip", 0);
        task(BoxType.next, "House", 0);
        HomeActivity a = home(BoxType.next);
        DragSortListView lv = list(a);

        select(lv, "Run 5k").getMenu().performIdentifierAction(R.id.action_goal, 0);
        idle();
        // Without a pro subscription the goal action opens the "not pro dialog" instead of the
        // goal list.
        assertNotNull(a.getFragmentManager().findFragmentByTag("not pro dialog"));
        press(a, "not pro dialog", R.id.positive_btn);
        // This sets a paid window from one day ago (86400000 ms) to thirty days ahead. The sync
        // then brings the pro status down to the app.
        server.setPayDates(email, System.currentTimeMillis() - 86400000L, System.currentTimeMillis() + 30 * 86400000L);
        DoitApp.doitAPI().sync();
        // The earlier selection is still active, so its action mode is reused rather than
        // selecting again.
        actionMode(lv).getMenu().performIdentifierAction(R.id.action_goal, 0);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.list_view)).getChildAt(1).performClick();
        idle();
        assertEquals(run.getUuid(), DoitApp.persist().taskDao.findByGoal(fit.getUuid()).get(0).getUuid());

        // The mode is closed before each new selection, so only one row is selected at a time.
        actionMode(lv).finish();
        idle();
        select(lv, "House").getMenu().performIdentifierAction(R.id.action_convert, 0);
        idle();
        // Converting the task named House, which matches an existing project, opens no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        actionMode(lv).finish();
        idle();
        // Converting Plan trip opens the project pager on a new project of the same name and
        // removes the task from the list. This leaves House plus Plan trip, two live projects.
        select(lv, "Plan trip").getMenu().performIdentifierAction(R.id.action_convert, 0);
        idle();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ProjectViewPagerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Plan trip", ((Project) opened.getSerializableExtra("project")).getName());
        assertEquals(2, DoitApp.persist().projectDao.findAllNotDead().size());
        assertFalse(rows(lv).contains("Plan trip"));
    }
}
