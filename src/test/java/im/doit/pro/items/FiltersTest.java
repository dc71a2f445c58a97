/*
 * Checks saved filters: the filters box lists them, opening one shows a pager of matching tasks,
 * and findByFilter applies each rule. Tasks come from task and, when they need more fields, are
 * saved a second time with updateAndSaveLog. filterRules builds one Filter and changes one rule at
 * a time, resetting the previous rule to null. That way each assertion sees only the status plus a
 * single rule.
 */
package im.doit.pro.items;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.FilterViewPagerActivity;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.model.Filter;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.v4.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersTest extends ItemsTestBase {

    private static Task prioritized(String title, int priority) {
        // task has already stored the row, so the priority needs a second save.
        Task t = task(title, null, null, null);
        t.setPriority(priority);
        DoitApp.persist().taskDao.updateAndSaveLog(t);
        return t;
    }

    private static ListView list(android.app.Activity a) {
        return a.findViewById(R.id.list_view);
    }

    @Test
    public void filterListOpensPagerWithItsTasks() {
        signUpAndLogin();
        prioritized("Pay rent", 3);
        prioritized("Call mum", 3);
        prioritized("Tidy desk", 1);
        // Old bill also has priority 3 but is completed, and "High priority" is expected to return
        // only 2 tasks.
        Task done = prioritized("Old bill", 3);
        DoitApp.persist().taskDao.complete(reload(done));

        HomeActivity home = home(BoxType.filters);
        ListView filters = content(home).getView().findViewById(R.id.list_view);
        // row throws unless "Due this week" is listed, so this checks that the filter exists.
        row(filters, "Due this week");
        filters.performItemClick(null, row(filters, "High priority"), 0);
        FilterViewPagerActivity pager = Robolectric.buildActivity(FilterViewPagerActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("High priority", pager.getActionBar().getTitle());
        shot(pager, "filter-pager");
        row(list(pager), "Pay rent");
        row(list(pager), "Call mum");
        // Takes the listed filter's uuid, fetches that filter from filterDao and counts its tasks
        // directly.
        assertEquals(2, DoitApp.persist().taskDao.findByFilter(
                DoitApp.persist().filterDao.findByUUID(((Filter) filters.getAdapter().getItem(
                        row(filters, "High priority"))).getUuid())).size());
        assertEquals(View.GONE, pager.findViewById(R.id.empty_wrap).getVisibility());
    }

    private static ArrayList<String> titles(Filter f) {
        ArrayList<String> out = new ArrayList<>();
        for (Task t : DoitApp.persist().taskDao.findByFilter(f)) {
            out.add(t.getTitle());
        }
        // Sorting makes the assertions independent of the order findByFilter returns tasks in.
        java.util.Collections.sort(out);
        return out;
    }

    @Test
    public void filterRules() {
        signUpAndLogin();
        Task a = task("A", null, null, "ctxA");
        a.setPriority(1);
        a.setTags(new ArrayList<>(Arrays.asList("red")));
        DoitApp.persist().taskDao.updateAndSaveLog(a);
        Task b = task("B", null, null, "ctxB");
        b.setPriority(2);
        b.setTags(new ArrayList<>(Arrays.asList("blue", "red")));
        DoitApp.persist().taskDao.updateAndSaveLog(b);
        Task c = task("C", null, null, null);
        c.setPriority(3);
        DoitApp.persist().taskDao.updateAndSaveLog(c);
        // D is in ctxA but completed, so it shows only once the status is completed.
        DoitApp.persist().taskDao.complete(reload(task("D", null, null, "ctxA")));

        Filter f = new Filter();
        f.setStatus("uncompleted");
        // A null entry in the contexts list matches tasks with no context. So ctxA plus null gives
        // A and C, and null alone gives only C.
        f.setContexts(new ArrayList<>(Arrays.asList("ctxA", null)));
        assertEquals(Arrays.asList("A", "C"), titles(f));
        f.setContexts(new ArrayList<>(Arrays.asList((String) null, null)));
        assertEquals(Arrays.asList("C"), titles(f));
        f.setContexts(null);
        // An "in" sender rule with an empty email list is expected to keep all three open tasks.
        f.setJsonSenders("{\"action\":\"in\",\"email\":[]}");
        assertEquals(Arrays.asList("A", "B", "C"), titles(f));
        f.setJsonSenders(null);
        // Priorities 1 and 3 give A and C and leave out B, which has priority 2.
        f.setPriorities(new ArrayList<>(Arrays.asList(1, 3)));
        assertEquals(Arrays.asList("A", "C"), titles(f));
        f.setPriorities(null);
        // Tags match if any listed tag matches: "blue" picks B and "nope" picks nothing. A null
        // tag picks the untagged task, C.
        f.setTags(new ArrayList<>(Arrays.asList("blue", "nope")));
        assertEquals(Arrays.asList("B"), titles(f));
        f.setTags(new ArrayList<>(Arrays.asList((String) null)));
        assertEquals(Arrays.asList("C"), titles(f));
        f.setTags(null);
        // With only the completed status set, D is the single match.
        f.setStatus("completed");
        assertEquals(Arrays.asList("D"), titles(f));
    }
}
