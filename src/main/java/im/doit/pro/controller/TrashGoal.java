/*
 * Trashes a goal together with its tasks and projects. trash sums the goal's live tasks and
 * projects. A non-zero total shows a dialog whose confirm button starts DoTrashGoal; a zero total
 * starts it directly. DoTrashGoal runs behind a progress dialog, trashes the children and then the
 * goal, and calls the listener afterwards.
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
 * 删除目标
 * 删除目标之前要检测当前目标下面是否还有其他非删除状态的任务或者计划
 * 如果有，则提示确认，确认后删除这些计划和任务，再删除目标
 * 如果没有，则直接删除当前目标。
 */
public class TrashGoal {
    private Activity mActivity;

    private Goal mGoal;

    private TrashGoalFinishListener mFinishListener;

    public void trash(Activity context, Goal goal, TrashGoalFinishListener listener) {
        mActivity = context;
        mGoal = goal;
        mFinishListener = listener;

        // For example, 0 live tasks and 1 live project gives 1, which asks first. With a total of
        // 0, the children are still trashed by goal in the task below.
        if (DoitApp.persist().taskDao.countLiveInGoal(mGoal.getUuid()) + DoitApp.persist().projectDao.countLiveInGoal(mGoal.getUuid()) > 0) {
            Bundle args = new Bundle();
            args.putInt("dialog_message", R.string.trash_goal_have_not_dead_projects_or_tasks_msg);
            // Only the negative (confirm) button has a listener, so cancel leaves everything
            // unchanged and the finish listener is never called.
            args.putInt("dialog_positive_button", R.string.cancel);
            args.putInt("dialog_negative_button", R.string.confirm);
            DMessageDialog dialog = AlertDialogUtils.createDialog(context, args);
            dialog.setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
                @Override
                public void onClick(View v) {
                    new DoTrashGoal().execute();
                }
            });
            dialog.show(context.getFragmentManager(), "dialog");
        } else {
            new DoTrashGoal().execute();
        }
    }

    private void finish() {
        if( mFinishListener != null ) {
            mFinishListener.onFinish();
        }
    }

    private class DoTrashGoal extends DoitAsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DProgressDialog.show(mActivity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // 目标下的所有任务和计划标记为删除
            DoitApp.persist().taskDao.trashByGoal(mGoal.getUuid());
            // Projects are trashed after tasks and before the goal, so the goal is the last record
            // to change.
            DoitApp.persist().projectDao.trashByGoal(mGoal.getUuid());

            // 删除目标
            DoitApp.persist().goalDao.trash(mGoal);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            DProgressDialog.closeDialog(mActivity);
            // The listener is called after the progress dialog is closed and after all three
            // writes.
            finish();
        }
    }

    public interface TrashGoalFinishListener {
        public void onFinish();
    }
}
