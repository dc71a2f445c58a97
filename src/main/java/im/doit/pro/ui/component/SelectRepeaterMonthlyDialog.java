/*
 * Shows a dialog for editing a monthly repeat rule: a cycle of 1 to 11 months, an optional end
 * date, and either a day of the month or a week of the month plus a weekday. showDialog first
 * settles the rule in initData, replacing a null or non-monthly Repeater with a default monthly
 * rule on the start date's day. It then inflates the layout, binds the views, fills them and
 * attaches the click listeners. Each arrow listener changes one field of mRepeater and refreshes
 * only that field's label. OK hands mRepeater to the registered listener and Cancel just closes
 * the dialog.
 */
package im.doit.pro.ui.component;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Repeater;
import im.doit.pro.model.RepeaterMonthly;
import im.doit.pro.model.RepeaterMonthlyDate;
import im.doit.pro.model.RepeaterMonthlyWeek;
import im.doit.pro.model.enums.RepeaterMode;
import im.doit.pro.utils.Constants;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.RepeaterUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;

public class SelectRepeaterMonthlyDialog {
    /**
     * Cycle steppers wrap inside MIN_CYCLE..MAX_CYCLE, so down from 1 gives 11 and up from 11
     * gives 1.
     */
    private static final int MAX_CYCLE = 11;
    private static final int MIN_CYCLE = 1;
    /**
     * Week index wraps within -1 (last) and 1..4; no week 0 ever matches a date. Weekday index
     * wraps within 0..6 and is used directly into DAY_OF_WEEK_FORMAT, so it must stay in that
     * range.
     */
    private static final int MAX_WEEK = 4;
    private static final int MIN_WEEK = -1;
    private static final int MAX_DAY_OF_WEEK = 6;
    private static final int MIN_DAY_OF_WEEK = 0;

    private Activity mActivity;
    private LayoutInflater mInflater;
    private Dialog mDialog;

    private TextView mCycleTV;
    private TextView mUnitTV;
    /**
     * The rule being edited. When the caller passed a monthly Repeater this is that same object,
     * and OK hands it back as is.
     */
    private Repeater mRepeater;
    private Button mCancelBtn;
    private Button mOKBtn;

    private Button mUntilBtn;

    private ImageButton mUpMonthBtn;
    private ImageButton mDownMonthBtn;

    private TextView mMonthlyModeTV;
    private LinearLayout mMonthlyDateWrap;
    private TextView mMonthlyDateTV;
    private ImageButton mUpDateBtn;
    private ImageButton mDownDateBtn;
    private LinearLayout mMonthlyWeekWrap;
    private TextView mMonthlyWeekTV;
    private TextView mMonthlyDayOfWeekTV;
    private ImageButton mUpWeekBtn;
    private ImageButton mDownWeekBtn;
    private ImageButton mUpDayOfWeekBtn;
    private ImageButton mDownDayOfWeekBtn;

    /**
     * Anchors every conversion between a day value and a week/weekday pair to the month of the
     * start date.
     */
    private Calendar mStartAT;
    /**
     * Highest positive day offered before the steppers move to -3, -2 and -1: the start month's
     * length minus 3. For example, 31 days gives 28 and a 28-day February gives 25. It is fixed
     * when the dialog opens.
     */
    private int maxDayOfMonth;

    private OnSelectMonthlyFinishListner mOnSelectMonthlyFinishListner;

    public void setOnSelectMonthlyFinishListner(OnSelectMonthlyFinishListner listner) {
        mOnSelectMonthlyFinishListner = listner;
    }

    public SelectRepeaterMonthlyDialog(Activity context) {
        mActivity = context;
        mInflater = LayoutInflater.from(mActivity);
    }

    /**
     * initData must run first because initViewContent reads mRepeater. initView must run before
     * initViewContent and initListener, since both use the view fields it assigns.
     */
    public void showDialog(Repeater repeater, Calendar startAt){
        initData(repeater, startAt);
        mDialog = new Dialog(mActivity, R.style.Theme_Doit_Light_Dialog);
        View view = mInflater.inflate(R.layout.dialog_with_repeater_monthly, null, false);
        mDialog.setContentView(view);
        initView(view);
        initViewContent(view);
        initListener();
        mDialog.show();
    }

