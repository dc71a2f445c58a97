/*
 * Holds the shared helpers for the item screen tests. Tasks are written straight through taskDao,
 * and screens are built with Robolectric. The main looper is idled after each step that posts
 * work. The list and contextual-bar helpers find rows by item name and reach a fragment's private
 * action-mode fields by reflection, so they depend on those field names.
 */
package im.doit.pro.items;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.ActionMode;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import im.doit.pro.DoitTestBase;
import im.doit.pro.StartApp;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.Filter;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.ui.component.DMessageDialog;
import im.doit.pro.utils.BoxUtils;

/** Screen helpers of the item tests. */
abstract class ItemsTestBase extends DoitTestBase {

    static Task task(String title, String project, String goal, String context) {
        // Saves a task with attribute next and a random uuid. project, goal and context may be
        // null, and callers that set more fields must save again.
        Task t = new Task();
        t.setUuid(UUID.randomUUID().toString());
        t.setTitle(title);
        t.setAttribute(Attribute.next);
        t.setProject(project);
        t.setGoal(goal);
        t.setContext(context);
        DoitApp.persist().taskDao.createAndSaveLog(t);
        return t;
    }

    static Task reload(Task t) {
        // Reads the stored copy by uuid and repeat number, so assertions see what the DAO holds
        // rather than the caller's object.
        return DoitApp.persist().taskDao.findByUUIDAndRepeatNo(t.getUuid(), t.getRepeatNo());
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Home showing a drawer box (stored, or one of the goals/contexts/filters rows the drawer adds). */
    static HomeActivity home(BoxType type) {
        // A type with no stored box, such as the goals, contexts or filters rows, gets a box built
        // on the spot with only its type. It is then given view resources the same way a stored
        // box is.
        Box box = DoitApp.persist().boxDao.findByType(type);
        if (box == null) {
            box = new Box();
            box.setType(type);
        }
        BoxUtils.setBoxViewRes(box);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("box", box)).setup().get();
        // Idles so the content fragment is attached before callers look it up.
        idle();
        return home;
    }

    static Fragment content(Activity home) {
        return home.getFragmentManager().findFragmentByTag("d_fragment");
    }

    static int row(ListView list, String name) {
        // Returns the index of the first row whose Filter or BaseEntityWithPos name equals name,
        // skipping rows of any other kind. It throws AssertionError if there is no such row, so a
        // bare call asserts the row is listed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String n = item instanceof Filter ? ((Filter) item).getName()
                    : item instanceof BaseEntityWithPos ? ((BaseEntityWithPos) item).getName() : null;
            if (name.equals(n)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Long-presses the named row of a list fragment and returns the contextual bar it opens. */
    static ActionMode select(Fragment f, String name) throws Exception {
        ListView list = f.getView().findViewById(im.doit.pro.v4.R.id.list_view);
        // Calls the long-click listener directly with a null view, then reads the action mode the
        // fragment stored in its private mActionMode field.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, name), 0);
        return (ActionMode) field(f, "mActionMode");
    }

    /** Picks an item of the contextual bar as the bar itself would. */
    static void action(Fragment f, ActionMode mode, int itemId) throws Exception {
        ((ActionMode.Callback) field(f, "mActionModeCallback")).onActionItemClicked(mode,
                mode.getMenu().findItem(itemId));
        // Idles so any work the action posted, such as a prompt, is done before the caller checks
        // it.
        idle();
    }

    static void shot(Activity a, String name) {
        // Idles first so pending work is finished. The image goes to /tmp/items-<name>.png, and
        // any failure is rethrown as AssertionError so the test fails.
        idle();
        try {
            StartApp.screenshot(a, "/tmp/items-" + name + ".png");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, so the
        // named field must be declared on the runtime class itself.
        Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(o);
    }

    /** Clicks a button of the DMessageDialog the activity shows. */
    static void answer(Activity a, int buttonId) {
        // Idles before the lookup so the fragment tagged "dialog" has been added, and again after
        // the click so the choice takes effect.
        idle();
        DMessageDialog d = (DMessageDialog) a.getFragmentManager().findFragmentByTag("dialog");
        assertNotNull("no prompt", d);
        d.getView().findViewById(buttonId).performClick();
        idle();
    }
}
