/*
 * Shows a dialog for editing a weekly repeat rule: how many weeks between repeats, which weekdays,
 * and an optional end date. showDialog drives setup in a fixed order. initData settles the
 * Repeater being edited, and initView binds widgets and builds the weekday toggles from that
 * Repeater's days. initViewContent then fills texts and initListener wires the buttons. Every
 * handler edits the shared mRepeater directly and redraws only the text it touched; OK hands
 * mRepeater to the registered listener, while Cancel just dismisses.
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
import im.doit.pro.model.RepeaterWeekly;
import im.doit.pro.model.enums.RepeaterMode;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.SortUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;

public class SelectRepeaterWeeklyDialog {
	


////////////////////////////////////////////////////////////////////////////////
// 	Business Model

	private Repeater mRepeater;


////////////////////////////////////////////////////////////////////////////////
// 	Constant Resources

	private static final int MIN_CYCLE = 1;
	/**
	 * The cycle stays within MIN_CYCLE..MAX_CYCLE and wraps around at both ends in the up and down
	 * handlers.
	 */
	private static final int MAX_CYCLE = 9;



////////////////////////////////////////////////////////////////////////////////
// 	Dialog View

	private Activity mActivity;
	/**
	 * Created anew on each showDialog call; the Cancel and OK handlers dismiss whichever dialog
	 * was built last.
	 */
	private Dialog mDialog;
	private LayoutInflater mInflater;

	
	
////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
//	Interface to Caller

	
	public interface OnSelectWeeklyFinishListner{
		/**
		 * Receives the edited Repeater when OK is pressed; it is not called on Cancel.
		 */
		public void finish(Repeater repeater);
	}

	
	private OnSelectWeeklyFinishListner mOnSelectWeeklyFinishListner;
	
	
	public void setOnSelectWeeklyFinishListner(
			OnSelectWeeklyFinishListner onSelectWeeklyFinishListner) {
		this.mOnSelectWeeklyFinishListner = onSelectWeeklyFinishListner;
	}

	
	
////////////////////////////////////////////////////////////////////////////////
// 	Constructor for Caller
	public SelectRepeaterWeeklyDialog(Activity activity){
		this.mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
	}

	
	/**
	 * initData must run first because initView reads the weekly days, and initView must precede
	 * initViewContent and initListener, which use the widgets it binds.
	 */
	public void showDialog(Repeater repeater){
		initData(repeater);
		mDialog = new Dialog(mActivity, R.style.Theme_Doit_Light_Dialog);
		View view = mInflater.inflate(R.layout.dialog_with_repeater_weekly, null, false);
		mDialog.setContentView(view);
		initView(view);
		initViewContent(view);
		initListener();
		mDialog.show();
	}


	private void initData(Repeater repeater) {
		this.mRepeater = repeater;
		// A weekly Repeater passed in is kept and edited in place, not copied. A null one, or one
		// in another mode, is replaced by a fresh weekly rule with a one-week cycle and today as
		// the only day.
		if (mRepeater == null || !RepeaterMode.weekly.equals(mRepeater.getMode())) {
			mRepeater = new Repeater();
			mRepeater.setMode(RepeaterMode.weekly);
			RepeaterWeekly weekly = new RepeaterWeekly();
			weekly.setCycle(1);
			mRepeater.setWeekly(weekly);
			ArrayList<Integer> days = new ArrayList<Integer>();
			Calendar c = Calendar.getInstance();
			// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives
			// the 0..6 index used by the day toggles; on a Wednesday this stores 3.
			days.add(c.get(Calendar.DAY_OF_WEEK) - 1);
			mRepeater.getWeekly().setDays(days);
		}
	}




