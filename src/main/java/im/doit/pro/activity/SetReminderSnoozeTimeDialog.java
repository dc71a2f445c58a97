/*
 * Shows a dialog listing fixed snooze durations of 5, 10, 15 and 20 minutes, with the currently
 * saved one checked. Tapping a row saves that value through LocalSettings, tells the listener and
 * closes the dialog, so there is no separate confirm step. Cancel closes without saving.
 * mSnoozeTime is loaded before the adapter is built, and getView compares each row against it.
 */
package im.doit.pro.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SetReminderSnoozeTimeDialog extends DialogFragment {
    private View mLayoutView;
    private Button cancelBtn;
    private ListView listView;

    private ViewAdapter listAdapter;

    /**
     * Snooze length in minutes. If the saved value is not one of the four options, no row is shown
     * as checked.
     */
    private int mSnoozeTime = 0;

    private OnSetReminderSnoozeTimeFinishListener mOnFinishListener;

    public void setOnSetReminderSnoozeTimeFinishListener(OnSetReminderSnoozeTimeFinishListener mOnFinishListener) {
        this.mOnFinishListener = mOnFinishListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Doit_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mLayoutView = inflater.inflate(R.layout.dialog_for_setting_reminder_snooze_time, container, false);

        // initData runs first so mSnoozeTime is set before rows are drawn. initView must come
        // before setViewContent and initListener, which use the views it finds.
        initData();
        initView();
        setViewContent();
        initListener();

        return mLayoutView;
    }

    private void initView() {
        ((TextView) mLayoutView.findViewById(androidx.media.R.id.title)).setText(R.string.snooze_time);

        listView = (ListView) mLayoutView.findViewById(R.id.list_view);
        cancelBtn = (Button) mLayoutView.findViewById(R.id.cancel_btn);
    }

    private void initData() {
        mSnoozeTime = LocalSettings.getReminderSnoozeTime();
    }

    private void setViewContent() {
        listAdapter = new ViewAdapter(getActivity());
        listView.setAdapter(listAdapter);
    }

    private void initListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listAdapter.notifyDataSetChanged();
                // The row tag is the Integer minutes set by setViewContent, recovered through its
                // text. For example, tag 15 becomes "15" and then 15.
                mSnoozeTime = Integer.parseInt(view.getTag().toString());
                // The value is saved before the listener hears of it, so the listener can read the
                // new setting.
                LocalSettings.saveReminderSnoozeTime(mSnoozeTime);
                if (mOnFinishListener != null) {
                    mOnFinishListener.finish(mSnoozeTime);
                }
                dismissAllowingStateLoss();
            }
        });

        cancelBtn.setOnClickListener(onCancalClick);
    }

    private View.OnClickListener onCancalClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissAllowingStateLoss();
        }
    };

    private class ViewAdapter extends BaseAdapter {
        private ArrayList<Integer> snoozeTimes;

        public ViewAdapter(Context context) {
            super();

            // The fixed choices, in minutes, shown in this order.
            Integer[] vTimes = {5, 10, 15, 20};
            snoozeTimes = new ArrayList<Integer>(Arrays.asList(vTimes));
        }

        @Override
        public int getCount() {
            return snoozeTimes.size();
        }

        @Override
        public Integer getItem(int position) {
            // Returns the boxed minutes, which getView unboxes into an int.
            return snoozeTimes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder(getActivity());
            } else {
                holder = (ViewHolder) convertView;
            }

            int snoozeTime = getItem(position);
            holder.setViewContent(snoozeTime);
            // A row is checked when its minutes equal the saved value. For example, a saved value
            // of 10 checks position 1.
            listView.setItemChecked(position, snoozeTime == mSnoozeTime);
            return holder;
        }

        private class ViewHolder extends RelativeLayout {

            private TextView nameView;

            public ViewHolder(Context context) {
                super(context);
                inflate(context, R.layout.dialog_with_listview_item, this);

                nameView = (TextView) findViewById(R.id.name);
            }

            public void setViewContent(int time) {
                // The label comes from the minutes format string, while the tag keeps the raw int
                // for the click handler.
                nameView.setText(ViewUtils.format(R.string.n_min_formatter, time));
                setTag(time);
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public interface OnSetReminderSnoozeTimeFinishListener {
        /**
         * Receives the chosen snooze length in minutes.
         */
        void finish(int snoozeTime);
    }
}
