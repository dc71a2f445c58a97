/*
 * Shows a dialog where the user reorders a task's sub-tasks by dragging and toggles whether each
 * one is complete. The constructor builds and shows the dialog straight away. It wires a
 * DragSortListView to an adapter that also acts as the drop listener. A drop moves the item within
 * the shared mSubTasks list and gives it a pos value between its new neighbours, or renumbers the
 * whole list in the background when the gap is too small. mIsCreate decides whether changes stay
 * in memory or also go through the sub-task DAO, and closing the dialog hands the list to the
 * finish listener.
 */
package im.doit.pro.ui.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DoitSubTaskDragSortController;
import com.mobeta.android.dslv.DragSortListView;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.SubTask;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.Constants;
import im.doit.pro.utils.Logger;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;

public class SubTaskSortDialog {

    private Activity mActivity;

    private DragSortListView mListView;

    /**
     * When true, changes to completion and position stay on the SubTask objects. When false, they
     * are also written through DoitApp.persist().subTaskDao.
     */
    private boolean mIsCreate;

    /**
     * The caller's list, reordered in place. The same instance is passed back when the dialog is
     * dismissed.
     */
    private ArrayList<SubTask> mSubTasks;

    private SubTaskListAdapter mAdapter;

    private Button closeBtn;

    private Dialog mDialog;

    private OnSortSubTaskFinishListner onSortSubTaskFinishListener;

    public void setOnSortSubTaskFinishListner(OnSortSubTaskFinishListner l) {
        onSortSubTaskFinishListener = l;
    }

    public SubTaskSortDialog(Activity activity, boolean isCreate, ArrayList<SubTask> subTaks) {
        mActivity = activity;
        mIsCreate = isCreate;
        mSubTasks = subTaks;
        init();
    }

    private void init() {

        LayoutInflater inflater = LayoutInflater.from(mActivity);

        mDialog = new Dialog(mActivity, R.style.Theme_Doit_Light_Dialog);
        View view = inflater.inflate(R.layout.dialog_for_sub_task_sort, null, false);
        closeBtn = (Button) view.findViewById(R.id.close_btn);

        mListView = (DragSortListView) view.findViewById(R.id.list_view);
        mAdapter = new SubTaskListAdapter();
        mListView.setAdapter(mAdapter);
        // One controller serves as both the float view manager and the touch listener, so drag
        // drawing and drag touches both go through it.
        DoitSubTaskDragSortController controller = new DoitSubTaskDragSortController(mListView, mAdapter, R.id.sort_btn);

        mListView.setFloatViewManager(controller);
        mListView.setOnTouchListener(controller);

        mDialog.setContentView(view);
        mDialog.show();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog is full width and as tall as
        // its content. This is set after show().
        mDialog.getWindow().setLayout(-1, -2);
        initListener();
    }

    private void refreshSubTaskList() {
        mAdapter.notifyDataSetChanged();
    }