    private void initData(Repeater repeater, Calendar startAt) {

        mStartAT = DateUtils.copyDate(startAt);
        maxDayOfMonth
                = mStartAT.getActualMaximum(Calendar.DAY_OF_MONTH) - 3;

        mRepeater = repeater;
        // A rule in another mode is replaced rather than converted. The default repeats every
        // month on the start date's day and has no end date.
        if (mRepeater == null || !RepeaterMode.monthly.equals(mRepeater.getMode())) {
            mRepeater = new Repeater();
            mRepeater.setMode(RepeaterMode.monthly);
            RepeaterMonthly monthly = new RepeaterMonthly();
            monthly.setCycle(1);
            RepeaterMonthlyDate date = new RepeaterMonthlyDate();
            date.setDayOfMonth(RepeaterUtils.convert2RepeaterDate(mStartAT));
            monthly.setDate(date);
            mRepeater.setMonthly(monthly);

        }
    }

    private void initViewContent(View view) {
        TextView title = (TextView) view.findViewById(androidx.media.R.id.title);
        title.setText(R.string.repeat);

        mUnitTV.setText(R.string.unit_month);
        setCycleViewContent();
        setUntilViewContent();

        setMonthlyModeViewContent();
    }

    private void setCycleViewContent() {
        mCycleTV.setText(mRepeater.getMonthly().getCycle() + "");
    }

    private void setUntilViewContent() {
        String newContent = ViewUtils.getText(R.string.until);
        if (mRepeater.getEndsOn() != null) {
            newContent += " " + DateUtils.formatDate(mRepeater.getEndsOn());
        }
        mUntilBtn.setText(newContent);
    }

    /**
     * The mode is chosen only by whether a date part exists, so the toggle must keep exactly one
     * of date and week non-null. In week mode both week labels read getWeek(), which must then be
     * set.
     */
    private void setMonthlyModeViewContent() {
        mMonthlyModeTV.setSelected(true);
        if (mRepeater.getMonthly().getDate() != null) {
            mMonthlyModeTV.setText(R.string.day_of_the_month);
            mMonthlyDateWrap.setVisibility(View.VISIBLE);
            mMonthlyWeekWrap.setVisibility(View.GONE);
            setMonthlyDateViewContent();
        } else {
            mMonthlyModeTV.setText(R.string.day_of_the_week);
            mMonthlyDateWrap.setVisibility(View.GONE);
            mMonthlyWeekWrap.setVisibility(View.VISIBLE);
            setMonthlyWeekViewContent();
            setMonthlyDayOfWeekViewContent();
        }
    }

    /**
     * The stored day value, which may be one of the negative values, is resolved against the start
     * month so the label always shows a real day number.
     */
    private void setMonthlyDateViewContent() {
        mMonthlyDateTV.setText(
                RepeaterUtils.getDayOfMonthByRepeater(mStartAT,
                        Integer.valueOf(mRepeater.getMonthly().getDate().getDayOfMonth())) + ""
        );
    }

    private void setMonthlyWeekViewContent() {
        int weekIndex = mRepeater.getMonthly().getWeek().getWeek();
        // negative week values are shown with the first label
        if (weekIndex < 0) {
            weekIndex = 0;
        }
        // Weeks 1..4 index positions 1..4 of the label array, so position 0 is shared by -1.
        mMonthlyWeekTV.setText(Constants.REPEATER_MONTHLY_WEEKS[weekIndex]);
    }

    private void setMonthlyDayOfWeekViewContent() {
        int dofIndex = mRepeater.getMonthly().getWeek().getDayOfWeek();
        // The stored weekday indexes the array directly, which is why the weekday steppers keep it
        // within 0..6.
        mMonthlyDayOfWeekTV.setText(Constants.DAY_OF_WEEK_FORMAT[dofIndex]);
    }

    private void initView(View view) {
        mCycleTV = (TextView) view.findViewById(R.id.cycle);
        mUnitTV = (TextView) view.findViewById(R.id.unit);
        mCancelBtn = (Button) view.findViewById(R.id.cancel_btn);
        mOKBtn = (Button) view.findViewById(R.id.ok_btn);

        mUntilBtn = (Button) view.findViewById(R.id.until_btn);
        mUpMonthBtn = (ImageButton) view.findViewById(R.id.up_btn);
        mDownMonthBtn = (ImageButton) view.findViewById(R.id.down_btn);

        mMonthlyModeTV = (TextView) view.findViewById(R.id.monthly_mode);
        mMonthlyDateWrap = (LinearLayout) view.findViewById(R.id.monthly_date_wrap);
        mMonthlyDateTV = (TextView) view.findViewById(R.id.monthly_date);
        mUpDateBtn = (ImageButton) view.findViewById(R.id.up_date_btn);
        mDownDateBtn = (ImageButton) view.findViewById(R.id.down_date_btn);
        mMonthlyWeekWrap = (LinearLayout) view.findViewById(R.id.monthly_week_wrap);
        mMonthlyWeekTV = (TextView) view.findViewById(R.id.monthly_week);
        mMonthlyDayOfWeekTV = (TextView) view.findViewById(R.id.monthly_day_of_week);
        mUpWeekBtn = (ImageButton) view.findViewById(R.id.up_week_btn);
        mDownWeekBtn = (ImageButton) view.findViewById(R.id.down_week_btn);
        mUpDayOfWeekBtn = (ImageButton) view.findViewById(R.id.up_day_of_week_btn);
        mDownDayOfWeekBtn = (ImageButton) view.findViewById(R.id.down_day_of_week_btn);

    }