////////////////////////////////////////////////////////////////////////////////
// 	View's Addressing

	private TextView mCycleTV;
	private TextView mUnitTV;
	private ImageButton mUpBtn;
	private ImageButton mDownBtn;

	private Button mCancelBtn;
	private Button mOKBtn;
	private Button mUntilBtn;


	private void initView(View v) {
		mCycleTV = (TextView) v.findViewById(R.id.cycle);
		mUnitTV = (TextView) v.findViewById(R.id.unit);
		mUpBtn = (ImageButton) v.findViewById(R.id.up_btn);
		mDownBtn = (ImageButton) v.findViewById(R.id.down_btn);
		mCancelBtn = (Button) v.findViewById(R.id.cancel_btn);
		mOKBtn = (Button) v.findViewById(R.id.ok_btn);
		mUntilBtn = (Button) v.findViewById(R.id.until_btn);

		LinearLayout weeklyDayOfWeek = (LinearLayout)v.findViewById(R.id.weekly_day_of_week_wrap);
		int dayOfWeekStart = UserUtils.getDayOfWeekStart();
		int[] dayOfWeekStrs = {R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat};
		int count = weeklyDayOfWeek.getChildCount();
        for (int i = 0; i < count; i++) {
            TextView tv = (TextView)weeklyDayOfWeek.getChildAt(i);
            // Day of week starts from 0, ends with 6
            int dayOfWeek = (dayOfWeekStart + i - 1) % 7;
            // Child i shows weekday (dayOfWeekStart + i - 1) % 7. With a start value of 2, child 0
            // gets index 1 (Monday) and child 6 wraps to 7 % 7 = 0 (Sunday).
            tv.setText(dayOfWeekStrs[dayOfWeek]);
            // The weekday index is kept as the view's tag so the shared click handler knows which
            // day it toggles.
            tv.setTag(dayOfWeek);
            // Days already in the repeater start out highlighted.
            tv.setSelected(mRepeater.getWeekly().getDays().contains(dayOfWeek));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = v.isSelected();
                    v.setSelected(!selected);
                    Integer tag = Integer.parseInt(v.getTag().toString());
                    if(v.isSelected()){
                        mRepeater.getWeekly().getDays().add(tag);
                        // The list is re-sorted through SortUtils after each addition, so its
                        // stored order is set by SortUtils rather than by click order.
                        SortUtils.sortInt(mRepeater.getWeekly().getDays(), false);
                    }else{
                        // tag is an Integer, so this calls remove(Object) and drops the day value
                        // rather than the element at that position; for day 5 in [1, 5] it removes
                        // 5 instead of trying index 5.
                        mRepeater.getWeekly().getDays().remove(tag);
                    }
                }
            });
        }
	}

	
	
////////////////////////////////////////////////////////////////////////////////
// 	View Content

	private void initViewContent(View v) {
		TextView titleView = (TextView) v.findViewById(androidx.media.R.id.title);
		titleView.setText(R.string.repeat);
		mUnitTV.setText(R.string.unit_week);

		setCycleViewContent();
		setUntilViewContent();
	}

	

	private void setCycleViewContent(){
		mCycleTV.setText(""+mRepeater.getWeekly().getCycle());
	}

	private void setUntilViewContent(){
		// The button shows just the until label while no end date is set, and the label plus the
		// formatted date once one is chosen.
		String untilContent = ViewUtils.getText(R.string.until);
		if (mRepeater.getEndsOn() != null) {
		    untilContent += " " + DateUtils.formatDate(mRepeater.getEndsOn());
		}
		mUntilBtn.setText(untilContent);
	}
	


////////////////////////////////////////////////////////////////////////////////
// 	Listener

	private void initListener(){
		mUpBtn.setOnClickListener(new OnUpClickListener());
		mDownBtn.setOnClickListener(new OnDownClickListener());
		mCancelBtn.setOnClickListener(new OnCancelClickListener());
		mOKBtn.setOnClickListener(new OnOKClickListener());
		mUntilBtn.setOnClickListener(new OnUntilClickListener());
	}

	
	
	private class OnUpClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			int cycle = mRepeater.getWeekly().getCycle();
			// Counts up and wraps: 8 becomes 9, and 9 (or anything larger) returns to 1.
			cycle = (cycle < MAX_CYCLE) ? cycle + 1 : MIN_CYCLE;
			mRepeater.getWeekly().setCycle(cycle);
			setCycleViewContent();
		}
	}

	private class OnDownClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			int cycle = mRepeater.getWeekly().getCycle();
			// Counts down and wraps: 2 becomes 1, and 1 (or anything smaller) jumps to 9.
			cycle = (cycle <= MIN_CYCLE) ? MAX_CYCLE : cycle - 1;
			mRepeater.getWeekly().setCycle(cycle);
			setCycleViewContent();
		}
	}

	private class OnCancelClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			mDialog.dismiss();
		}
	}

	private class OnOKClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// With no registered listener nobody is notified, but the dialog still closes.
			if(mOnSelectWeeklyFinishListner!=null)
				mOnSelectWeeklyFinishListner.finish(mRepeater);
			mDialog.dismiss();
		}
	}

	private class OnUntilClickListener implements View.OnClickListener {
	    @Override
	    public void onClick(View view) {
	        SelectDateTimeDialog selectDateTimeDialog = new SelectDateTimeDialog(mActivity);
	        // The current end date, possibly null, preselects the picker; the picked Calendar is
	        // then stored as endsOn and the until button text is refreshed.
	        selectDateTimeDialog.showDialog(mRepeater.getEndsOn(), true, true, true);
	        selectDateTimeDialog.setOnSelectDateTimeListner(new SelectDateTimeDialog.OnSelectDateTimeListner() {
                @Override
                public void finish(Calendar calendar) {
                    mRepeater.setEndsOn(calendar);
                    setUntilViewContent();
                }
            });
        }
	}
	


	
}
