/*
 * Checks projects made on the project detail screen and managed from the projects box and the
 * detail screen's complete button. create saves a name and reads the project back by name, giving
 * later steps its uuid. The tests link tasks by project uuid and check how activating, trashing
 * and completing a project carry over to those tasks. Some results are checked locally and some
 * after sync on the server's project items.
 */
package im.doit.pro.items;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.content.Intent;
import android.view.ActionMode;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.ProjectDetailActivity;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.ui.component.DMessageDialog;
import im.doit.pro.v4.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectsTest extends ItemsTestBase {

    private static Project create(String name) {
        // Opens a blank detail screen with no extras, for a new project.
        ProjectDetailActivity a = Robolectric.buildActivity(ProjectDetailActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.title)).setText(name);
        a.findViewById(R.id.save_btn).performClick();
        // The screen finishing is the sign the name was accepted; a refused name fails here.
        assertTrue(a.isFinishing());
        return DoitApp.persist().projectDao.findByName(name);
    }

    @Test
    public void createProjectFromDetailScreen() {
        String email = signUpAndLogin();
        ProjectDetailActivity a = Robolectric.buildActivity(ProjectDetailActivity.class).setup().get();
        EditText title = a.findViewById(R.id.title);
        // A name of only spaces keeps save disabled.
        title.setText("   ");
        assertFalse(a.findViewById(R.id.save_btn).isEnabled());
        create("Garden");
        create("Roof");
        DoitApp.doitAPI().sync();
        // Two projects were saved, so the server holds two project items after sync.
        assertEquals(2, server.items(email, "projects").size());
    }

    @Test
    public void listActivateAndTrashProjects() throws Exception {
        signUpAndLogin();
        Project garden = create("Garden");
        Project roof = create("Roof");
        Task shingles = task("Shingles", roof.getUuid(), null, null);
        HomeActivity home = home(BoxType.projects);
        Fragment f = content(home);
        shot(home, "projects-list");
        ActionMode mode = select(f, "Roof");
        MenuItem activate = mode.getMenu().findItem(R.id.action_activate);
        // For an active project the action's title reads "deactivate". Choosing it makes Roof
        // inactive.
        assertEquals(home.getString(R.string.deactivate), activate.getTitle());
        action(f, mode, R.id.action_activate);
        assertTrue(DoitApp.persist().projectDao.findByUUID(roof.getUuid()).isInactive());
        // Trashes Roof through a fresh selection, and the negative button confirms. Roof's task is
        // trashed too, while Garden is left untouched.
        action(f, select(f, "Roof"), R.id.action_trash);
        answer(home, R.id.negative_btn);
        assertTrue(DoitApp.persist().projectDao.findByUUID(roof.getUuid()).isTrashed());
        assertTrue(reload(shingles).isTrashed());
        assertFalse(DoitApp.persist().projectDao.findByUUID(garden.getUuid()).isTrashed());
    }

    private static ProjectDetailActivity open(Project p) {
        // Opens the detail screen for an existing project, passed in the "project" extra.
        return Robolectric.buildActivity(ProjectDetailActivity.class,
                new Intent().putExtra("project", p)).setup().get();
    }

    @Test
    public void completeProjectAsksAboutLiveTasks() {
        String email = signUpAndLogin();
        Project garden = create("Garden");
        Task seed = task("Seed", garden.getUuid(), null, null);
        Task water = task("Water", garden.getUuid(), null, null);
        ProjectDetailActivity a = open(garden);
        // With two live tasks, completing shows a prompt whose body is expected to mention the
        // count 2.
        a.findViewById(R.id.complete_btn).performClick();
        idle();
        DMessageDialog d = (DMessageDialog) a.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(((TextView) d.getView().findViewById(R.id.body)).getText().toString().contains("2"));
        // The negative button completes the project and both tasks, then closes the screen.
        answer(a, R.id.negative_btn);
        assertTrue(a.isFinishing());
        assertTrue(DoitApp.persist().projectDao.findByUUID(garden.getUuid()).isCompleted());
        assertTrue(reload(seed).isCompleted() && reload(water).isCompleted());
        DoitApp.doitAPI().sync();
        JsonObject sp = server.items(email, "projects").get(0);
        // After sync, the server's project carries a positive completed value.
        assertTrue(sp.get("completed").getAsLong() > 0);
    }

    @Test
    public void completeProjectRules() {
        signUpAndLogin();
        // no live task: completed at once, no prompt
        Project empty = create("Empty");
        ProjectDetailActivity a = open(empty);
        a.findViewById(R.id.complete_btn).performClick();
        idle();
        // No fragment tagged "dialog" was shown for a project without tasks.
        assertNull(a.getFragmentManager().findFragmentByTag("dialog"));
        assertTrue(DoitApp.persist().projectDao.findByUUID(empty.getUuid()).isCompleted());
        // "mark as deleted" trashes the live tasks; a completed task leaves the project alone
        Project roof = create("Roof");
        Task done = task("Done", roof.getUuid(), null, null);
        // Done is completed first, so only Live counts as a live task when the prompt is raised.
        DoitApp.persist().taskDao.complete(reload(done));
        Task live = task("Live", roof.getUuid(), null, null);
        a = open(roof);
        a.findViewById(R.id.complete_btn).performClick();
        // The positive button trashes Live and leaves Done alone, and the project is still
        // completed.
        answer(a, R.id.positive_btn);
        assertTrue(DoitApp.persist().projectDao.findByUUID(roof.getUuid()).isCompleted());
        assertTrue(reload(live).isTrashed());
        assertFalse(reload(done).isTrashed());
        // uncomplete from the same button
        a = open(DoitApp.persist().projectDao.findByUUID(roof.getUuid()));
        a.findViewById(R.id.complete_btn).performClick();
        assertFalse(DoitApp.persist().projectDao.findByUUID(roof.getUuid()).isCompleted());
    }
}
