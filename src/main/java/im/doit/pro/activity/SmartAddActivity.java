/*
 * Turns each typed line into a task when the add button is pressed. The name is the input cut to
 * the maximum length. A deadline phrase is tried first, and only when none is found a start
 * phrase, which also makes the task a plan. The task is saved with a log, the widgets are
 * refreshed, and the input is listed with a message about where the task landed. Whatever is left
 * in the field is stored on pause and restored on create.
 */
package im.doit.pro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.utils.SmartAddUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

/**
 * Quick entry from the notification bar and the widgets: a typed line becomes a task, a date
 * phrase in it ("due friday", "tomorrow 3pm") its deadline or start.
 */
public class SmartAddActivity extends BaseActivity {

    private EditText mInputET;
    /**
     * Lists the lines added while this screen is open; it is not saved anywhere.
     */
    private ArrayAdapter<String> mAddedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_add);

        mInputET = (EditText) findViewById(R.id.smart_add_input);
        // Text left unsaved last time is offered again.
        mInputET.setText(DoitApp.getSmartAddLastInput());
        // Each row uses the smartadd item layout, with its text placed in the title view.
        mAddedAdapter = new ArrayAdapter<String>(this, R.layout.layout_smartadd_list_item, R.id.title);
        ((ListView) findViewById(R.id.list_view)).setAdapter(mAddedAdapter);
        findViewById(R.id.smart_add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTask();
            }
        });
    }

    @Override
    protected void onPause() {
        // Because a successful add clears the field, only unsaved text is stored here.
        DoitApp.setSmartAddLastInput(mInputET.getText().toString());
        super.onPause();
    }

    private void addTask() {
        // Surrounding spaces are trimmed, so input made only of spaces counts as empty.
        String input = mInputET.getText().toString().trim();
        if (StringUtils.isEmpty(input)) {
            mInputET.setHint(R.string.title_required);
            return;
        }
        Task task = TaskUtils.createTask(null, null, null, null);
        // Only the name is cut to length; the date parsing below still sees the full input.
        task.setName(StringUtils.subString(input, ViewUtils.getInteger(R.integer.task_name_max_length)));
        SmartAddUtils.SmartAddDate endAt = SmartAddUtils.getInstance().parseEndAt(input);
        // When a deadline is found, the start phrase is never parsed.
        if (endAt != null) {
            task.setAllDay(endAt.allDay);
            task.updateEndAt(endAt.date);
        } else {
            SmartAddUtils.SmartAddDate startAt = SmartAddUtils.getInstance().parseStartAt(input);
            if (startAt != null) {
                task.setAttribute(Attribute.plan);
                task.setAllDay(startAt.allDay);
                task.setStartAt(startAt.date);
                // This follows setStartAt so that it works from the new start time.
                task.updateAfterStartAtChange(null);
            }
        }
        DoitApp.persist().taskDao.createAndSaveLog(task);
        DoitApp.refreshWidget();

        // Each row shows the input with the success message on a second line.
        mAddedAdapter.add(input + "\n" + ViewUtils.getText(getSuccessMsg(task)));
        mInputET.setText(null);
    }

    /**
     * The checks run in order and the first match wins: today, then tomorrow, then scheduled, and
     * otherwise inbox.
     */
    private int getSuccessMsg(Task task) {
        if (task.isToday()) {
            return R.string.smartadd_success_today;
        } else if (task.isTomorrow()) {
            return R.string.smartadd_success_tomorrow;
        } else if (task.isScheduled()) {
            return R.string.smartadd_success_scheduled;
        }
        return R.string.smartadd_success_inbox;
    }
}
