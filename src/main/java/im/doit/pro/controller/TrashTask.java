/*
 * Trashes a single task on the calling thread and notifies the listener immediately. If the task
 * has a goal, it then offers to complete that goal, and answering the prompt notifies the listener
 * again.
 */
package im.doit.pro.controller;

import android.app.Activity;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.listener.OnCompleteGoalFinishListener;
import im.doit.pro.model.Task;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.StringUtils;

public class TrashTask {
    private TrashTaskFinishListener mFinishListener;

    public void trash(Activity activity, Task task, TrashTaskFinishListener mFinishListener) {
        this.mFinishListener = mFinishListener;

        DoitApp.persist().taskDao.trash(task);
        // finish runs before the goal check, so the listener is called whether or not the prompt
        // appears.
        finish();

        if (StringUtils.isNotEmpty(task.getGoal())) {
            AlertDialogUtils.showMakeGoalCompleteDialog(
                    activity,
                    task.getGoal(),
                    new OnCompleteGoalFinishListener() {
                        @Override
                        public void click(boolean isSubTaskComplete) {
                            // This callback ignores isSubTaskComplete and only notifies the
                            // listener.
                            finish();
                        }
                    }
            );
        }
    }

    private void finish() {
        if (mFinishListener != null) {
            mFinishListener.onFinish();
        }
    }

    public interface TrashTaskFinishListener {
        public void onFinish();
    }
}