    private void initListener() {
        closeBtn.setOnClickListener(onCloseClick);
        // Runs on any dismissal, not only the close button, so the listener gets the list in
        // whatever order it was left.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if(onSortSubTaskFinishListener != null){
                    onSortSubTaskFinishListener.finish(mSubTasks);
                }
            }
        });
    }

    private void dismissDialog() {
        if (null != mDialog) {
            mDialog.dismiss();
        }
    }

    /**
     * The view's tag holds the row position set in setViewContent. The new state is the opposite
     * of the button's current selected flag. In create mode only the completed time is set or
     * cleared; otherwise the DAO's complete or uncomplete is called.
     */
    private void completeSubTask(View view) {
        int position = Integer.parseInt(view.getTag().toString());
        boolean isSelected = !view.isSelected();
        SubTask subTask = mSubTasks.get(position);
        if (isSelected) {
            if (mIsCreate) {
                subTask.setCompleted(Calendar.getInstance());
            } else {
                DoitApp.persist().subTaskDao.complete(subTask);
            }
        } else {
            if (mIsCreate) {
                subTask.setCompleted(null);
            } else {
                DoitApp.persist().subTaskDao.uncomplete(subTask);
            }
        }
        view.setSelected(isSelected);
    }

    public class SubTaskListAdapter extends BaseAdapter implements DragSortListView.DropListener {
        @Override
        public int getCount() {
            if (CollectionUtils.isEmpty(mSubTasks)) {
                return 0;
            } else {
                return mSubTasks.size();
            }
        }

        @Override
        public SubTask getItem(int position) {
            return mSubTasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SubTaskViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new SubTaskViewHolder(mActivity);
                // The click listener is attached only when a row is first created. Because it
                // reads the position from the view's tag, a recycled row acts on the position it
                // currently shows.
                viewHolder.completeBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        completeSubTask(v);
                    }
                });
            } else {
                // Each row is a SubTaskViewHolder view, so a recycled convertView is cast back
                // directly.
                viewHolder = (SubTaskViewHolder) convertView;
            }
            viewHolder.setViewContent(position, getItem(position));
            return viewHolder;
        }

        @Override
        public void drop(int from, int to) {
            if (from == to) {
                return;
            }
            refreshPositionOfItem(from, to);
        }

        /**
         * First moves the item in the list, then computes its pos from the neighbours at the new
         * index. For example, pre pos 1000, next pos 2000 and delta 0.5 give 1500. At either end,
         * or next to a grouper entry, only one neighbour counts, and the pos is stepped GAP times
         * delta away from it. With no usable neighbour, the move in the list stays but pos and
         * storage are untouched.
         */
        private void refreshPositionOfItem(int from, int to) {
            SubTask item = mSubTasks.get(from);
            mSubTasks.remove(from);
            mSubTasks.add(to, item);
            BaseEntityWithPos pre = null;
            BaseEntityWithPos next = null;

            if (to > 0) {
                pre = mSubTasks.get(to - 1);
                if (pre == null || pre.isGrouper() || pre.isTagFilter()) {
                    pre = null;
                }
            }

            if (to < getCount() - 1) {
                next = mSubTasks.get(to + 1);
                if (next == null || next.isGrouper()) {
                    next = null;
                }
            }

            if (pre == null && next == null) {
                Logger.d("cannot drag");
                return;
            }

            long prePos;

            long itemPos = item.getPos();
            if (pre == null) {
                prePos = next.getPos() - (long) (Constants.GAP * getDelta());
            } else if (next == null) {
                prePos = pre.getPos() + (long) (Constants.GAP * getDelta());
            } else {
                prePos = pre.getPos() + (long) ((next.getPos() - pre.getPos()) * getDelta());

                // If the new pos would fall within 100 of either neighbour, or fails the range
                // test, every sub-task is renumbered instead. The list is already in its new
                // order, so the reset also places the moved item.
                if (Math.abs(prePos - pre.getPos()) < 100L || Math.abs(next.getPos() - prePos) < 100L
                        || prePos < -(Long.MAX_VALUE - 1) || prePos > Long.MAX_VALUE - 1) {
                    new ResetListPosition(mSubTasks).execute();
                    return;
                }
            }

            item.setPos(prePos);
            if (!mIsCreate) {
                DoitApp.persist().subTaskDao.updateAndSaveLog(item);
            }
            refreshSubTaskList();
        }

        private class ResetListPosition extends DoitAsyncTask<Void, Void, Void> {
            private ArrayList<SubTask> dataList;

            public ResetListPosition(ArrayList<SubTask> dataList) {
                this.dataList = dataList;
            }

            @Override
            protected void onPreExecute() {
                DProgressDialog.show(mActivity);
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                // Starts from zero and assigns increasing pos values in list order, each step GAP
                // times a fresh random delta. In edit mode each new pos is saved through the DAO.
                long nextPos = 0;
                for (SubTask subTask : dataList) {
                    nextPos += (long) (Constants.GAP * getDelta());
                    subTask.setPos(nextPos);
                    if (!mIsCreate) {
                        DoitApp.persist().subTaskDao.updatePos(subTask);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // Redraws the rows with the new order, then closes the progress dialog opened in
                // onPreExecute.
                refreshSubTaskList();
                DProgressDialog.closeDialog(mActivity);
                super.onPostExecute(param);
            }
        }

        /**
         * Returns a random factor in [0.2, 0.8): 20 plus up to 60, divided by 100. A new pos
         * therefore lands between 20% and 80% of the way across the gap.
         */
        private double getDelta() {
            return (20 + Math.random() * 60) / 100.0f;
        }

        private class SubTaskViewHolder extends RelativeLayout {
            public ImageView completeBtn;
            public TextView titleView;

            public SubTaskViewHolder(Context context) {
                super(context);
                inflate(context, R.layout.layout_listview_subtask_sort_item, this);
                completeBtn = (ImageView) findViewById(R.id.subtask_complete_btn);
                titleView = (TextView) findViewById(R.id.subtask_title);
            }

            /**
             * The position stored as the button's tag is what completeSubTask reads. The button's
             * selected state mirrors the sub-task's completed flag.
             */
            public void setViewContent(int position, SubTask subTask) {
                titleView.setText(subTask.getTitle());
                completeBtn.setTag(position);
                completeBtn.setSelected(subTask.isCompleted());
            }
        }

    }

    private View.OnClickListener onCloseClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissDialog();
        }
    };

    /**
     * Receives the sub-task list when the dialog is dismissed.
     */
    public interface OnSortSubTaskFinishListner {
        void finish(ArrayList<SubTask> subTasks);
    }
}
