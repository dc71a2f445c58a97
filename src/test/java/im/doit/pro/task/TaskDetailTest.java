/*
 * Drives the task detail screen the way a user would: creating a task, editing its project,
 * context, tags, dates and times through dialogs, and completing or uncompleting it. After each
 * flow the tests check the store and the operation log, and in one test the server too. The edit
 * test reads the dialog changes back from the store without pressing save. The static helpers
 * newTask, open, daysFromToday and clickRow are package-visible, and the other tests in this
 * package use them.
 */
package im.doit.pro.task;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import java.util.List;

import com.google.gson.JsonObject;

import im.doit.pro.DoitTestBase;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.model.Goal;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.Project;
import im.doit.pro.model.TaskContext;
import im.doit.pro.utils.TaskUtils;
import androidx.fragment.app.DialogFragment;
import im.doit.pro.model.Task;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

public class TaskDetailTest extends DoitTestBase {

    @Test
    public void createTaskFromScreenIsSavedAndSynced() {
        String email = signUpAndLogin();
        TaskDetailActivity activity = Robolectric.buildActivity(TaskDetailActivity.class).setup().get();
        // Runs queued main-thread work so the screen finishes setting up before any click.
        ShadowLooper.idleMainLooper();
        // Saving before a title is typed must not create a task, because the inbox later holds
        // exactly one.
        activity.findViewById(R.id.save_btn).performClick();
        ((EditText) activity.findViewById(R.id.title)).setText("Buy milk");
        EditText notes = activity.findViewById(R.id.notes);
        notes.setText("two litres");
        // The field's drawable state follows whether it holds text.
        assertTrue(Arrays.stream(notes.getDrawableState()).anyMatch(s -> s == R.attr.state_contain_content));
        // One click on priority gives priority 1.
        activity.findViewById(R.id.priority).performClick();
        activity.findViewById(R.id.save_btn).performClick();
        assertTrue(activity.isFinishing());
        List<Task> inbox = DoitApp.persist().taskDao.findInbox();
        assertEquals(1, inbox.size());
        Task task = inbox.get(0);
        assertEquals("Buy milk", task.getTitle());
        assertEquals("two litres", task.getNotes());
        assertEquals(1, task.getPriority());
        // Exactly one create entry is logged for the new task. After the sync, the server holds
        // one task with the same title.
        assertEquals(1, DoitApp.persist().opLogDao.findLogsByOpTypeAndItemId(OpLog.OpType.create, task.getUuid(), null).size());
        DoitApp.doitAPI().sync();
        List<JsonObject> items = server.items(email, "tasks");
        assertEquals(1, items.size());
        assertEquals("Buy milk", items.get(0).get("title").getAsString());
    }

