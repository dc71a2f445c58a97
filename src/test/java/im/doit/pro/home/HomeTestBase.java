/*
 * Gives the Home and list tests shared steps. These make tasks through the same factory the add
 * screen uses, open Home on a box, and advance the main looper and draw frames so animations move.
 * Others send touches and read the list's rows, its multi-select action mode and the app's
 * dialogs. Every helper is static, acts on the main looper or the activity passed in, and keeps no
 * state.
 */
package im.doit.pro.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import im.doit.pro.DoitTestBase;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.listview.ListViewAdapter;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.Filter;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

/** Steps shared by the Home and list tests: tasks made as the add screen makes them, and the screen's parts. */
abstract class HomeTestBase extends DoitTestBase {

    static Task task(BoxType box, String name, int priority, String... tags) {
        // Creates the task through TaskUtils.createTask in the stored box of that type. It sets
        // name and priority, and replaces tags only when some are given, copied into a mutable
        // list.
        Task t = TaskUtils.createTask(DoitApp.persist().boxDao.findByType(box), null, null, null);
        t.setName(name);
        t.setPriority(priority);
        if (tags.length > 0) {
            t.setTags(new ArrayList<>(Arrays.asList(tags)));
        }
        DoitApp.persist().taskDao.createAndSaveLog(t);
        return t;
    }

    /** Home opened on a box, as the widgets open it; goals, contexts and filters are not stored. */
    static HomeActivity home(BoxType type) {
        Box box = DoitApp.persist().boxDao.findByType(type);
        // A box not found by type gets a bare one of that type, and view resources are set on it
        // in both cases before it goes into the intent.
        if (box == null) {
            box = new Box();
            box.setType(type);
        }
        BoxUtils.setBoxViewRes(box);
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("box", box)).setup().get();
        idle();
        return a;
    }

    static void idle() {
        // Runs every task due on the main looper now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer's slide run: it moves on each drawn frame. */
    static void frames(Activity a) {
        // Draws the whole window into a 320 by 470 bitmap thirty times, 20 ms of looper time
        // apart, 600 ms in all; the draw is what moves the slide.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            a.getWindow().getDecorView().draw(canvas);
        }
        idle();
    }

    /** Runs self-reposting animations (the list's drop) with the clock moving on. */
    static void animate() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 300 steps of 2 ms (600 ms of clock), stopping once the looper is idle, so
        // animations that keep reposting still end.
        for (int i = 0; i < 300 && !looper.isIdle(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(2));
            looper.runOneTask();
        }
    }

    static void touch(Activity a, int action, float x, float y, long down) {
        // The event time is now and the down time is the gesture's start, so passing one down
        // value ties the down, move and up events into a gesture.
        a.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    static DragSortListView list(Activity a) {
        return a.findViewById(R.id.list_view);
    }

    /** The shown rows: group headers in brackets, the rest by name. */
    static List<String> rows(ListView lv) {
        List<String> rows = new ArrayList<>();
        // Walks the adapter rather than the child views, so rows off screen are listed too.
        // Filters appear by name, headers in brackets, and a tag filter row as #filter.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof Filter) {
                rows.add(((Filter) o).getName());
            } else {
                BaseEntityWithPos e = (BaseEntityWithPos) o;
                rows.add(e.isGrouper() ? "[" + e.getName() + "]" : e.isTagFilter() ? "#filter" : e.getName());
            }
        }
        return rows;
    }

    static int row(ListView lv, String name) {
        // Gives -1 when no row has that text.
        return rows(lv).indexOf(name);
    }

    static ListView dialogList() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
    }

    static ActionMode actionMode(DragSortListView lv) throws Exception {
        // mActionMode is private to ListViewAdapter, so it is read by reflection from the list's
        // input adapter.
        Field f = ListViewAdapter.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(lv.getInputAdapter());
    }

    /** Long-presses the first row, taps the others: the multi-select of the list. */
    static ActionMode select(DragSortListView lv, String... names) throws Exception {
        for (int i = 0; i < names.length; i++) {
            int pos = row(lv, names[i]);
            if (i == 0) {
                // The long press goes straight to the listener, since it is what starts the
                // selection mode. Later rows are plain clicks, and getChildAt(pos) takes the rows
                // as laid out from the top.
                lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, 0);
            } else {
                lv.performItemClick(lv.getChildAt(pos), pos, 0);
            }
        }
        idle();
        return actionMode(lv);
    }

    /** Presses a button of the app's message dialog shown under tag. */
    static void press(Activity a, String tag, int button) {
        // Finds the dialog fragment by its tag and clicks the button view in its dialog directly.
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        d.getDialog().findViewById(button).performClick();
        idle();
    }
}
