/*
 * Lets the user choose up to five popup reminders for an item with a start time and returns the
 * chosen ones through a listener. showDialog first runs initData, which copies the given reminders
 * into mListData as selected rows and appends unselected suggestion rows, then builds the views
 * and wires the listeners. ListAdapter draws each row as an on-time, relative or absolute view,
 * and the switch, up/down and add handlers change mListData in place and refresh the adapter.
 * Relative reminders keep an actual Calendar derived from mStartAt, so mStartAt must be set before
 * any relative row is built or drawn. OK passes the selected reminders, with duplicates removed,
 * to the listener.
 */
package im.doit.pro.ui.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.model.Reminder;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class SelectRemindersDialog {
    private static final int MAX_SELECTED = 5;
    /**
     * Preset offsets in minutes before the start, from 5 minutes up to 2 days; the up/down
     * handlers rely on this list being in ascending order.
     */
    private static final List<Integer> RELIVATE_TIMES = Arrays.asList(5, 10, 15, 30, 60, 60 * 2, 60 * 24, 60 * 24 * 2);
    private OnSelectRemindersFinishListner onSelectRemindersFinishListner;
    private Dialog mDialog;
    private Activity mActivity;
    private LayoutInflater mInflater;
    private ListAdapter mListAdapter;
    /**
     * Rows behind the adapter; the row index is also stored as the tag on each row's buttons, so
     * handlers look rows up by that tag.
     */
    private ArrayList<ListData> mListData = new ArrayList<>();
    private Calendar mStartAt;
    private boolean mAllday;
    private ListView mListView;
    private ImageButton addBtn;
    private Button cancelBtn;
    private Button okBtn;
    private boolean mAddBtnEnabled;
    /**
     * Millisecond times of the reminders passed to showDialog, split by kind; they are filled only
     * in initData and checked to avoid duplicate suggestions and duplicate absolute picks.
     */
    ArrayList<Long> mSelectedRelativeTimes = new ArrayList<>();
    ArrayList<Long> mSelectedAbsoluteTimes = new ArrayList<>();


    public SelectRemindersDialog(Activity mActivity) {
        this.mActivity = mActivity;
        this.mInflater = LayoutInflater.from(mActivity);
    }

    public void setOnSelectRemindersFinishListner(OnSelectRemindersFinishListner onSelectRemindersFinishListner) {
        this.onSelectRemindersFinishListner = onSelectRemindersFinishListner;
    }

    /**
     * A new Dialog is built on every call, and earlier rows and selections are cleared by
     * initData.
     */
    public void showDialog(ArrayList<Reminder> reminders, Calendar startAt, boolean allDay, boolean disableAdd) {
        // Must run before the views are built: initViewAndContent reads mAddBtnEnabled and the
        // adapter reads mListData.
        initData(reminders, startAt, allDay, disableAdd);
        mDialog = new Dialog(mActivity, R.style.Theme_Doit_Light_Dialog);
        View content = mInflater.inflate(R.layout.dialog_with_reminders, null, false);
        mDialog.setContentView(content);
        initViewAndContent(content);
        initListener();
        mDialog.show();
    }

    private void initViewAndContent(View content) {
        TextView title = content.findViewById(R.id.title);
        title.setText(R.string.reminder);
        this.addBtn = content.findViewById(R.id.add_btn);
        // mAddBtnEnabled is !disableAdd, so the add button is GONE when the caller disables
        // adding.
        addBtn.setVisibility(mAddBtnEnabled ? View.VISIBLE : View.GONE);
        this.cancelBtn = content.findViewById(R.id.cancel_btn);
        this.okBtn = content.findViewById(R.id.ok_btn);
        this.mListView = content.findViewById(R.id.list_view);
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);

    }

    /**
     * Called after initViewAndContent because it needs the button and list references found there.
     */
    private void initListener() {
        this.mListView.setOnItemClickListener(onUpdateAbsoluteClick);
        this.addBtn.setOnClickListener(onAddClick);
        this.cancelBtn.setOnClickListener(onCancalClick);
        this.okBtn.setOnClickListener(onOKClick);
    }

    private void initData(ArrayList<Reminder> oldList, Calendar startAt, boolean allday, boolean disableAdd) {
        this.mAllday = allday;
        // Reset so that a start time from an earlier call does not remain when startAt is null;
        // with no start no suggestion rows are added.
        this.mStartAt = null;
        if (null != startAt) {
            this.mStartAt = DateUtils.copyDate(startAt);
            if (mAllday) {
                // For all-day items, startOfDate moves the copied start to the beginning of its
                // day, so the on-time reminder falls at that point.
                DateUtils.startOfDate(mStartAt);
            }
        }
        this.mSelectedRelativeTimes.clear();
        this.mSelectedAbsoluteTimes.clear();
        this.mListData.clear();
        if (CollectionUtils.isNotEmpty(oldList)) {
            for (Reminder reminder : oldList) {
                // clone reminder
                Reminder cloneReminder = reminder.deepClone(0);
                mListData.add(new ListData(cloneReminder, true));
                if (cloneReminder.isRelative()) {
                    mSelectedRelativeTimes.add(cloneReminder.getTime().getTimeInMillis());
                } else {
                    mSelectedAbsoluteTimes.add(cloneReminder.getTime().getTimeInMillis());
                }
            }
        }

        Calendar currentTime = Calendar.getInstance();
        if (mStartAt != null) {
            // Minute difference between the start and now; the branches below decide which
            // unselected suggestions to offer.
            int diffMin = DateUtils.diffMinute(mStartAt, currentTime);
            // With diffMin of 5 or more, both an on-time row and a 5-minute-before row are
            // offered, and each is skipped if an existing relative reminder already has that exact
            // time.
            if (diffMin >= 5) {
                Reminder onTimeReminder = buildOnTimeReminder();
                if (!mSelectedRelativeTimes.contains(onTimeReminder.getTime().getTimeInMillis())) {
                    this.mListData.add(new ListData(onTimeReminder, false));
                }
                Reminder reminder = buildRelativeReminder(RELIVATE_TIMES.get(0));
                if (!mSelectedRelativeTimes.contains(reminder.getTime().getTimeInMillis())) {
                    this.mListData.add(new ListData(reminder, false));
                }
            } else if (diffMin >= 0) {
                Reminder onTimeReminder = buildOnTimeReminder();
                if (!mSelectedRelativeTimes.contains(onTimeReminder.getTime().getTimeInMillis())) {
                    this.mListData.add(new ListData(onTimeReminder, false));
                }
            } else {
                // With a negative diffMin, the on-time suggestion is added only when adding is
                // disabled.
                if (disableAdd) {
                    Reminder onTimeReminder = buildOnTimeReminder();
                    if (!mSelectedRelativeTimes.contains(onTimeReminder.getTime().getTimeInMillis())) {
                        this.mListData.add(new ListData(onTimeReminder, false));
                    }
                }
            }
        }
        this.mAddBtnEnabled = !disableAdd;
    }

    private Reminder buildOnTimeReminder() {
        return buildRelativeReminder(0);
    }

    /**
     * Needs a non-null mStartAt. It stores the absolute instant start minus relativeMins, for
     * example a start of 10:00 with 5 gives 9:55, while the view "relative" marks it for display
     * as an offset.
     */
    private Reminder buildRelativeReminder(int relativeMins) {
        Reminder reminder = new Reminder();
        reminder.setUuid(UUID.randomUUID().toString());
        reminder.setMode("popup");
        reminder.setView("relative");
        Calendar copyStartAt = DateUtils.copyDate(this.mStartAt);
        copyStartAt.add(Calendar.MINUTE, -relativeMins);
        reminder.setTime(copyStartAt);
        return reminder;
    }

    /**
     * Only absolute rows react to a tap; relative and on-time rows are changed through their
     * switch and arrow buttons.
     */
    private AdapterView.OnItemClickListener onUpdateAbsoluteClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            final ListData listData = mListData.get(position);
            Reminder reminder = listData.reminder;

            if (!reminder.isRelative()) {
                SelectDateTimeDialog picker = new SelectDateTimeDialog(mActivity);
                picker.setOnSelectDateTimeListner(new SelectDateTimeDialog.OnSelectDateTimeListner() {
                    @Override
                    public void finish(Calendar dateTime) {
                        if (null != dateTime) {
                            // A picked time that matches one of the absolute reminders passed to
                            // showDialog is ignored and the row keeps its old time.
                            if (mSelectedAbsoluteTimes.contains(dateTime.getTimeInMillis())) {
                                return;
                            }
                            Reminder reminder = listData.reminder;
                            // The row's Reminder is changed in place, and the adapter refresh
                            // redraws the formatted time.
                            reminder.setTime(dateTime);
                            listData.reminder = reminder;
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                picker.showDialog(reminder.getTime(), true, false);
            }
        }
    };

    private View.OnClickListener onAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The limit is checked before the picker opens, because the new row is added already
            // selected.
            if (isMaxLimit()) {
                return;
            }
            SelectDateTimeDialog picker = new SelectDateTimeDialog(mActivity);
            picker.setOnSelectDateTimeListner(new SelectDateTimeDialog.OnSelectDateTimeListner() {
                @Override
                public void finish(Calendar dateTime) {
                    if (null != dateTime) {
                        if (mSelectedAbsoluteTimes.contains(dateTime.getTimeInMillis())) {
                            return;
                        }
                        Reminder reminder = new Reminder();
                        reminder.setUuid(UUID.randomUUID().toString());
                        reminder.setMode("popup");
                        reminder.setView("absolute");
                        reminder.setTime(dateTime);
                        // New absolute reminders go to the top of the list as selected rows, which
                        // shifts every later row index; the refresh updates the position tags.
                        mListData.add(0, new ListData(reminder, true));
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            });
            picker.showDialog(null, true, false);
        }
    };

    private View.OnClickListener onCancalClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissDialog();
        }
    };

    private View.OnClickListener onOKClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != onSelectRemindersFinishListner) {
                // With no rows at all the listener is not called.
                if (CollectionUtils.isEmpty(mListData)) {
                    dismissDialog();
                    return;
                }
                // The listener may get null when rows exist but none is selected.
                onSelectRemindersFinishListner.finish(getValidSelectedReminders());
            }
            dismissDialog();
        }

        // Walks rows in list order and keeps the first selected reminder for each distinct time
        // within each kind. For example, two selected relative rows both at 5 minutes before give
        // one reminder, while a relative and an absolute reminder at the same instant are both
        // kept.
        private ArrayList<Reminder> getValidSelectedReminders() {
            ArrayList<Reminder> result = new ArrayList<>();
            ArrayList<Long> relativeTimes = new ArrayList<>();
            ArrayList<Long> absoluteTimes = new ArrayList<>();
            for (ListData listData : mListData) {
                if (!listData.isSelected) {
                    continue;
                }
                Reminder reminder = listData.reminder;
                long time = reminder.getTime().getTimeInMillis();
                if (reminder.isRelative()) {
                    if (relativeTimes.contains(time)) {
                        continue;
                    }
                    relativeTimes.add(time);
                } else {
                    if (absoluteTimes.contains(time)) {
                        continue;
                    }
                    absoluteTimes.add(time);
                }
                result.add(reminder);
            }
            if (CollectionUtils.isEmpty(result)) {
                return null;
            }
            return result;
        }
    };

    /**
     * Also fires when setViewContent calls setChecked while rows are redrawn, which is why the tag
     * is set before the checked state.
     */
    private CompoundButton.OnCheckedChangeListener onSwitchCheckedChangeLintener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // At the limit the new selection is not stored; the refresh redraws the switch from
            // the row's isSelected flag.
            if (isChecked && isMaxLimit()) {
                buttonView.setChecked(isChecked);
                mListAdapter.notifyDataSetChanged();
                return;
            }
            int position = Integer.parseInt(buttonView.getTag().toString());
            mListData.get(position).isSelected = isChecked;
            // Turning on a relative row may append a new unselected 5-minute suggestion.
            autoAddRelivateReminder(mListData.get(position));
        }
    };

    /**
     * Moves a relative row to the next larger preset offset, wrapping at the end. For example, 10
     * minutes becomes 15 and 2000 becomes 2880; any offset of 2880 or more wraps back to 5.
     */
    private View.OnClickListener onUpBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = Integer.parseInt(v.getTag().toString());
            ListData listData = mListData.get(position);
            Reminder reminder = listData.reminder;

            // The reminder's offset before the start in minutes, the same value the row shows as
            // minutes ahead.
            int diffMin = DateUtils.diffMinute(mStartAt, reminder.getTime());

            int addMin;
            Calendar calendar = DateUtils.copyDate(mStartAt);
            if (diffMin < RELIVATE_TIMES.get(RELIVATE_TIMES.size() - 1)) {
                addMin = 0;
                // This runs only when diffMin is below the last preset, so a larger preset always
                // exists and the loop always replaces the 0.
                for (Integer relativeTime : RELIVATE_TIMES) {
                    if (diffMin < relativeTime) {
                        addMin = relativeTime;
                        break;
                    }
                }
                calendar.add(Calendar.MINUTE, -addMin);
            } else {
                addMin = RELIVATE_TIMES.get(0);
                calendar.add(Calendar.MINUTE, -addMin);
            }
            reminder.setTime(calendar);
            // Changing an unselected row also selects it, unless five rows are already selected.
            if (!listData.isSelected) {
                if (!isMaxLimit()) {
                    listData.isSelected = true;
                    autoAddRelivateReminder(listData);
                }
            }
            mListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Moves a relative row to the largest preset strictly below its offset, wrapping from the
     * bottom to the top. For example, 30 becomes 15, 7 becomes 5, 10000 becomes 2880, and 5 or
     * less wraps to 2880.
     */
    private View.OnClickListener onDownBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = Integer.parseInt(v.getTag().toString());
            ListData listData = mListData.get(position);
            Reminder reminder = listData.reminder;
            int diffMin = DateUtils.diffMinute(mStartAt, reminder.getTime());
            int addMin;
            Calendar calendar = DateUtils.copyDate(mStartAt);
            if (diffMin > RELIVATE_TIMES.get(0)) {
                // step back to the largest preset below the current offset
                addMin = RELIVATE_TIMES.get(RELIVATE_TIMES.size() - 1);
                for (Integer relativeTime : RELIVATE_TIMES) {
                    if (diffMin <= relativeTime) {
                        break;
                    }
                    addMin = relativeTime;
                }
                calendar.add(Calendar.MINUTE, -addMin);
            } else {
                calendar.add(Calendar.MINUTE, -RELIVATE_TIMES.get(RELIVATE_TIMES.size() - 1));
            }
            reminder.setTime(calendar);
            // Same rule as the up button: a change selects the row if the limit allows, which may
            // also add a new suggestion.
            if (!listData.isSelected) {
                if (!isMaxLimit()) {
                    listData.isSelected = true;
                    autoAddRelivateReminder(listData);
                }
            }
            mListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Adapter over mListData with three row types, so ListView only passes a recycled view of the
     * matching type as convertView.
     */
    private class ListAdapter extends BaseAdapter {
        private static final int TYPE_ABSOLUTE = 0;
        private static final int TYPE_RELATIVE = 1;
        private static final int TYPE_ON_TIME = 2;

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            ListData listData = getItem(position);
            Reminder reminder = listData.reminder;
            if (reminder.isRelative()) {
                // A relative reminder exactly at the start is drawn as the on-time row, so arrow
                // changes can move a row between the on-time and relative types.
                int diffMin = DateUtils.diffMinute(reminder.getTime(), mStartAt);
                if (diffMin == 0) {
                    return TYPE_ON_TIME;
                }
                return TYPE_RELATIVE;
            }
            return TYPE_ABSOLUTE;
        }

        @Override
        public int getCount() {
            return SelectRemindersDialog.this.mListData.size();
        }

        @Override
        public ListData getItem(int position) {
            return SelectRemindersDialog.this.mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            ViewHolder viewHolder = null;
            // The row view itself is the holder. A new one of the right subclass is created when
            // no recycled view exists, otherwise the recycled view is reused as it is.
            if (null == convertView) {
                if (TYPE_ON_TIME == viewType) {
                    viewHolder = new OnTimeViewHolder(mActivity);
                } else if (TYPE_RELATIVE == viewType) {
                    viewHolder = new RelativeViewHolder(mActivity);
                } else if (TYPE_ABSOLUTE == viewType) {
                    viewHolder = new AbsoluteViewHolder(mActivity);
                }
            } else {
                viewHolder = (ViewHolder) convertView;
            }
            viewHolder.setViewContent(position, getItem(position));
            return viewHolder;
        }

        /**
         * Base for the row views: each subclass inflates its layout into itself and rebinds a row
         * with setViewContent.
         */
        private abstract class ViewHolder extends RelativeLayout {
            public DSwitch switchBtn;
            public TextView reminderTimeTV;

            public ViewHolder(Context context) {
                super(context);
            }

            public abstract void setViewContent(int position, ListData listData);
        }

        // 相对时间0
        private class OnTimeViewHolder extends ViewHolder {

            /**
             * The on-time row has only a switch, so its offset cannot be stepped.
             */
            public OnTimeViewHolder(Context context) {
                super(context);
                mInflater.inflate(R.layout.layout_reminder_on_time_item, this);
                this.reminderTimeTV = findViewById(R.id.reminder_time);
                this.switchBtn = findViewById(R.id.switch_btn);
                this.switchBtn.setOnCheckedChangeListener(onSwitchCheckedChangeLintener);
            }

            @Override
            public void setViewContent(int position, ListData listData) {
                this.reminderTimeTV.setText(R.string.at_start_time);
                // The tag is set before setChecked because the change listener reads the position
                // from the tag.
                this.switchBtn.setTag(position);
                this.switchBtn.setChecked(listData.isSelected);
            }
        }

        // 相对时间差
        private class RelativeViewHolder extends ViewHolder {
            public ImageButton upBtn;
            public ImageButton downBtn;
            public TextView unitTV;

            /**
             * The arrow buttons share the handlers above, which find their row through the tag set
             * in setViewContent.
             */
            public RelativeViewHolder(Context context) {
                super(context);
                mInflater.inflate(R.layout.layout_reminder_relative_item, this);
                this.upBtn = findViewById(R.id.up_btn);
                this.downBtn = findViewById(R.id.down_btn);
                this.reminderTimeTV = findViewById(R.id.reminder_time);
                this.unitTV = findViewById(R.id.reminder_unit);
                this.switchBtn = findViewById(R.id.switch_btn);
                this.switchBtn.setOnCheckedChangeListener(onSwitchCheckedChangeLintener);
                this.upBtn.setOnClickListener(onUpBtnClick);
                this.downBtn.setOnClickListener(onDownBtnClick);
            }

            @Override
            public void setViewContent(int position, ListData listData) {
                Reminder reminder = listData.reminder;
                int diffMin = DateUtils.diffMinute(mStartAt, reminder.getTime());
                int unitText = R.string.minutes_ahead;
                // Whole hours and whole days are shown in the larger unit, otherwise minutes. For
                // example, 90 shows as 90 minutes, 120 as 2 hours and 2880 as 2 days.
                if (diffMin >= 60 && diffMin % 60 == 0) {
                    diffMin = diffMin / 60;
                    unitText = R.string.hours_ahead;
                    if (diffMin >= 24 && diffMin % 24 == 0) {
                        diffMin = diffMin / 24;
                        unitText = R.string.days_ahead;
                    }
                }
                this.reminderTimeTV.setText(diffMin + "");
                this.unitTV.setText(unitText);
                this.switchBtn.setTag(position);
                this.switchBtn.setChecked(listData.isSelected);
                this.upBtn.setTag(position);
                this.downBtn.setTag(position);
            }
        }

        // 绝对时间
        private class AbsoluteViewHolder extends ViewHolder {
            /**
             * Absolute rows show a formatted date and time, and tapping the row opens a picker
             * through onUpdateAbsoluteClick.
             */
            public AbsoluteViewHolder(Context context) {
                super(context);
                mInflater.inflate(R.layout.layout_reminder_absolute_item, this);
                this.reminderTimeTV = findViewById(R.id.reminder_time);
                this.switchBtn = findViewById(R.id.switch_btn);
                this.switchBtn.setOnCheckedChangeListener(onSwitchCheckedChangeLintener);
            }

            @Override
            public void setViewContent(int position, ListData listData) {
                this.switchBtn.setTag(position);
                this.switchBtn.setChecked(listData.isSelected);
                this.reminderTimeTV.setText(DateUtils.formatDateHourMinute(listData.reminder.getTime()));
            }
        }
    }

    /**
     * mDialog is set only in showDialog, so the check covers calls made before the dialog is
     * shown.
     */
    private void dismissDialog() {
        if (null != mDialog) {
            mDialog.dismiss();
        }
    }


    /**
     * One row's state. The handlers change both the reminder and the selection in place, and OK
     * reads them.
     */
    private class ListData {
        public Reminder reminder;
        public boolean isSelected;

        public ListData(Reminder reminder, boolean isSelected) {
            this.reminder = reminder;
            this.isSelected = isSelected;
        }
    }

    /**
     * reminders holds the distinct selected reminders, or null when none is selected.
     */
    public interface OnSelectRemindersFinishListner {
        void finish(ArrayList<Reminder> reminders);
    }

    /**
     * Counts selected rows across the whole list and returns true at 5 or more. initData can still
     * start with more than five selected when more reminders are passed in.
     */
    private boolean isMaxLimit() {
        int selectedCount = 0;
        for (ListData listData : mListData) {
            if (listData.isSelected) {
                selectedCount++;
            }
        }
        if (selectedCount >= 5) {
            return true;
        }
        return false;
    }

    /**
     * After a relative row is turned on, appends an unselected 5-minute-before suggestion, but
     * only if no other unselected relative row is waiting and fewer than five rows are selected.
     */
    private void autoAddRelivateReminder(ListData listData) {
        boolean isSelected = listData.isSelected;
        Reminder reminder = listData.reminder;
        if (isSelected && reminder.isRelative()) {
            if (isAddableRelivate() && !isMaxLimit()) {
                Reminder autoAddedReminder = buildRelativeReminder(RELIVATE_TIMES.get(0));
                ListData autoAddedListData = new ListData(autoAddedReminder, false);
                mListData.add(autoAddedListData);
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns false once it finds an unselected relative row that is not at the start time, so
     * only one such pending suggestion exists at a time. Selected rows, absolute rows and on-time
     * rows are passed over.
     */
    private boolean isAddableRelivate() {
        for (ListData listData : mListData) {
            Reminder reminder = listData.reminder;
            if (!reminder.isRelative() || listData.isSelected) {
                continue;
            }

            int diffMin = DateUtils.diffMinute(reminder.getTime(), mStartAt);
            if (diffMin != 0) {
                return false;
            }
        }
        return true;
    }

}
