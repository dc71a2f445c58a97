/*
 * Lets the user step a remind time of day forward or back in fixed minute steps inside a dialog,
 * showing it as HH:mm and reporting the new hour and minute to a listener after every step.
 * showDialog seeds a Calendar, builds and shows a fresh dialog, then wires the buttons. Closing
 * only dismisses the dialog and reports nothing.
 */
package im.doit.pro.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;
import java.util.Locale;

public class DSetPlanReviewRemindTimeDialog {

	/**
	 * Step size in minutes for both buttons.
	 */
	private int mGap = 30;
	private Context mContext;
	private LayoutInflater mInflater;

	private Dialog mDialog;

	private ImageButton preBtn;
	private ImageButton nextBtn;
	private TextView mTimeTV;

	private Button closeBtn;

	private Calendar mCurrentDate;

	private OnRemindTimeDoneListner mDoneListener;

	public interface OnRemindTimeDoneListner {
		void done(int hour,int min);
	}

	public void setOnRemindTimeDoneListner(OnRemindTimeDoneListner l) {
		this.mDoneListener = l;
	}

	public DSetPlanReviewRemindTimeDialog(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public void showDialog(int h, int m) {
		initData(h, m);
		buildDialog();
		// Must follow buildDialog, since initView is what assigns the button fields.
		initListener();
	}

	private void initData(int h, int m) {
		// Starts from the current moment and overwrites only hour and minute. The date and seconds
		// stay as they were, and the callback ignores them.
		mCurrentDate = Calendar.getInstance();
		mCurrentDate.set(Calendar.HOUR_OF_DAY, h);
		mCurrentDate.set(Calendar.MINUTE, m);
	}

	private void buildDialog() {
		mDialog = new Dialog(mContext, R.style.Theme_Doit_Light_Dialog);
		View view = mInflater.inflate(R.layout.layout_plan_review_remind_time_picker, null, false);
		initView(view);
		initViewContent();
		mDialog.setContentView(view);
		mDialog.show();
	}

	private void initView(View view) {
		mTimeTV = (TextView) view.findViewById(R.id.time);
		preBtn = (ImageButton) view.findViewById(R.id.pre_btn);
		nextBtn = (ImageButton) view.findViewById(R.id.next_btn);
		closeBtn = (Button) view.findViewById(R.id.close_btn);

	}

	private void initViewContent() {
		setDateViewContent();
	}

	private void initListener() {

		preBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The "pre" button moves the time back by one step; only hour and minute are
				// reported, so 00:00 becomes 23:30.
				mCurrentDate.add(Calendar.MINUTE, -mGap);
				setDateViewContent();
				callback();
			}
		});

		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adding past midnight rolls the Calendar into the next day, so 23:30 plus 30
				// reports hour 0 and minute 0.
				mCurrentDate.add(Calendar.MINUTE, mGap);
				setDateViewContent();
				callback();
			}
		});

		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
	}

	private void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	private void setDateViewContent() {
		formatTime(mTimeTV, mCurrentDate);
	}

	private void formatTime(TextView tv, Calendar c) {
		// Locale.ENGLISH keeps the digits Western whatever the device locale is.
		tv.setText(DateUtils.format(c, "HH:mm", Locale.ENGLISH));
	}

	private void callback() {
		if (mDoneListener != null) {
			mDoneListener.done(mCurrentDate.get(Calendar.HOUR_OF_DAY),mCurrentDate.get(Calendar.MINUTE));
		}
	}
}
