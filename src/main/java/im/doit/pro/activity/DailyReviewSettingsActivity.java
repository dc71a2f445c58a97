/*
 * Shows and edits the user's daily review reminder settings: a switch that turns the reminders on
 * or off, and seven rows, Monday to Sunday, each showing one "HH:mm" time from the user's list.
 * Setup runs in a fixed order: the list is seeded if missing, then views are found, filled and
 * given listeners. Tapping a row opens a time dialog whose result is written into that row's slot.
 * The switch and the dialog change only the in-memory user and set a dirty flag. onPause then
 * saves the user and reschedules today's review alarm.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import im.doit.pro.activity.listener.OnLayoutClickListener;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.ui.component.DSetPlanReviewRemindTimeDialog;
import im.doit.pro.ui.component.LabelArrowButton;
import im.doit.pro.ui.component.LabelSwitchButton;
import im.doit.pro.utils.BroadcastUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class DailyReviewSettingsActivity extends DSwipeBackBaseActivity {

    /**
     * DEFAULT_HOUR and DEFAULT_MINUTE are the picker's starting values when a row has no readable
     * time, and they match DEFAULT_TIME, which seeds an empty list.
     */
    private final int DEFAULT_HOUR = 21;
    private final int DEFAULT_MINUTE = 0;
    private final String DEFAULT_TIME = "21:00";

    private LabelArrowButton mMondayRemindView;
    private LabelArrowButton mTuesdayRemindView;
    private LabelArrowButton mWednesdayRemindView;
    private LabelArrowButton mThursdayRemindView;
    private LabelArrowButton mFridayRemindView;
    private LabelArrowButton mSaturdayRemindView;
    private LabelArrowButton mSundayRemindView;
    private LabelSwitchButton mRemindSwitchBtn;
    private RelativeLayout mRemindTimesWrap;
    /**
     * Index, from 0 for Monday to 6 for Sunday, of the row whose time dialog was opened last; the
     * dialog's done callback writes to this slot.
     */
    private int mCurrentPos;

    /**
     * Dirty flag set by the switch and by the time dialog; onPause saves only when it is set and
     * clears it afterwards, so a later pause with no edits writes nothing.
     */
    private boolean mRemindChanged = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button only finishes the screen; finishing passes through onPause, which saves
        // any pending change.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_plan_settings);
        init();
    }

    @Override
    protected void onPause() {
        if (mRemindChanged) {
            // The edited list is serialized back into the user's stored string before the user is
            // saved, and today's alarm is then rescheduled so a new time or switch state takes
            // effect.
            String dailyReviewTime = DoitApp.json().serialize(DoitApp.user().getDailyReviewTimes());
            DoitApp.user().setDailyReviewTime(dailyReviewTime);
            DoitApp.persist().userDao.updateAndSaveLog(DoitApp.user());
            BroadcastUtils.updateTodayDailyReviewAlarm(this);
            mRemindChanged = false;
        }
        super.onPause();
    }

    private void init() {
        // initData must run before initViewContent, which reads the list, and views must be found
        // before they are filled or given listeners.
        initData();
        initView();
        initViewContent();
        initListener();
    }

    private void initData() {
        // When the user has no times yet, this seeds seven "21:00" entries, one per weekday; it
        // changes only the in-memory user and reaches storage only if onPause later sees a change.
        if (CollectionUtils.isEmpty(DoitApp.user().getDailyReviewTimes())) {
            ArrayList<String> times = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                times.add(DEFAULT_TIME);
            }
            String timesStr = DoitApp.json().serialize(times);
            DoitApp.user().setDailyReviewTime(timesStr);
        }
    }

    private void initView() {
        initActionBar();
        mRemindSwitchBtn = (LabelSwitchButton) findViewById(R.id.remind_switch);
        mRemindSwitchBtn.setBackgroundResource(android.R.color.transparent);
        mRemindTimesWrap = (RelativeLayout) findViewById(R.id.remind_times);
        mMondayRemindView = (LabelArrowButton) findViewById(R.id.monday);
        mTuesdayRemindView = (LabelArrowButton) findViewById(R.id.tuesday);
        mWednesdayRemindView = (LabelArrowButton) findViewById(R.id.wednesday);
        mThursdayRemindView = (LabelArrowButton) findViewById(R.id.thursday);
        mFridayRemindView = (LabelArrowButton) findViewById(R.id.friday);
        mSaturdayRemindView = (LabelArrowButton) findViewById(R.id.saturday);
        mSundayRemindView = (LabelArrowButton) findViewById(R.id.sunday);
    }

    private void initViewContent() {
        mRemindSwitchBtn.setLabel(ViewUtils.getText(R.string.reminders_for_daily_review));
        mRemindSwitchBtn.setChecked(DoitApp.user().isRemindDailyReview());
        // Tags 0 to 6 map each row to its index in the user's time list; setRemindViewContent and
        // showRemindTimePicker both parse the tag back into that index.
        mMondayRemindView.setTag(0);
        mTuesdayRemindView.setTag(1);
        mWednesdayRemindView.setTag(2);
        mThursdayRemindView.setTag(3);
        mFridayRemindView.setTag(4);
        mSaturdayRemindView.setTag(5);
        mSundayRemindView.setTag(6);
        setAllRemindViewContent();
    }

    private void setRemindTimesWrapStatus() {
        if (DoitApp.user().isRemindDailyReview()) {
            mRemindTimesWrap.setVisibility(View.VISIBLE);
        } else {
            mRemindTimesWrap.setVisibility(View.GONE);
        }
    }

    private void setAllRemindViewContent() {
        setRemindViewContent(mMondayRemindView);
        setRemindViewContent(mTuesdayRemindView);
        setRemindViewContent(mWednesdayRemindView);
        setRemindViewContent(mThursdayRemindView);
        setRemindViewContent(mFridayRemindView);
        setRemindViewContent(mSaturdayRemindView);
        setRemindViewContent(mSundayRemindView);

        // Saturday and Sunday rows are hidden unless weekend reminders are on; their stored times
        // stay in the list either way.
        if (DoitApp.user().isPlanReviewRemindOnWeekends()) {
            mSaturdayRemindView.setVisibility(View.VISIBLE);
            mSundayRemindView.setVisibility(View.VISIBLE);
        } else {
            mSaturdayRemindView.setVisibility(View.GONE);
            mSundayRemindView.setVisibility(View.GONE);
        }

        ViewUtils.setChildBackground(mRemindTimesWrap);

        // Runs last, so the whole block of rows follows the current switch state after every
        // redraw.
        setRemindTimesWrapStatus();
    }

    private void setRemindViewContent(LabelArrowButton view) {
        // getRemindTime returns null for a missing slot, so the row then shows no time.
        String time = getRemindTime(Integer.parseInt(view.getTag().toString()));
        view.setText(time);
    }

    private void initListener() {
        mRemindSwitchBtn.setOnSwitchCheckedChangeListener(onRemindSwitchChange());
        setSetRemindTimeClickListener(mMondayRemindView);
        setSetRemindTimeClickListener(mTuesdayRemindView);
        setSetRemindTimeClickListener(mWednesdayRemindView);
        setSetRemindTimeClickListener(mThursdayRemindView);
        setSetRemindTimeClickListener(mFridayRemindView);
        setSetRemindTimeClickListener(mSaturdayRemindView);
        setSetRemindTimeClickListener(mSundayRemindView);
    }

    private LabelSwitchButton.OnSwitchCheckedChangeListener onRemindSwitchChange() {
        return new LabelSwitchButton.OnSwitchCheckedChangeListener() {
            @Override
            public void onChange(CompoundButton compoundButton, boolean status) {
                // Switch changes go straight to the user object and mark the screen dirty, and
                // they are saved in onPause.
                mRemindChanged = true;
                DoitApp.user().setRemindDailyReview(status);
                setRemindTimesWrapStatus();
            }
        };
    }

    private void setSetRemindTimeClickListener(LabelArrowButton view) {
        view.setOnLayoutClickListener(new OnLayoutClickListener() {
            @Override
            public void click(View v) {
                showRemindTimePicker(v);
            }
        });
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.daily_review);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
    }

    private void showRemindTimePicker(View v) {
        // The assignment inside the call records which row was tapped; for example, a Friday tap
        // with "07:30" stored gives mCurrentPos 4, hour 7 and minute 30.
        String time = getRemindTime(mCurrentPos = Integer.parseInt(v.getTag().toString()));
        int hour = DEFAULT_HOUR;
        int minute = DEFAULT_MINUTE;
        // A null or empty value, or one that does not split into exactly two parts, leaves the
        // dialog at 21:00.
        if (StringUtils.isNotEmpty(time)) {
            String[] remindTime = time.split(":");
            if (remindTime.length == 2) {
                hour = Integer.parseInt(remindTime[0]);
                minute = Integer.parseInt(remindTime[1]);
            }
        }
        DSetPlanReviewRemindTimeDialog dialog = new DSetPlanReviewRemindTimeDialog(this);
        dialog.setOnRemindTimeDoneListner(new DSetPlanReviewRemindTimeDialog.OnRemindTimeDoneListner() {
            @Override
            public void done(int hour, int minute) {
                mRemindChanged = true;
                // The new time is written into the list the user object returns and mCurrentPos
                // picks the slot; the serialized form is rebuilt from that list in onPause.
                ArrayList<String> dailyReviewTimes = DoitApp.user().getDailyReviewTimes();
                // 在 onPause 中保存
                String hourStr = (hour < 10) ? ("0" + hour) : ("" + hour);
                String minuteStr = (minute < 10) ? ("0" + minute) : ("" + minute);
                String remindTime = hourStr + ":" + minuteStr;
                dailyReviewTimes.set(mCurrentPos, remindTime);
                // All rows are redrawn so the changed slot shows its new time.
                setAllRemindViewContent();
            }
        });
        dialog.showDialog(hour, minute);
    }

    private String getRemindTime(int pos) {
        ArrayList<String> dailyReviewTimes = DoitApp.user().getDailyReviewTimes();
        // An empty list or an index outside it gives null instead of throwing, and callers treat
        // null as no time set.
        if (CollectionUtils.isEmpty(dailyReviewTimes) || pos < 0 || pos >= dailyReviewTimes.size()) {
            return null;
        }
        return dailyReviewTimes.get(pos);
    }
}
