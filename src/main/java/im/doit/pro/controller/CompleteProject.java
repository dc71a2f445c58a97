/*
 * Completes a project, handling its live tasks first. complete counts the project's live tasks. If
 * any exist, a dialog offers to trash or complete them, and the chosen DoCompleteProject changes
 * the tasks and then completes the project in onPostExecute. With no live tasks, the project is
 * completed directly. completeProject marks the project done and, when it belongs to a goal, asks
 * whether to complete that goal; the answer to that prompt also calls finish.
 */
package im.doit.pro.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.listener.OnCompleteGoalFinishListener;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.Project;
import im.doit.pro.ui.component.DMessageDialog;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

/**
 * 完成计划
 * 1. 如果当前计划含有未完成的任务，提供完成和删除任务两种选项
 * 1.1 标记为完成 - 开启异步任务，完成计划下面的所有任务，然后完成项目
 * 1.2 标记为删除 - 开启异步任务，删除计划下面的所有任务，然后完成项目
 * 2. 如果当前计划下面的任务全都已经完成或者已经被删除，则完成项目
 */
public class CompleteProject {
    private Activity mActivity;

    private Project mProject;

    private CompleteProjectFinishListener mFinishListener;

    public void complete(Activity context, Project project, CompleteProjectFinishListener listener) {
        mActivity = context;
        mProject = project;
        mFinishListener = listener;

        // The count is formatted into the dialog text, so 3 live tasks puts 3 into the message.
        // That is why this dialog passes dialog_message_str rather than a resource id.
        int count = DoitApp.persist().taskDao.countLiveInProject(mProject.getUuid());
        if (count > 0) {
            Bundle args = new Bundle();
            args.putString("dialog_message_str",
                    ViewUtils.format(ViewUtils.getText(R.string.complete_project_live_task_exist_msg), count));
            args.putInt("dialog_positive_button", R.string.mark_as_deleted);
            args.putInt("dialog_negative_button", R.string.mark_as_completed);
            DMessageDialog dialog = AlertDialogUtils.createDialog(mActivity, args);
            // The positive button trashes the tasks and the negative button completes them,
            // matching the button labels.
            dialog.setOnPositiveButtonClickListener(new DMessageDialog.OnButtonClickListener() {
                @Override
                public void onClick(View v) {
                    // 计划下的任务全部标记为删除
                    new DoCompleteProject(false).execute();
                }
            }).setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
                @Override
                public void onClick(View v) {
                    // 计划下的任务全部标记为完成
                    new DoCompleteProject(true).execute();
                }
            });
            dialog.show(mActivity.getFragmentManager(), "dialog");
        } else {
            // completeProject runs before finish, so the project is already marked complete when
            // the listener is called. When the project has a goal, the listener is also called
            // from the goal prompt's answer.
            completeProject();
            finish();
        }
    }

    private void finish() {
        if (mFinishListener != null) {
            mFinishListener.onFinish();
        }
    }

    private void completeProject() {
        DoitApp.persist().projectDao.complete(mProject);
        // 项目属于某个目标时，提示用户是否完成目标
        if (StringUtils.isNotEmpty(mProject.getGoal())) {
            // Runs on the main thread in both paths, as the goal dialog needs.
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

    /**
     * Tasks are completed or trashed in the background, then the project itself on the main
     * thread, matching the choice made in the dialog.
     */
    private class DoCompleteProject extends DoitAsyncTask<Void, Void, Void> {
        /**
         * true completes the project's tasks and false trashes them; the project itself is
         * completed in either case.
         */
        private boolean mIsMarkTaskComplete;

        public DoCompleteProject(boolean isMarkTaskComplete) {
            mIsMarkTaskComplete = isMarkTaskComplete;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DProgressDialog.show(mActivity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mIsMarkTaskComplete) {
                // 完成项目下的所有任务
                DoitApp.persist().taskDao.completeByProject(mProject.getUuid());
            } else {
                // 标记项目下的所有任务为删除
                DoitApp.persist().taskDao.trashByProject(mProject.getUuid());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            DProgressDialog.closeDialog(mActivity);
            // 完成计划
            completeProject();
            finish();
        }
    }

    public interface CompleteProjectFinishListener {
        public void onFinish();
    }
}