    @Test
    public void editTaskThroughDialogsSavesEachChange() {
        signUpAndLogin();
        Project project = new Project();
        project.setUuid(UUID.randomUUID().toString());
        project.setName("Garden");
        DoitApp.persist().projectDao.createAndSaveLog(project);
        TaskContext context = new TaskContext();
        context.setUuid(UUID.randomUUID().toString());
        context.setName("Home");
        DoitApp.persist().taskContextDao.createAndSaveLog(context);
        // The task is stored with no project, context or dates, so each of these can only come
        // from the dialogs below.
        Task task = TaskUtils.createTask(null, null, null, null);
        task.setTitle("Plant roses");
        DoitApp.persist().taskDao.createAndSaveLog(task);

        TaskDetailActivity activity = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent().putExtra("task", task)).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.edit_more).performClick();
        activity.findViewById(R.id.project).performClick();
        clickRow(ShadowDialog.getLatestDialog(), "Garden");
        activity.findViewById(R.id.context).performClick();
        clickRow(ShadowDialog.getLatestDialog(), "Home");
        activity.findViewById(R.id.tags).performClick();
        Dialog tags = ShadowDialog.getLatestDialog();
        EditText newTag = tags.findViewById(R.id.add);
        newTag.setText("outdoor");
        // The keyboard's done action adds the tag, and ok then closes the dialog.
        newTag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        tags.findViewById(R.id.ok_btn).performClick();
        ((CompoundButton) activity.findViewById(R.id.switch_btn)).setChecked(false);
        activity.findViewById(R.id.start_time).performClick();
        // The start time first asks for a kind of date. Choosing scheduled opens a date dialog,
        // which then becomes the latest dialog.
        clickRow(ShadowDialog.getLatestDialog(), activity.getString(R.string.scheduled));
        Dialog start = ShadowDialog.getLatestDialog();
        start.findViewById(R.id.tomorrow_btn).performClick();
        start.findViewById(R.id.ok_btn).performClick();
        activity.findViewById(R.id.deadline).performClick();
        Dialog end = ShadowDialog.getLatestDialog();
        end.findViewById(R.id.next_week_btn).performClick();
        end.findViewById(R.id.ok_btn).performClick();
        activity.findViewById(R.id.estimated_time).performClick();
        ShadowLooper.idleMainLooper();
        // The picker is found under "time_dialog" in the support fragment manager, and its dialog
        // is a TimePickerDialog.
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("time_dialog")).getDialog();
        // 1 hour 30 minutes is stored as 90 minutes.
        picker.updateTime(1, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Task saved = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(task.getUuid(), null);
        assertEquals(project.getUuid(), saved.getProject());
        assertEquals(context.getUuid(), saved.getContext());
        assertEquals("outdoor", saved.getTags().get(0));
        assertFalse(saved.isAllDay());
        // The start must be tomorrow (1 day) and the deadline next week (7 days), as counted by
        // daysFromToday.
        assertEquals(1, daysFromToday(saved.getStartAt()));
        assertEquals(7, daysFromToday(saved.getEndAt()));
        assertEquals(90, saved.getEstimatedTime());
        assertFalse(DoitApp.persist().opLogDao.findLogsByOpTypeAndItemId(OpLog.OpType.update, task.getUuid(), null).isEmpty());

        // An emptied title is not saved: the screen stays open asking for one.
        ((EditText) activity.findViewById(R.id.title)).setText("");
        activity.findViewById(R.id.back_btn).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.title_required), ((EditText) activity.findViewById(R.id.title)).getHint().toString());
        assertEquals("Plant roses", DoitApp.persist().taskDao.findByUUIDAndRepeatNo(task.getUuid(), null).getTitle());
    }

    @Test
    public void completeLastTaskOfGoalPromptsToCompleteGoal() {
        signUpAndLogin();
        Goal goal = new Goal();
        goal.setUuid(UUID.randomUUID().toString());
        goal.setName("Fit");
        DoitApp.persist().goalDao.createAndSaveLog(goal);
        Task run = newTask("Run", goal);
        Task swim = newTask("Swim", goal);

        // A live task is left in the goal: no prompt.
        TaskDetailActivity first = open(run);
        first.findViewById(R.id.complete_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(first.isFinishing());
        // The goal prompt is looked up under "dialog" in the platform fragment manager, not the
        // support one that holds the time picker. With Swim still live, no prompt exists.
        assertNull(first.getFragmentManager().findFragmentByTag("dialog"));
        assertNotNull(DoitApp.persist().taskDao.findByUUIDAndRepeatNo(run.getUuid(), null).getCompleted());
        assertEquals(1, DoitApp.persist().opLogDao.findLogsByOpTypeAndItemId(OpLog.OpType.complete, run.getUuid(), null).size());

        TaskDetailActivity last = open(swim);
        last.findViewById(R.id.complete_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The screen stays open under the prompt and closes once it is answered.
        assertFalse(last.isFinishing());
        android.app.DialogFragment prompt = (android.app.DialogFragment) last.getFragmentManager().findFragmentByTag("dialog");
        // Answering with the negative button closes the screen, and the goal must still end up
        // completed.
        prompt.getView().findViewById(R.id.negative_btn).performClick();
        assertTrue(last.isFinishing());
        assertNotNull(DoitApp.persist().goalDao.findByUUID(goal.getUuid()).getCompleted());

        // Uncomplete from the screen, then fill in the time spent on the completed task.
        TaskDetailActivity again = open(DoitApp.persist().taskDao.findByUUIDAndRepeatNo(run.getUuid(), null));
        again.findViewById(R.id.complete_btn).performClick();
        assertNull(DoitApp.persist().taskDao.findByUUIDAndRepeatNo(run.getUuid(), null).getCompleted());
        assertEquals(1, DoitApp.persist().opLogDao.findLogsByOpTypeAndItemId(OpLog.OpType.uncomplete, run.getUuid(), null).size());
        // Swim is completed by now. Its spent time is set through the same time picker, where 0:45
        // gives 45 minutes.
        TaskDetailActivity done = open(DoitApp.persist().taskDao.findByUUIDAndRepeatNo(swim.getUuid(), null));
        done.findViewById(R.id.spent_time).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) done.getSupportFragmentManager()
                .findFragmentByTag("time_dialog")).getDialog();
        picker.updateTime(0, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(45, DoitApp.persist().taskDao.findByUUIDAndRepeatNo(swim.getUuid(), null).getSpentTime());
    }

    /**
     * Creates and stores a titled task with the same TaskUtils factory used above, placed under
     * the goal when one is given.
     */
    static Task newTask(String title, Goal goal) {
        Task task = TaskUtils.createTask(null, goal, null, null);
        task.setTitle(title);
        DoitApp.persist().taskDao.createAndSaveLog(task);
        return task;
    }

    /**
     * Builds the detail screen with the task passed as the "task" extra. It then runs the main
     * looper so the screen is ready for clicks.
     */
    static TaskDetailActivity open(Task task) {
        TaskDetailActivity activity = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent().putExtra("task", task)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Counts whole days from the start of today by dividing the millisecond gap by 86400000. For
     * example, tomorrow at 15:00 is 39 hours on, which truncates to 1. Division truncates toward
     * zero, so any time today gives 0, and so does any time less than a day before today.
     */
    static int daysFromToday(Calendar date) {
        return (int) ((date.getTimeInMillis() - DateUtils.startOfToday().getTimeInMillis()) / 86400000L);
    }

    /** Clicks the row of a dialog's list whose text is the given one. */
    static void clickRow(Dialog dialog, String text) {
        // list_view may be a ListView or a plain ViewGroup. A ListView is handled through its
        // adapter.
        ViewGroup list = dialog.findViewById(R.id.list_view);
        android.widget.ListView listView = list instanceof android.widget.ListView ? (android.widget.ListView) list : null;
        int count = listView != null ? listView.getAdapter().getCount() : list.getChildCount();
        for (int i = 0; i < count; i++) {
            // For a ListView, each row is built from the adapter with no recycled view. For a
            // plain group, its own children are used.
            View row = listView != null ? listView.getAdapter().getView(i, null, list) : list.getChildAt(i);
            TextView name = row.findViewById(R.id.name);
            // Matches the exact text of the row's name view. Rows without one are skipped, and the
            // first match wins.
            if (name != null && text.equals(name.getText().toString())) {
                if (listView != null) {
                    // A ListView row is clicked through the list's item click at its position. A
                    // plain row is clicked through its own click handler.
                    listView.performItemClick(row, i, 0);
                } else {
                    row.performClick();
                }
                return;
            }
        }
        // If no row matches, the test fails with the text it was looking for.
        fail("no row " + text);
    }
}
