/*
 * Exercises the search screen and the pager screens opened from the projects, contexts, goals and
 * filters boxes. makeItems stores one project, goal and context plus two tasks linked to them. The
 * tests then search for them, open each pager from its home list, add a task from it and swipe
 * back. The fields hold the created items so tests can compare against their names and uuids.
 */
package im.doit.pro.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import im.doit.pro.StartApp;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.SearchActivity;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.v4.R;

/** Search and the pagers of projects, goals, contexts and filters. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchAndPagersTest extends HomeTestBase {

    private Project mHouse;
    private Goal mFit;
    private TaskContext mOffice;

    /**
     * Must run after signing in. The tasks are saved once by task() and again with
     * updateAndSaveLog after their links are set. Paint house wall gets priority 3, project House
     * and context Office in next. Walk dog gets goal Get fit in today.
     */
    private void makeItems() {
        mHouse = new Project();
        mHouse.setUuid(UUID.randomUUID().toString());
        mHouse.setName("House");
        mHouse.setStatus("active");
        DoitApp.persist().projectDao.createAndSaveLog(mHouse);
        mFit = new Goal();
        mFit.setUuid(UUID.randomUUID().toString());
        mFit.setName("Get fit");
        DoitApp.persist().goalDao.createAndSaveLog(mFit);
        mOffice = new TaskContext();
        mOffice.setUuid(UUID.randomUUID().toString());
        mOffice.setName("Office");
        DoitApp.persist().taskContextDao.createAndSaveLog(mOffice);
        Task paint = task(BoxType.next, "Paint house wall", 3);
        paint.setProject(mHouse.getUuid());
        paint.setContext(mOffice.getUuid());
        DoitApp.persist().taskDao.updateAndSaveLog(paint);
        Task walk = task(BoxType.today, "Walk dog", 0);
        walk.setGoal(mFit.getUuid());
        DoitApp.persist().taskDao.updateAndSaveLog(walk);
    }

    @Test
    public void searchFindsTasksAndProjectsByBox() throws Exception {
        signUpAndLogin();
        makeItems();
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = a.findViewById(R.id.search_input);
        ListView lv = list(a);
        a.findViewById(R.id.search_btn).performClick();
        idle();
        // An empty query shows no rows and keeps the empty message hidden. A query with no matches
        // shows the message.
        assertEquals(List.of(), rows(lv));
        assertEquals(View.GONE, a.findViewById(R.id.empty_msg).getVisibility());
        input.setText("zebra");
        a.findViewById(R.id.search_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_msg).getVisibility());

        input.setText("HOUSE");
        a.findViewById(R.id.search_btn).performClick();
        idle();
        // "HOUSE" matches regardless of case, in both a task name and a project name. Results are
        // grouped by box.
        assertEquals(List.of("[Next]", "Paint house wall", "[Project]", "House"), rows(lv));
        assertEquals(View.GONE, a.findViewById(R.id.empty_msg).getVisibility());
        StartApp.screenshot(a, "/tmp/home-c4-search.png");
        // Row 0 is the Next header, so row 1 is the task, and tapping it opens task detail
        // carrying the task.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Paint house wall", ((Task) opened.getSerializableExtra("task")).getName());
    }

    @Test
    public void pagersListTheItemsTasksAddToThemAndSwipeBack() throws Exception {
        String email = signUpAndLogin();
        makeItems();
        // Each case holds the home box, the item to tap, the rows the pager should show, and the
        // extra key the add intent must carry. The filter case has null for the key, which means
        // the add intent has no extras at all.
        Object[][] cases = {{BoxType.projects, "House", List.of("House", "[Next]", "Paint house wall"), "project"},
                {BoxType.contexts, "Office", List.of("Office", "[Next]", "Paint house wall"), "taskContext"},
                {BoxType.goals, "Get fit", List.of("Get fit", "[Today]", "Walk dog"), "goal"},
                {BoxType.filters, "High priority", List.of("Paint house wall"), null}};
        for (Object[] c : cases) {
            HomeActivity home = home((BoxType) c[0]);
            ListView items = a(home);
            items.performItemClick(items.getChildAt(row(items, (String) c[1])), row(items, (String) c[1]), 0);
            Intent intent = shadowOf(home).getNextStartedActivity();
            // The pager is built from whatever activity class the started intent names, with that
            // intent passed in.
            Activity pager = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            idle();
            assertEquals(c[2], rows(list(pager)));
            // For a project, context or goal the first row is a header whose title is the item's
            // name. A filter lists only matching tasks.
            if (c[3] != null) {
                assertEquals(c[1], ((TextView) list(pager).getChildAt(0).findViewById(R.id.title)).getText().toString());
            }
            StartApp.screenshot(pager, "/tmp/home-c5-" + c[0] + ".png");

            shadowOf(pager).clickMenuItem(R.id.action_add);
            idle();
            // Adding under a goal needs pro. If nothing started, the not-pro dialog is checked, a
            // paid window is granted and synced, and add is clicked again.
            if (c[0] == BoxType.goals && shadowOf(pager).peekNextStartedActivity() == null) {
                assertNotNull(pager.getFragmentManager().findFragmentByTag("not pro dialog"));
                server.setPayDates(email, System.currentTimeMillis() - 86400000L, System.currentTimeMillis() + 30 * 86400000L);
                DoitApp.doitAPI().sync();
                shadowOf(pager).clickMenuItem(R.id.action_add);
            }
            Intent add = shadowOf(pager).getNextStartedActivity();
            assertEquals(TaskDetailActivity.class.getName(), add.getComponent().getClassName());
            assertTrue(c[3] == null ? add.getExtras() == null : add.hasExtra((String) c[3]));

            long down = android.os.SystemClock.uptimeMillis();
            // A swipe that starts at x=100 and moves 150 px leaves the pager open.
            touch(pager, MotionEvent.ACTION_DOWN, 100, 200, down);
            touch(pager, MotionEvent.ACTION_MOVE, 150, 200, down);
            touch(pager, MotionEvent.ACTION_UP, 250, 200, down);
            assertTrue(!pager.isFinishing());
            down = android.os.SystemClock.uptimeMillis();
            // A swipe from the left edge (x=5), moving in 40 px steps with 10 ms pauses to x=205,
            // finishes the pager.
            touch(pager, MotionEvent.ACTION_DOWN, 5, 200, down);
            for (int k = 1; k <= 5; k++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                touch(pager, MotionEvent.ACTION_MOVE, 5 + k * 40, 200, down);
            }
            touch(pager, MotionEvent.ACTION_UP, 205, 200, down);
            assertTrue(pager.isFinishing());
        }
    }

    /**
     * Finds the list inside the fragment tagged "d_fragment" of the home activity. That list holds
     * a box's projects, contexts, goals or filters.
     */
    private static ListView a(HomeActivity home) {
        return home.getFragmentManager().findFragmentByTag("d_fragment").getView().findViewById(R.id.list_view);
    }
}
