/*
 * Deletes a task context in the background after first clearing it from tasks and projects by its
 * uuid. When done, it notifies an optional listener.
 */
package im.doit.pro.asynctask;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.TaskContext;

public class DeleteTaskContextTask extends DoitAsyncTask<Void, Void, Void> {
    private TaskContext mTaskContext;
    private OnDeleteTaskContextFinishListener mOnDeleteTaskContextFinishListener;

    public void setOnDeleteTaskContextFinishListener(OnDeleteTaskContextFinishListener listener) {
        this.mOnDeleteTaskContextFinishListener = listener;
    }

    public DeleteTaskContextTask(TaskContext taskContext) {
        this.mTaskContext = taskContext;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // References are cleared before the context itself is removed, so no task or project is
        // left pointing at a deleted context.
        DoitApp.persist().taskDao.clearTaskContext(mTaskContext.getUuid());
        DoitApp.persist().projectDao.clearProjectContext(mTaskContext.getUuid());
        DoitApp.persist().taskContextDao.delete(mTaskContext);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The listener is optional; it must be set before execution for it to be called.
        if(mOnDeleteTaskContextFinishListener != null){
            mOnDeleteTaskContextFinishListener.onFinish();
        }
        super.onPostExecute(aVoid);
    }

    public interface OnDeleteTaskContextFinishListener{
        void onFinish();
    }
}
