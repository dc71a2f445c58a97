/*
 * Exercises goals end to end on the home screen: creating them through the detail screen, opening
 * one in its pager, and trashing or completing one, with the effect on its tasks and projects.
 * Most tests first make the user a paying one through proUser, since goalsAreProOnly shows that a
 * free user's add action starts nothing. The create and project helpers add the data, then each
 * test rebuilds the home screen so its list shows it. The tests check the local store and, in one
 * test, the copy the server holds after a sync.
 */
package im.doit.pro.items;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;

import java.util.UUID;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.GoalDetailActivity;
import im.doit.pro.activity.GoalViewPagerActivity;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.v4.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoalsTest extends ItemsTestBase {

    /**
     * Gives the account a paid period from one day back (86400000 ms) to 30 days ahead. It then
     * syncs so the client has the new pay dates before any goal screen opens.
     */
    private static String proUser() {
        String email = signUpAndLogin();
        long now = System.currentTimeMillis();
        server.setPayDates(email, now - 86400000L, now + 30 * 86400000L);
        DoitApp.doitAPI().sync();
        return email;
    }

    /**
     * Follows the real add flow: the menu item must start GoalDetailActivity, and the test builds
     * that activity by hand from the recorded intent. The saved goal is read back by name, so goal
     * names must differ within one test.
     */
    private static Goal create(HomeActivity home, String name) {
        shadowOf(home).clickMenuItem(R.id.action_add);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(GoalDetailActivity.class.getName(), next.getComponent().getClassName());
        GoalDetailActivity a = Robolectric.buildActivity(GoalDetailActivity.class, next).setup().get();
        ((EditText) a.findViewById(R.id.title)).setText(name);
        a.findViewById(R.id.save_btn).performClick();
        assertTrue(a.isFinishing());
        return DoitApp.persist().goalDao.findByName(name);
    }

    /**
     * Stores a project under the given goal UUID without opening any screen. The project gets a
     * random UUID of its own and the status "active".
     */
    private static Project project(String name, String goal) {
        Project p = new Project();
        p.setUuid(UUID.randomUUID().toString());
        p.setName(name);
        p.setStatus("active");
        p.setGoal(goal);
        DoitApp.persist().projectDao.createAndSaveLog(p);
        return p;
    }

    @Test
    public void goalsAreProOnly() {
        signUpAndLogin();
        HomeActivity home = home(BoxType.goals);
        // With no pay dates set, the add action must start no activity at all.
        shadowOf(home).clickMenuItem(R.id.action_add);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void createListAndCompleteGoalFromPager() {
        String email = proUser();
        HomeActivity home = home(BoxType.goals);
        Goal health = create(home, "Health");
        create(home, "Money");
        // Health gets one direct task (Run) and one project (Gym) that holds a task (Lift).
        // Completion must therefore reach tasks both directly and through a project.
        Task run = task("Run", null, health.getUuid(), null);
        Project gym = project("Gym", health.getUuid());
        Task lift = task("Lift", gym.getUuid(), null, null);

        // Built again so the list holds both goals just created.
        home = home(BoxType.goals);
        ListView list = content(home).getView().findViewById(R.id.list_view);
        list.performItemClick(null, row(list, "Health"), 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        GoalViewPagerActivity pager = Robolectric.buildActivity(GoalViewPagerActivity.class, open).setup().get();
        idle();
        ListView rows = pager.findViewById(R.id.list_view);
        shot(pager, "goal-pager");
        row(rows, "Run");
        row(rows, "Gym");
        // Ticks the check box of the first row in the pager's list. Once the prompt below is
        // answered, the goal, both tasks and the project must all be completed.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.check_box).performClick();
        // One answer: the pager's own question is not asked a second time.
        answer(pager, R.id.negative_btn);
        assertTrue(pager.isFinishing());
        assertTrue(DoitApp.persist().goalDao.findByUUID(health.getUuid()).isCompleted());
        assertTrue(reload(run).isCompleted() && reload(lift).isCompleted());
        assertTrue(DoitApp.persist().projectDao.findByUUID(gym.getUuid()).isCompleted());
        DoitApp.doitAPI().sync();
        // Two goals were created, Health and Money, and both must reach the server after the sync.
        assertEquals(2, server.items(email, "goals").size());
    }

    @Test
    public void trashAndCompleteCascadeToChildren() throws Exception {
        proUser();
        HomeActivity home = home(BoxType.goals);
        // Travel gets one of each case the trash must tell apart: a live task, a completed task, a
        // project with a task, and a completed project.
        Goal g = create(home, "Travel");
        Task live = task("Book", null, g.getUuid(), null);
        Task done = task("Pack", null, g.getUuid(), null);
        DoitApp.persist().taskDao.complete(reload(done));
        Project trip = project("Trip", g.getUuid());
        Task inTrip = task("Visa", trip.getUuid(), null, null);
        Project old = project("Old trip", g.getUuid());
        DoitApp.persist().projectDao.complete(old);

        home = home(BoxType.goals);
        Fragment f = content(home);
        action(f, select(f, "Travel"), R.id.action_trash);
        answer(home, R.id.negative_btn);
        // Live children go to the trash with the goal. Completed ones (Pack and Old trip) stay out
        // of the trash and only lose their link to the goal.
        assertTrue(DoitApp.persist().goalDao.findByUUID(g.getUuid()).isTrashed());
        assertTrue(reload(live).isTrashed() && reload(inTrip).isTrashed());
        assertTrue(DoitApp.persist().projectDao.findByUUID(trip.getUuid()).isTrashed());
        assertNull(reload(done).getGoal());
        assertFalse(reload(done).isTrashed());
        assertNull(DoitApp.persist().projectDao.findByUUID(old.getUuid()).getGoal());

        // completing with "mark as deleted" trashes the live children and completes the goal
        Goal h = create(home, "Home");
        Task paint = task("Paint", null, h.getUuid(), null);
        // The detail screen is opened straight from an intent carrying the goal, not through the
        // home list.
        GoalDetailActivity a = Robolectric.buildActivity(GoalDetailActivity.class,
                new Intent().putExtra("goal", h)).setup().get();
        a.findViewById(R.id.complete_btn).performClick();
        answer(a, R.id.positive_btn);
        assertTrue(DoitApp.persist().goalDao.findByUUID(h.getUuid()).isCompleted());
        assertTrue(reload(paint).isTrashed());
        assertTrue(a.isFinishing());
    }
}
