/*
 * Trashes a project along with its tasks. trash counts the project's live tasks. When there are
 * some, a confirmation dialog starts DoTrashProject from its confirm button; otherwise the task
 * starts at once. DoTrashProject trashes the tasks by project, then calls trashProject, which
 * trashes the project and, for a project in a goal, asks about completing that goal. The listener
 * is called in onPostExecute and also from the goal prompt's answer.
 */
package im.doit.pro.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.listener.OnCompleteGoalFinishListener;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.Project;
import im.doit.pro.ui.component.DMessageDialog;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

/**
 * 删除计划，计划下还有未完成的任务时先提示确认，确认后连同任务一起删除
 */
public class TrashProject {
    private Activity mActivity;

    private Project mProject;

    private TrashProjectFinishListener mFinishListener;

    public void trash(Activity context, Project project, TrashProjectFinishListener listener) {
        mActivity = context;
        mProject = project;
        mFinishListener = listener;

        // The count is only tested, not shown in the message; 0 skips the dialog.
        int count = DoitApp.persist().taskDao.countLiveInProject(mProject.getUuid());
        if (count > 0) {
            Bundle args = new Bundle();
            args.putInt("dialog_message", R.string.trash_project_have_not_dead_tasks);
            args.putInt("dialog_positive_button", R.string.cancel);
            args.putInt("dialog_negative_button", R.string.confirm);
            DMessageDialog dialog = AlertDialogUtils.createDialog(context, args);
            // The positive button is cancel and has no listener, so only confirm trashes anything.
            dialog.setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
                @Override
                public void onClick(View v) {
                    new DoTrashProject().execute();
                }
            });
            dialog.show(context.getFragmentManager(), "dialog");
        } else {
            new DoTrashProject().execute();
        }
    }

    private void finish() {
        if (mFinishListener != null) {
            mFinishListener.onFinish();
        }
    }

    /**
     * Trashes the project record, then shows the goal-completion prompt. The prompt's callback
     * ignores isSubTaskComplete and only notifies the listener.
     */
    private void trashProject() {
        DoitApp.persist().projectDao.trash(mProject);
        // 项目属于某个目标时，提示用户是否完成目标
        if (StringUtils.isNotEmpty(mProject.getGoal())) {
            AlertDialogUtils.showMakeGoalCompleteDialog(
                    mActivity,
                    mProject.getGoal(),
                    new OnCompleteGoalFinishListener() {
                        @Override
                        public void click(boolean isSubTaskComplete) {
                            finish();
                        }
                    }
            );
        }
    }

    private class DoTrashProject extends DoitAsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DProgressDialog.show(mActivity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Tasks are trashed first, so the project is trashed only after its tasks.
            DoitApp.persist().taskDao.trashByProject(mProject.getUuid());
            trashProject();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            DProgressDialog.closeDialog(mActivity);
            // This notifies the listener once the progress dialog is closed, whether or not the
            // goal prompt has been answered.
            finish();
        }
    }

    public interface TrashProjectFinishListener {
        public void onFinish();
    }
}
