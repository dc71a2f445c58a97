/*
 * Checks tags through the task tag picker dialog and the project pager's tag filter. newTag types
 * a name into the picker's add field and fires the Done editor action, the way a keyboard would.
 * The first test expects a repeated name not to be taken, and two tags to be stored and synced.
 * The second test tags project tasks and expects the filter dialog to narrow the pager's list.
 */
package im.doit.pro.items;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.ProjectViewPagerActivity;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.v4.R;

public class TagsTest extends ItemsTestBase {

    private static void newTag(Dialog d, String name) {
        EditText add = d.findViewById(R.id.add);
        add.setText(name);
        add.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void createTagsInTaskTagPicker() {
        String email = signUpAndLogin();
        Task t = task("Buy paint", null, null, null);
        TaskDetailActivity a = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent().putExtra("task", reload(t))).setup().get();
        idle();
        a.findViewById(R.id.tags).performClick();
        // The tag picker is taken as the most recently shown dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        newTag(d, "urgent");
        newTag(d, "home");
        newTag(d, "urgent");
        // The repeated "urgent" is not taken: it is still in the field afterwards.
        assertEquals("urgent", ((EditText) d.findViewById(R.id.add)).getText().toString());
        d.findViewById(R.id.ok_btn).performClick();
        idle();
        // Exactly two tags are stored, and the task holds both with no duplicate.
        assertEquals(2, DoitApp.persist().tagDao.findAll().size());
        ArrayList<String> tags = reload(t).getTags();
        assertTrue(tags.containsAll(Arrays.asList("urgent", "home")) && tags.size() == 2);
        DoitApp.doitAPI().sync();
        assertEquals(2, server.items(email, "tags").size());
    }

    @Test
    public void tagFilterNarrowsProjectTasks() {
        signUpAndLogin();
        Project p = new Project();
        p.setUuid(UUID.randomUUID().toString());
        p.setName("House");
        p.setStatus("active");
        DoitApp.persist().projectDao.createAndSaveLog(p);
        // Each spec is a title followed by its tags. Rest has none, so it is saved only once, by
        // task.
        for (String[] spec : new String[][]{{"Paint", "urgent"}, {"Sweep", "home"}, {"Fix", "urgent", "home"}, {"Rest"}}) {
            Task t = task(spec[0], p.getUuid(), null, null);
            if (spec.length > 1) {
                t.setTags(new ArrayList<>(Arrays.asList(spec).subList(1, spec.length)));
                DoitApp.persist().taskDao.updateAndSaveLog(t);
            }
        }
        ProjectViewPagerActivity pager = Robolectric.buildActivity(ProjectViewPagerActivity.class,
                new Intent().putExtra("project", p)).setup().get();
        idle();
        ListView rows = pager.findViewById(R.id.list_view);
        shadowOf(pager).clickMenuItem(R.id.action_tag_filter);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView tagRows = d.findViewById(R.id.list_view);
        int urgent = -1;
        // Finds the urgent row by its value rather than by position. urgent stays -1 if the tag is
        // not listed.
        for (int i = 0; i < tagRows.getAdapter().getCount(); i++) {
            if ("urgent".equals(tagRows.getAdapter().getItem(i))) urgent = i;
        }
        tagRows.performItemClick(null, urgent, 0);
        d.findViewById(R.id.ok_btn).performClick();
        idle();
        // Only the tasks tagged urgent remain, Fix and Paint, compared in sorted order.
        assertEquals(Arrays.asList("Fix", "Paint"), taskTitles(rows));
        shadowOf(pager).clickMenuItem(R.id.action_tag_filter);
        ListView again = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // Row 1 of the reopened dialog is clicked with no OK press. The list is then expected to
        // show only Rest, the task with no tags.
        again.performItemClick(null, 1, 0);
        idle();
        assertEquals(Arrays.asList("Rest"), taskTitles(rows));
    }

    private static ArrayList<String> taskTitles(ListView rows) {
        // Collects the titles of Task rows only, skips any other row object, and sorts the result.
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object o = rows.getAdapter().getItem(i);
            if (o instanceof Task) out.add(((Task) o).getTitle());
        }
        java.util.Collections.sort(out);
        return out;
    }
}
