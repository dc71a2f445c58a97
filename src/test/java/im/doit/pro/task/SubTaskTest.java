/*
 * Walks one user through the subtask editor on the task detail screen, first as a free user and
 * then as a pro user. Each step (add, rename, complete, reorder in the sort dialog, delete) is
 * checked against the subtasks stored locally in position order and against the op logs it leaves.
 * A final sync checks what the inherited server holds and that the subtask op logs are emptied.
 */
package im.doit.pro.task;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Comparator;

import im.doit.pro.DoitTestBase;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.SubTask;
import im.doit.pro.model.Task;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

public class SubTaskTest extends DoitTestBase {

    /**
     * Setting the text alone is not enough: firing IME_ACTION_DONE runs the field's editor-action
     * handling, as the keyboard's Done key would.
     */
    private static void type(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static ArrayList<SubTask> stored(Task task) {
        // The DAO's order is not relied on; sorting by pos gives display order, so index 0 is the
        // first subtask shown.
        ArrayList<SubTask> list = DoitApp.persist().subTaskDao.findByTask(task.getUuid(), null);
        list.sort(Comparator.comparingLong(SubTask::getPos));
        return list;
    }

    @Test
    public void proUserAddsEditsCompletesSortsAndDeletesSubtasks() {
        String email = signUpAndLogin();
        // Not pro yet: the add field can't take focus.
        Task task = TaskDetailTest.newTask("Pack for camping", null);
        assertFalse(TaskDetailTest.open(task).findViewById(R.id.add_subtask).isFocusable());
        // Pay window from one day ago (86400000 ms) to 30 days ahead; the sync pulls it, and only
        // then does isValidPro turn true.
        long now = System.currentTimeMillis();
        server.setPayDates(email, now - 86400000L, now + 30 * 86400000L);
        DoitApp.doitAPI().sync();
        assertTrue(UserUtils.isValidPro());

        // The screen is opened again after the sync, so it is built while the user is already pro.
        TaskDetailActivity activity = TaskDetailTest.open(task);
        EditText add = activity.findViewById(R.id.add_subtask);
        type(add, "Tent");
        type(add, "Stove");
        // Whitespace-only input adds nothing, so the count stays at 2.
        type(add, "   ");
        assertEquals(2, stored(task).size());
        ViewGroup list = activity.findViewById(R.id.subtask_list);
        // Row 0 is "Tent"; it is renamed through its own inline title field.
        type((EditText) list.getChildAt(0).findViewById(R.id.subtask_edit_title), "Big tent");
        // Row 1, "Stove", is the one completed; the check after sorting finds it completed at
        // index 0.
        list.getChildAt(1).findViewById(R.id.subtask_complete_btn).performClick();

        activity.findViewById(R.id.subtask_sort_btn).performClick();
        Dialog sort = ShadowDialog.getLatestDialog();
        DragSortListView.DropListener drop = (DragSortListView.DropListener)
                ((DragSortListView) sort.findViewById(R.id.list_view)).getInputAdapter();
        // Moves the row at index 1 to index 0, so "Stove" goes ahead of "Big tent"; the new order
        // is read back through pos after the dialog closes.
        drop.drop(1, 0);
        sort.findViewById(R.id.close_btn).performClick();
        ArrayList<SubTask> sorted = stored(task);
        assertEquals("Stove", sorted.get(0).getTitle());
        assertNotNull(sorted.get(0).getCompleted());
        assertEquals("Big tent", sorted.get(1).getTitle());

        // Looked up again after sorting; row 1 is now "Big tent", which is deleted.
        list = activity.findViewById(R.id.subtask_list);
        list.getChildAt(1).findViewById(R.id.subtask_delete_btn).performClick();
        assertEquals(1, stored(task).size());
        // sorted was read before the delete, so index 1 still holds the deleted subtask's uuid.
        String deleted = sorted.get(1).getUuid();
        assertEquals(1, DoitApp.persist().opLogDao.findLogsByOpTypeAndItemId(OpLog.OpType.delete, deleted, null).size());
        assertEquals(1, DoitApp.persist().opLogDao.findLogsByOpTypeAndItemId(OpLog.OpType.complete, sorted.get(0).getUuid(), null).size());

        DoitApp.doitAPI().sync();
        // Two subtasks on the server while only one remains locally, so the deleted one is still
        // among the server's items.
        assertEquals(2, server.items(email, "subtasks").size());
        assertTrue(DoitApp.persist().opLogDao.findLogsByItemType(OpLog.ItemType.subtask).isEmpty());
    }
}