    /**
     * Each button gets its own listener instance, and all of them act on the shared mRepeater.
     */
    private void initListener() {
        mUpMonthBtn.setOnClickListener(new OnUpClickListener());
        mDownMonthBtn.setOnClickListener(new OnDownClickListener());
        mCancelBtn.setOnClickListener(new OnCancelClickListener());
        mOKBtn.setOnClickListener(new OnOKClickListener());
        mUntilBtn.setOnClickListener(new OnUntilClickListener());
        mMonthlyModeTV.setOnClickListener(new OnMonthlyModeClickListener());
        mUpDateBtn.setOnClickListener(new OnUpDateClickListener());
        mDownDateBtn.setOnClickListener(new OnDownDateClickListener());
        mUpWeekBtn.setOnClickListener(new OnUpWeekClickListener());
        mDownWeekBtn.setOnClickListener(new OnDownWeekClickListener());
        mUpDayOfWeekBtn.setOnClickListener(new OnUpDayOfWeekClickListener());
        // This listener steps the weekday down, not up, despite its name.
        mDownDayOfWeekBtn.setOnClickListener(new OnNextDayOfWeekClickListener());
    }

    private class OnNextDayOfWeekClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int nowDay
                    = mRepeater.getMonthly().getWeek().getDayOfWeek();
            // Wraps from 0 back to 6, so the weekday stays a valid array index.
            int newDay = nowDay <= MIN_DAY_OF_WEEK
                    ? MAX_DAY_OF_WEEK : nowDay - 1;
            mRepeater.getMonthly().getWeek().setDayOfWeek(newDay);
            setMonthlyDayOfWeekViewContent();
        }
    }

    private class OnUpDayOfWeekClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int nowDay
                    = mRepeater.getMonthly().getWeek().getDayOfWeek();
            // Wraps from 6 to 0, the mirror of the down stepper.
            int newDay = nowDay >= MAX_DAY_OF_WEEK
                    ? MIN_DAY_OF_WEEK : nowDay + 1;
            mRepeater.getMonthly().getWeek().setDayOfWeek(newDay);
            setMonthlyDayOfWeekViewContent();
        }
    }

    /**
     * Down from -1 wraps to 4, and down from 1 goes to -1.
     */
    private class OnDownWeekClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int nowWeek
                    = mRepeater.getMonthly().getWeek().getWeek();

            // The sequence is 4, 3, 2, 1, -1, 4 and so on, so 0 is skipped.
            int newWeek = nowWeek <= MIN_WEEK ? MAX_WEEK : (nowWeek == 1 ? MIN_WEEK : nowWeek - 1);
            mRepeater.getMonthly().getWeek().setWeek(newWeek);
            setMonthlyWeekViewContent();
        }
    }

    /**
     * Up from 4 wraps to -1, and up from -1 goes to 1.
     */
    private class OnUpWeekClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int nowWeek
                    = mRepeater.getMonthly().getWeek().getWeek();

            // The sequence is -1, 1, 2, 3, 4, -1, so every value stays one that
            // setMonthlyWeekViewContent can label.
            int newWeek = nowWeek >= MAX_WEEK ? MIN_WEEK : (nowWeek == MIN_WEEK ? 1 : nowWeek + 1);
            mRepeater.getMonthly().getWeek().setWeek(newWeek);
            setMonthlyWeekViewContent();
        }
    }

    private class OnDownDateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int nowDay
                    = mRepeater.getMonthly().getDate().getDayOfMonth();
            // day values cycle 1..maxDayOfMonth, -3, -2, -1
            int newDay = 1 == nowDay ?
                    -1 :
                    (-3 == nowDay ? maxDayOfMonth : nowDay - 1);

            mRepeater.getMonthly().getDate().setDayOfMonth(newDay);
            setMonthlyDateViewContent();
        }
    }

    private class OnUpDateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int nowDay
                    = mRepeater.getMonthly().getDate().getDayOfMonth();
            // Any value at or above maxDayOfMonth jumps to -3. For a 30-day month, up from 27
            // gives -3, then -2, then -1, and up from -1 gives 1.
            int newDay = maxDayOfMonth
                    <= nowDay ?
                    -3 :
                    (-1 == nowDay ? 1 : nowDay + 1);

            mRepeater.getMonthly().getDate().setDayOfMonth(newDay);
            setMonthlyDateViewContent();
        }
    }

    private class OnMonthlyModeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // case by date => by week
            if (mRepeater.getMonthly().getDate() != null) {
                RepeaterMonthly monthly = mRepeater.getMonthly();
                // The stored day may be negative, so it is resolved to a real day of the start
                // month before a week and weekday are derived from it.
                int nowDate = RepeaterUtils.
                        getDayOfMonthByRepeater(mStartAT, monthly.getDate().getDayOfMonth());

                // The resolved day is set on a copy so mStartAT keeps its own day for later
                // conversions.
                Calendar nowDay = DateUtils.copyDate(mStartAT);
                nowDay.set(Calendar.DAY_OF_MONTH, nowDate);

                int newWeek = RepeaterUtils.convert2RepeaterWeek(nowDate);
                int newDayOfWeek
                        = RepeaterUtils.getDoitRepeaterDayOfWeek(nowDay);
                RepeaterMonthlyWeek week = new RepeaterMonthlyWeek();
                week.setWeek(newWeek);
                week.setDayOfWeek(newDayOfWeek);
                monthly.setWeek(week);
                // The date part is cleared so that setMonthlyModeViewContent takes the week
                // branch.
                monthly.setDate(null);
            } else {
                // case by week => by date
                RepeaterMonthly monthly = mRepeater.getMonthly();
                // Finds the actual date of the chosen week and weekday in the start month, then
                // stores that date back in the day-of-month encoding.
                Calendar result = RepeaterUtils.getDateByRepeaterMonthlyWeek(
                        mStartAT,
                        monthly.getWeek().getWeek(),
                        monthly.getWeek().getDayOfWeek())
                        ;

                RepeaterMonthlyDate date = new RepeaterMonthlyDate();
                date.setDayOfMonth(RepeaterUtils.convert2RepeaterDate(result));

                // The week part is cleared so the date branch is taken and the week labels are no
                // longer read.
                monthly.setWeek(null);
                monthly.setDate(date);
            }
            // Redraws the whole mode section, because the visible wrapper and its labels change
            // together.
            setMonthlyModeViewContent();
        }
    }

    private class OnUntilClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Opens a date-time picker on the current end date. The end date and the button label
            // change only when the picker reports a choice.
            final SelectDateTimeDialog dialog = new SelectDateTimeDialog(mActivity);
            dialog.showDialog(mRepeater.getEndsOn(), true, true, true);
            dialog.setOnSelectDateTimeListner(new SelectDateTimeDialog.OnSelectDateTimeListner() {

                @Override
                public void finish(Calendar calendar) {
                    mRepeater.setEndsOn(calendar);
                    setUntilViewContent();
                }
            });
        }
    }

    private class OnOKClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The listener is optional. Without one, OK simply closes the dialog.
            if (mOnSelectMonthlyFinishListner != null) {
                mOnSelectMonthlyFinishListner.finish(mRepeater);
            }
            // The dialog is dismissed whether or not a listener received the rule.
            mDialog.dismiss();
        }
    }

    private class OnCancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Closes without calling the listener. Changes already made to mRepeater are not
            // rolled back here.
            mDialog.dismiss();
        }
    }

    private class OnDownClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int nowCycle = mRepeater.getMonthly().getCycle();
            // Steps down within 1..11, wrapping at the lower end.
            int newCycle = nowCycle <= MIN_CYCLE ? MAX_CYCLE : nowCycle - 1;
            mRepeater.getMonthly().setCycle(newCycle);
            setCycleViewContent();
        }
    }

    private class OnUpClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int nowCycle = mRepeater.getMonthly().getCycle();
            // Steps up within 1..11, wrapping at the upper end.
            int newCycle = nowCycle >= MAX_CYCLE ? MIN_CYCLE : nowCycle + 1;
            mRepeater.getMonthly().setCycle(newCycle);
            setCycleViewContent();
        }
    }

    /**
     * Receives the edited Repeater when OK is pressed.
     */
    public interface OnSelectMonthlyFinishListner {
        void finish(Repeater repeater);
    }
}
