/*
 * Edits the user's daily-plan reminder: an on/off switch and one time per weekday, kept on the
 * user as a list of "HH:mm" strings where index 0 is Monday and 6 is Sunday. Each row's tag holds
 * its index, which both the display and the time picker use to read and write that list. Edits
 * change only the in-memory user and set mRemindChanged. onPause serializes the times back to
 * JSON, saves the user and refreshes today's plan alarm only when that flag is set. initData seeds
 * seven default times when the list is empty, before any row reads it.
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

public class DailyPlanSettingsActivity extends DSwipeBackBaseActivity {
    
    /**
     * Fallback hour and minute for the picker when the stored time is missing or does not split
     * into two parts.
     */
    private final int    DEFAULT_HOUR   = 9;
    private final int    DEFAULT_MINUTE = 0;
    private final String DEFAULT_TIME   = "09:00";  //09:00am
    
    private LabelSwitchButton mRemindSwitchBtn;
    private RelativeLayout    mRemindTimesWrap;
    
    private LabelArrowButton mMondayRemindView;
    private LabelArrowButton mTuesdayRemindView;
    private LabelArrowButton mWednesdayRemindView;
    private LabelArrowButton mThursdayRemindView;
    private LabelArrowButton mFridayRemindView;
    private LabelArrowButton mSaturdayRemindView;
    private LabelArrowButton mSundayRemindView;
    
    /**
     * Set by the switch and by the picker; onPause saves only when true and then resets it, so
     * leaving without edits writes nothing.
     */
    private boolean mRemindChanged = false;
    
    /**
     * Index of the row whose picker is open; the done callback writes the picked time into this
     * slot.
     */
    private int mCurrentPos;
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Closing runs onPause, which saves any pending change.
        case android.R.id.home:  //actionbar back
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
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
            // The times list is stored on the user as a JSON string before the user is updated
            // with a log entry.
            String json = DoitApp.json().serialize(DoitApp.user().getDailyPlanningTimes());
            DoitApp.user().setDailyPlanningTime(json);
            DoitApp.persist().userDao.updateAndSaveLog(DoitApp.user());
            
            BroadcastUtils.updateTodayDailyPlanAlarm(this);

            mRemindChanged = false;
        }
        super.onPause();
    }

    private void init() {
        initData();
        initView();
        initViewContent();
        initListener();
    }
    
    private void initData() {
        // An empty list gets seven "09:00" entries, one per weekday. They are set on the in-memory
        // user only; nothing is written to the database here.
        if (CollectionUtils.isEmpty(DoitApp.user().getDailyPlanningTimes())) {
            ArrayList<String> times = new ArrayList<String>();
            for (int i = 0; i < 7; i++) {
                times.add(DEFAULT_TIME);
            }
            String json = DoitApp.json().serialize(times);
            DoitApp.user().setDailyPlanningTime(json);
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
        mRemindSwitchBtn.setLabel(ViewUtils.getText(R.string.reminders_for_daily_plan));
        mRemindSwitchBtn.setChecked(DoitApp.user().isRemindDailyPlan());
        
        // Tags map each row to its slot in the times list, Monday first, so Saturday and Sunday
        // are 5 and 6.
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
        if (DoitApp.user().isRemindDailyPlan()) {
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
        
        // Weekend rows are hidden unless the weekend setting is on; their times stay in the list
        // and are saved unchanged.
        if (DoitApp.user().isPlanReviewRemindOnWeekends()) {
            mSaturdayRemindView.setVisibility(View.VISIBLE);
            mSundayRemindView.setVisibility(View.VISIBLE);
        } else {
            mSaturdayRemindView.setVisibility(View.GONE);
            mSundayRemindView.setVisibility(View.GONE);
        }

        ViewUtils.setChildBackground(mRemindTimesWrap);
        setRemindTimesWrapStatus();
    }
    
    private void setRemindViewContent(LabelArrowButton remindView) {
        // The tag is parsed back to an int; getRemindTime returns null for an empty list or an
        // index outside it, and that null is what the row is given.
        int index = Integer.parseInt(remindView.getTag().toString());
        String time = getRemindTime(index);
        remindView.setText(time);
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
            public void onChange(CompoundButton buttonView, boolean isChecked) {
                // Toggling only flags the change and shows or hides the time rows; saving waits
                // for onPause.
                mRemindChanged = true;
                DoitApp.user().setRemindDailyPlan(isChecked);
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
        actionBar.setTitle(R.string.daily_plan);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
    }

    /**
     * A stored "07:30" opens the picker at hour 7, minute 30; a value without exactly one colon
     * keeps the 9:00 fallback.
     */
    private void showRemindTimePicker(View view) {
        mCurrentPos = Integer.parseInt(view.getTag().toString());
        String time = getRemindTime(mCurrentPos);
        int hour = DEFAULT_HOUR;
        int minute = DEFAULT_MINUTE;
        if (StringUtils.isNotEmpty(time)) {
            String[] timeArr = time.split(":");
            if (timeArr.length == 2) {
                hour = Integer.parseInt(timeArr[0]);
                minute = Integer.parseInt(timeArr[1]);
            }
        }
        
        DSetPlanReviewRemindTimeDialog timePicker = new DSetPlanReviewRemindTimeDialog(this);
        timePicker.setOnRemindTimeDoneListner(new DSetPlanReviewRemindTimeDialog.OnRemindTimeDoneListner() {
            @Override
            public void done(int hour, int minute) {
                mRemindChanged = true;
                ArrayList<String> times = DoitApp.user().getDailyPlanningTimes();
                // Pads to two digits, e.g. hour 7 and minute 5 become "07:05", matching the stored
                // format.
                String hh = hour < 10 ? "0" + hour : hour + "";
                String mm = minute < 10 ? "0" + minute : minute + "";
                String remindTime = hh + ":" + mm;
                // Overwrites the open row's slot in the list taken from the user, then redraws
                // every row, the weekend visibility and the wrap from that list.
                times.set(mCurrentPos, remindTime);
                setAllRemindViewContent();
            }
        });
        timePicker.showDialog(hour, minute);
    }
    
    /**
     * Returns null instead of throwing when the list is empty or the index is outside it.
     */
    private String getRemindTime(int index) {
        ArrayList<String> times = DoitApp.user().getDailyPlanningTimes();
        if (!CollectionUtils.isEmpty(times) && index >= 0 && index < times.size()) {
            return times.get(index);
        }
        return null;
    }
}
