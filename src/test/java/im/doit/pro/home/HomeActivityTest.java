/*
 * Builds Home with Robolectric and drives the drawer through the action bar's home item and the
 * drawer's ListView. Results are read from the fragment manager's d_fragment, the action bar and
 * DoitApp's current box. Menu visibility is read by preparing a fresh RoboMenu for each box, and
 * back is sent as key events.
 */
package im.doit.pro.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import im.doit.pro.StartApp;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.FilterListFragment;
import im.doit.pro.activity.GoalListFragment;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.ProjectListFragment;
import im.doit.pro.activity.TaskContextListFragment;
import im.doit.pro.activity.TaskListFragment;
import im.doit.pro.model.Box;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.v4.R;

/** Home's drawer of boxes, the content per box, its menu and back twice to exit. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest extends HomeTestBase {

    @Test
    public void drawerShowsBoxCountsAndEachBoxGetsItsContent() throws Exception {
        String email = signUpAndLogin();
        task(BoxType.today, "Buy milk", 0);
        task(BoxType.today, "Call Bob", 0);
        task(BoxType.inbox, "Idea", 0);
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // Home starts on a task list; rows include group headers, so 3 counts shown rows, and the
        // list's text is the failure message.
        assertTrue(a.getFragmentManager().findFragmentByTag("d_fragment") instanceof TaskListFragment);
        assertEquals(rows(list(a)).toString(), 3, rows(list(a)).size());

        String[][] boxes = {{"Projects", ProjectListFragment.class.getName()},
                {"Goals", GoalListFragment.class.getName()}, {"Contexts", TaskContextListFragment.class.getName()},
                {"Filters", FilterListFragment.class.getName()}, {"Next", TaskListFragment.class.getName()}};
        for (String[] box : boxes) {
            // The home item opens the drawer, and frames lets its slide finish before the rows are
            // read.
            a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            frames(a);
            assertEquals(email, a.getActionBar().getSubtitle());
            ListView menu = a.findViewById(R.id.menu_list);
            // Scrolls the drawer to the top so its first rows are laid out as children.
            menu.setSelection(0);
            frames(a);
            Map<String, String> counts = new HashMap<>();
            for (int i = 0; i < menu.getChildCount(); i++) {
                View row = menu.getChildAt(i);
                String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
                View count = row.findViewById(R.id.count_wrap);
                // Only rows with a visible count are collected; with tasks in Inbox and Today
                // only, those two are the only counts expected.
                if (count != null && count.getVisibility() == View.VISIBLE) {
                    counts.put(name, ((TextView) row.findViewById(R.id.count_total)).getText().toString());
                }
            }
            assertEquals(Map.of("Inbox", "1", "Today", "2"), counts);
            if (box == boxes[0]) {
                StartApp.screenshot(a, "/tmp/home-c1-drawer.png");
            }
            int pos = 0;
            // Finds the box's position by type; the type is the lower-cased label, so Projects
            // gives projects.
            while (((Box) menu.getItemAtPosition(pos)).getType() != BoxType.valueOf(box[0].toLowerCase())) {
                pos++;
            }
            menu.setSelection(pos);
            frames(a);
            // performItemClick needs the row's view, whose child index is the position less the
            // first visible one after setSelection scrolled.
            menu.performItemClick(menu.getChildAt(pos - menu.getFirstVisiblePosition()), pos, 0);
            frames(a);
            assertEquals(box[0], a.getActionBar().getTitle());
            assertEquals(box[1], a.getFragmentManager().findFragmentByTag("d_fragment").getClass().getName());
            assertEquals(BoxType.valueOf(box[0].toLowerCase()), DoitApp.currentBox().getType());
        }
        StartApp.screenshot(a, "/tmp/home-c1-next.png");
    }

    @Test
    public void menuFitsTheBoxAndBackTwiceExits() {
        signUpAndLogin();
        HomeActivity a = home(BoxType.today);
        int[] items = {R.id.action_add, R.id.action_daily_plan, R.id.action_groupby, R.id.action_tag_filter,
                R.id.action_nextbox_show_mode, R.id.action_archive, R.id.action_empty};
        // One digit per id in items, in that order, 1 for visible. Today's 1111000 shows add,
        // daily plan, group by and tag filter, while Trash's 0001001 shows only tag filter and
        // empty.
        Map<BoxType, String> expected = Map.of(BoxType.today, "1111000", BoxType.next, "1011100",
                BoxType.completed, "0011010", BoxType.trash, "0001001", BoxType.projects, "1000000");
        for (Map.Entry<BoxType, String> e : expected.entrySet()) {
            Box box = DoitApp.persist().boxDao.findByType(e.getKey());
            DoitApp.setCurrentBox(box);
            // A fresh menu for each box keeps one box's visibility from carrying over.
            Menu menu = new RoboMenu(a);
            a.onPrepareOptionsMenu(menu);
            StringBuilder shown = new StringBuilder();
            for (int id : items) {
                shown.append(menu.findItem(id).isVisible() ? 1 : 0);
            }
            assertEquals(e.getKey().toString(), e.getValue(), shown.toString());
        }

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only shows a toast, and a second back finishes the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(a.isFinishing());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }
}
