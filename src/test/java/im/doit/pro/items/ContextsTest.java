/*
 * Checks contexts through the home drawer's contexts box, the context detail screen and the
 * context pager. add opens the detail screen from the home menu, saves a name and reads the
 * context back by name, which is how later steps get its uuid. The first test links a task and a
 * project to a context and renames the context from the pager. It then trashes the context from
 * the list's contextual bar and expects both links cleared and two contexts on the server. The
 * second test checks that a position beyond int range is kept exactly.
 */
package im.doit.pro.items;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.TaskContextDetailActivity;
import im.doit.pro.activity.TaskContextViewPagerActivity;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.utils.Constants;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.v4.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContextsTest extends ItemsTestBase {

    /** Types a name into the context detail screen the intent opens and presses Save. */
    private static TaskContextDetailActivity save(Intent open, String name) {
        // Returns the activity so the caller can read isFinishing: true means the name was
        // accepted, false means it was refused.
        TaskContextDetailActivity a = Robolectric.buildActivity(TaskContextDetailActivity.class, open).setup().get();
        ((EditText) a.findViewById(R.id.title)).setText(name);
        a.findViewById(R.id.save_btn).performClick();
        return a;
    }

    private static TaskContext add(HomeActivity home, String name) {
        shadowOf(home).clickMenuItem(R.id.action_add);
        // add requires the save to be accepted, so a refused name fails here rather than later.
        assertTrue(save(shadowOf(home).getNextStartedActivity(), name).isFinishing());
        return DoitApp.persist().taskContextDao.findByName(name);
    }

    @Test
    public void createOpenRenameAndDeleteContext() throws Exception {
        String email = signUpAndLogin();
        HomeActivity home = home(BoxType.contexts);
        TaskContext office = add(home, "Office");
        add(home, "Phone");
        // a second "Office" is refused
        shadowOf(home).clickMenuItem(R.id.action_add);
        // A duplicate name keeps the detail screen open.
        assertFalse(save(shadowOf(home).getNextStartedActivity(), "Office").isFinishing());
        Task call = task("Call Bob", null, null, office.getUuid());
        Project p = new Project();
        p.setUuid(UUID.randomUUID().toString());
        p.setName("Move");
        p.setStatus("active");
        p.setContext(office.getUuid());
        DoitApp.persist().projectDao.createAndSaveLog(p);

        // Home is rebuilt so the list picks up the contexts added above.
        home = home(BoxType.contexts);
        Fragment f = content(home);
        ListView list = f.getView().findViewById(R.id.list_view);
        list.performItemClick(null, row(list, "Office"), 0);
        ActivityController<TaskContextViewPagerActivity> pagerCtl = Robolectric.buildActivity(
                TaskContextViewPagerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        TaskContextViewPagerActivity pager = pagerCtl.get();
        // Runs the queued main-looper work so the pager's list is filled before rows are read.
        idle();
        ListView rows = pager.findViewById(R.id.list_view);
        // row throws unless "Call Bob" is listed, so this line alone checks that the task shows
        // under Office.
        row(rows, "Call Bob");
        assertEquals(View.GONE, pager.findViewById(R.id.empty_wrap).getVisibility());
        shot(pager, "context-pager");
        rows.performItemClick(null, 0, 0);
        // The first row opens the context detail screen. Renaming it to Work keeps the same uuid.
        assertTrue(save(shadowOf(pager).getNextStartedActivity(), "Work").isFinishing());
        assertEquals("Work", DoitApp.persist().taskContextDao.findByUUID(office.getUuid()).getName());

        home = home(BoxType.contexts);
        f = content(home);
        action(f, select(f, "Work"), R.id.action_trash);
        // The prompt's negative button is the one that goes ahead with the delete.
        answer(home, R.id.negative_btn);
        assertTrue(DoitApp.persist().taskContextDao.findByUUID(office.getUuid()).isDeleted());
        // Resuming the open pager after its context is deleted makes the pager finish.
        pagerCtl.pause().resume();
        assertTrue(pager.isFinishing());
        assertNull(reload(call).getContext());
        assertNull(DoitApp.persist().projectDao.findByUUID(p.getUuid()).getContext());
        assertNotNull(DoitApp.persist().taskContextDao.findByName("Phone"));
        DoitApp.doitAPI().sync();
        // Only two contexts were ever created, so the deleted one still counts among the server's
        // items.
        assertEquals(2, server.items(email, "contexts").size());
    }

    @Test
    public void contextKeepsItsPositionBeyondIntRange() {
        signUpAndLogin();
        // 3L << 31 is 6442450944, past Integer.MAX_VALUE. The new context's pos must equal exactly
        // that plus Constants.GAP, so the sum must be kept as a long without truncation.
        PrefUtils.updateMaxPosition(3L << 31);
        HomeActivity home = home(BoxType.contexts);
        TaskContext late = add(home, "Late");
        assertEquals((3L << 31) + Constants.GAP, DoitApp.persist().taskContextDao.findByUUID(late.getUuid()).getPos());
    }
}
