/*
 * Completes a single task and, if it has a goal, offers to complete that goal. The listener is
 * called right away when no prompt is shown, or otherwise from the prompt's answer.
 */
package im.doit.pro.controller;

import android.app.Activity;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.listener.OnCompleteGoalFinishListener;
import im.doit.pro.model.Task;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.StringUtils;

/**
 * 完成任务
 * 1. 标记任务为完成
 * 2. 如果当前任务属于某个目标，提示用户是否完成该目标
 */
public class CompleteTask {
    private CompleteTaskFinishListener mFinishListener;

    /**
     * Marks the task complete and notifies the listener; when it prompts to complete the task's
     * goal, only once the prompt is answered.
     */
    public void complete(Activity activity, Task task, CompleteTaskFinishListener mFinishListener) {
        this.mFinishListener = mFinishListener;

        DoitApp.persist().taskDao.complete(task);

        // Because of short-circuit evaluation, an empty goal means the dialog helper is never
        // called and prompted is false. Otherwise prompted takes the helper's return value, so a
        // false result also leads to an immediate finish.
        boolean prompted = StringUtils.isNotEmpty(task.getGoal()) && AlertDialogUtils.showMakeGoalCompleteDialog(
                activity,
                task.getGoal(),
                new OnCompleteGoalFinishListener() {
                    @Override
                    public void click(boolean isSubTaskComplete) {
                        finish();
                    }
                }
        );
        if (!prompted) {
            finish();
        }
    }

    private void finish() {
        if (mFinishListener != null) {
            mFinishListener.onFinish();
        }
    }

    public interface CompleteTaskFinishListener {
        public void onFinish();
    }
}
