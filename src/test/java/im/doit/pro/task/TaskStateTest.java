/*
 * Moves three tasks through trash, untrash, delete, complete and archive, then checks the local op
 * logs and the state the server holds after a sync. Two of the tasks belong to one goal, so
 * trashing the second one leaves the goal with nothing live and raises a prompt. A counter counts
 * the trash finish callbacks across both trash calls and the prompt's answer.
 */
package im.doit.pro.task;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.DialogFragment;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import im.doit.pro.DoitTestBase;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.controller.TrashTask;
import im.doit.pro.model.Goal;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.Task;
import im.doit.pro.v4.R;

public class TaskStateTest extends DoitTestBase {

    /**
     * Counts this task's op logs of one type.
     */
    private static int logs(OpLog.OpType type, Task task) {
        return DoitApp.persist().opLogDao.findLogsByOpTypeAndItemId(type, task.getUuid(), null).size();
    }

    /**
     * Reads a server timestamp; a missing key and JSON null both give 0, so "never set" compares
     * as 0.
     */
    private static long time(JsonObject item, String key) {
        return item.get(key) == null || item.get(key).isJsonNull() ? 0 : item.get(key).getAsLong();
    }

    @Test
    public void trashUntrashArchiveDeleteReachTheServer() {
        String email = signUpAndLogin();
        Goal goal = new Goal();
        goal.setUuid(UUID.randomUUID().toString());
        goal.setName("Tidy");
        DoitApp.persist().goalDao.createAndSaveLog(goal);
        Task a = TaskDetailTest.newTask("Sort mail", goal);
        Task b = TaskDetailTest.newTask("Sort books", goal);
        Task c = TaskDetailTest.newTask("Sort shoes", null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, because the lambda can only capture an effectively final local.
        final int[] finished = {0};
        TrashTask.TrashTaskFinishListener count = () -> finished[0]++;

        new TrashTask().trash(activity, a, count);
        ShadowLooper.idleMainLooper();
        // After the first trash, b is still live in the goal, so no prompt appears.
        assertNull(activity.getFragmentManager().findFragmentByTag("dialog"));
        new TrashTask().trash(activity, b, count);
        ShadowLooper.idleMainLooper();
        // The goal is left with nothing live: the prompt asks; "cancel" keeps the goal open.
        DialogFragment prompt = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        prompt.getView().findViewById(R.id.positive_btn).performClick();
        // Three callbacks from two trash calls plus the answer to the prompt.
        assertEquals(3, finished[0]);
        assertNull(DoitApp.persist().goalDao.findByUUID(goal.getUuid()).getCompleted());
        assertEquals(2, DoitApp.persist().taskDao.findTrash().size());

        DoitApp.persist().taskDao.untrash(a);
        DoitApp.persist().taskDao.delete(b);
        // c is completed before it is archived.
        DoitApp.persist().taskDao.complete(c);
        DoitApp.persist().taskDao.archive(c);
        // Untrashing keeps the earlier trash log: a has one of each.
        assertEquals(1, logs(OpLog.OpType.trash, a));
        assertEquals(1, logs(OpLog.OpType.untrash, a));
        assertEquals(1, logs(OpLog.OpType.delete, b));
        assertEquals(1, logs(OpLog.OpType.archive, c));

        DoitApp.doitAPI().sync();
        Map<String, JsonObject> byTitle = new HashMap<>();
        for (JsonObject item : server.items(email, "tasks")) {
            byTitle.put(item.get("title").getAsString(), item);
        }
        // The untrashed task reaches the server with no trash time, while the other two carry
        // delete and archive times.
        assertEquals(0, time(byTitle.get("Sort mail"), "trashed"));
        assertTrue(time(byTitle.get("Sort books"), "deleted") > 0);
        assertTrue(time(byTitle.get("Sort shoes"), "archived") > 0);
        // The sync drains every task op log.
        assertTrue(DoitApp.persist().opLogDao.findLogsByItemType(OpLog.ItemType.task).isEmpty());
    }
}
