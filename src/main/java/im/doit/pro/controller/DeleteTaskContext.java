/*
 * Deletes a task context after detaching it from the tasks and projects that use it. delete checks
 * for live tasks in the context. If there are any, a confirmation dialog is shown and only its
 * confirm button starts DoDeleteTaskContext; otherwise the task starts at once. The task shows a
 * progress dialog, clears the context from tasks and projects, deletes the context, then closes
 * the progress dialog and calls the listener.
 */
package im.doit.pro.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.TaskContext;
import im.doit.pro.ui.component.DMessageDialog;
import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.v4.R;

public class DeleteTaskContext {
    private Activity mActivity;
    private TaskContext mTaskContext;
    private DeleteTaskContextFinishListener mFinishListener;

    public void delete(Activity context, TaskContext taskContext, DeleteTaskContextFinishListener listener) {
        mActivity = context;
        mTaskContext = taskContext;
        mFinishListener = listener;

        // Only live tasks are counted, so a context used only by projects or by finished tasks is
        // deleted without asking; the clearing steps below still run.
        if (DoitApp.persist().taskDao.countLiveInTaskContext(mTaskContext.getUuid()) > 0) {
            Bundle args = new Bundle();
            args.putInt("dialog_message", R.string.context_tasks_exist);
            // The positive button is cancel and has no click listener here, so choosing it leaves
            // the context untouched and the finish listener is never called.
            args.putInt("dialog_positive_button", R.string.cancel);
            args.putInt("dialog_negative_button", R.string.confirm);
            DMessageDialog dialog = AlertDialogUtils.createDialog(mActivity, args);
            dialog.setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
                @Override
                public void onClick(View v) {
                    new DoDeleteTaskContext().execute();
                }
            });
            dialog.show(mActivity.getFragmentManager(), "dialog");
        } else {
            new DoDeleteTaskContext().execute();
        }
    }

    private void finish() {
        if (mFinishListener != null) {
            mFinishListener.onFinish();
        }
    }

    public interface DeleteTaskContextFinishListener {
        public void onFinish();
    }

    private class DoDeleteTaskContext extends DoitAsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DProgressDialog.show(mActivity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both clears run before the context itself is deleted, so the delete is the last
            // write.
            DoitApp.persist().taskDao.clearTaskContext(mTaskContext.getUuid());
            DoitApp.persist().projectDao.clearProjectContext(mTaskContext.getUuid());
            DoitApp.persist().taskContextDao.delete(mTaskContext);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            DProgressDialog.closeDialog(mActivity);
            // The listener is called only after the progress dialog is closed and all three writes
            // are done.
            finish();
        }
    }
}
