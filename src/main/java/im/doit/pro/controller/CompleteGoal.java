/*
 * Completes a goal, first deciding what happens to its live tasks and projects. The three-argument
 * complete counts the goal's live children. If any exist, it shows a dialog whose buttons start
 * DoComplete to trash or complete them before completing the goal; otherwise it completes the goal
 * at once. The four-argument overload skips both the count and the dialog and runs DoComplete with
 * the choice it is given. Every path ends in finish, which calls the stored listener if one was
 * given.
 */
package im.doit.pro.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.Goal;
import im.doit.pro.ui.component.DMessageDialog;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.v4.R;

/**
 * 完成目标
 * 1. 如果当前目标含有未完成的计划或任务，提示是完成还是清除
 * 1.1 如果选择完成，则逐个完成任务/计划，然后完成目标
 * 1.2 如果选择删除，则逐个删除任务/计划，然后完成目标
 * 2. 如果当前目标含有已完成或已删除的任务/计划，直接完成当前目标
 */
public class CompleteGoal {
    /**
     * These fields are read by the dialog callbacks and by DoComplete after complete returns. A
     * second complete call before the first task runs replaces the values that task will read.
     */
    private Activity mActivity;

    private Goal mGoal;

    private CompleteGoalFinishListener mFinishListener;

    public void complete(Activity context, Goal goal, CompleteGoalFinishListener listener) {
        mActivity = context;
        mGoal = goal;
        mFinishListener = listener;

        // Live tasks and live projects are counted separately and summed. For example, 2 tasks and
        // 0 projects gives 2, so the dialog is shown; 0 and 0 completes the goal directly.
        if (DoitApp.persist().taskDao.countLiveInGoal(mGoal.getUuid()) +
                DoitApp.persist().projectDao.countLiveInGoal(mGoal.getUuid()) > 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("dialog_message", R.string.complete_goal_have_not_dead_projects_or_tasks_msg);
            bundle.putInt("dialog_positive_button", R.string.mark_as_deleted);
            bundle.putInt("dialog_negative_button", R.string.mark_as_completed);
            // The positive button trashes the children and the negative button completes them,
            // matching the labels put in the bundle above.
            DMessageDialog dialog = AlertDialogUtils.createDialog(context, bundle);
            dialog.setOnPositiveButtonClickListener(new DMessageDialog.OnButtonClickListener() {
                @Override
                public void onClick(View v) {
                    // 目标下的所有未完成的任务/计划标记为删除
                    new DoComplete(false).execute();
                }
            }).setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
                @Override
                public void onClick(View v) {
                    // 目标下的所有未完成的任务/计划标记为完成
                    new DoComplete(true).execute();
                }
            });
            // complete returns right after showing the dialog, and the listener is called only
            // from a button's DoComplete. If neither button listener runs, finish is never called.
            dialog.show(context.getFragmentManager(), "dialog");
        } else {
            // With no live children, the goal is completed on the calling thread and the listener
            // is called before complete returns.
            DoitApp.persist().goalDao.complete(mGoal);
            finish();
        }
    }

    /**
     * Completes or trashes the live children as the caller already chose, then completes the goal.
     */
    public void complete(Activity context, Goal goal, boolean isMakeChildrenComplete, CompleteGoalFinishListener listener) {
        mActivity = context;
        mGoal = goal;
        mFinishListener = listener;
        new DoComplete(isMakeChildrenComplete).execute();
    }

    private void finish() {
        if( mFinishListener != null ) {
            mFinishListener.onFinish();
        }
    }

    /**
     * It reads mActivity, mGoal and mFinishListener from the enclosing instance, so those must be
     * set before execute is called.
     */
    public class DoComplete extends DoitAsyncTask<Void, Void, Void> {
        private boolean mIsMakeChildrenComplete;

        public DoComplete(boolean isComplete) {
            mIsMakeChildrenComplete = isComplete;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DProgressDialog.show(mActivity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // 目标下的所有任务和计划标记为完成或删除
            if (mIsMakeChildrenComplete) {
                DoitApp.persist().taskDao.completeByGoal(mGoal.getUuid());
                DoitApp.persist().projectDao.completeByGoal(mGoal.getUuid());
            } else {
                DoitApp.persist().taskDao.trashByGoal(mGoal.getUuid());
                DoitApp.persist().projectDao.trashByGoal(mGoal.getUuid());
            }

            // 完成目标
            DoitApp.persist().goalDao.complete(mGoal);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            DProgressDialog.closeDialog(mActivity);
            // This runs after the progress dialog is closed and after all the writes in
            // doInBackground.
            finish();
        }
    }

    public interface CompleteGoalFinishListener {
        public void onFinish();
    }
}
