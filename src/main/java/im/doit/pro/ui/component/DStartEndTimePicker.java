/*
 * A view that holds a start time and an end time and lets each be shifted by a fixed number of
 * minutes with its own pair of buttons. Both Calendars default to the start and end of today, are
 * replaced by copies of the caller's times when those are given, and are shown as HH:mm. After
 * every shift the listener gets both hours and both minutes, so it always sees the full pair even
 * when only one side changed.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;
import java.util.Locale;

public class DStartEndTimePicker extends LinearLayout {
	private Context mContext;
	private int mGap = 30;
	/**
	 * Owned copies; the caller's Calendars are only read and are never changed by the buttons.
	 */
	private Calendar mStartDate;
	private Calendar mEndDate;
	private ImageButton preStartBtn;
	private ImageButton nextStartBtn;
	private TextView startTimeTV;
	private ImageButton preEndBtn;
	private ImageButton nextEndBtn;
	private TextView endTimeTV;

	private OnSelectStartEndTimeListener mTimeListener;

	public interface OnSelectStartEndTimeListener {
		void selectTime(int startHour, int startMin, int endHour, int endMin);
	}

	public void setOnSelectStartEndTimeListener(OnSelectStartEndTimeListener listener) {
		this.mTimeListener = listener;
	}

	public DStartEndTimePicker(Context context, Calendar start, Calendar end) {
		super(context);
		initData(start, end);
		init(context);
	}

	public DStartEndTimePicker(Context context, Calendar start, Calendar end, int gap) {
		this(context, start, end);
		// Set after the delegate constructor has installed the click listeners. This still works
		// because each listener reads mGap when it is clicked, not when it is created.
		this.mGap = gap;
	}

	/**
	 * Public, but it only resets the Calendars; the text views are not refreshed until a button is
	 * pressed.
	 */
	public void initData(Calendar start, Calendar end) {
		mStartDate = DateUtils.startOfToday();
		mEndDate = DateUtils.endOfToday();

		if (start != null) {
			// Copies only the instant; the Calendar from DateUtils keeps its own time zone.
			mStartDate.setTimeInMillis(start.getTimeInMillis());
		}

		if (end != null) {
			mEndDate.setTimeInMillis(end.getTimeInMillis());
		}
	}

	private void init(Context context) {
		mContext = context;

		initView();
		initViewContent();
		initListener();
	}

	private void initView() {
		View.inflate(mContext, R.layout.layout_start_end_timepicker, this);
		preStartBtn = (ImageButton) findViewById(R.id.pre_start_btn);
		nextStartBtn = (ImageButton) findViewById(R.id.next_start_btn);
		startTimeTV = (TextView) findViewById(R.id.start_time);
		preEndBtn = (ImageButton) findViewById(R.id.pre_end_btn);
		nextEndBtn = (ImageButton) findViewById(R.id.next_end_btn);
		endTimeTV = (TextView) findViewById(R.id.end_time);
	}

	private void initViewContent() {
		setStartDateViewContent();
		setEndDateViewContent();
	}

	private void initListener() {
		preStartBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adds mGap minutes to the start time. The two times are shifted independently,
				// with no check between them.
				mStartDate.add(Calendar.MINUTE, mGap);
				setStartDateViewContent();
				selectTimeAndCallback();
			}
		});
		nextStartBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Subtracts mGap; going below midnight rolls the Calendar into the previous day.
				// Only hour and minute are reported, so with the default gap 00:00 becomes 23:30.
				mStartDate.add(Calendar.MINUTE, -mGap);
				setStartDateViewContent();
				selectTimeAndCallback();
			}
		});
		preEndBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mEndDate.add(Calendar.MINUTE, mGap);
				setEndDateViewContent();
				selectTimeAndCallback();
			}
		});
		nextEndBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mEndDate.add(Calendar.MINUTE, -mGap);
				setEndDateViewContent();
				selectTimeAndCallback();
			}
		});
	}

	private void setStartDateViewContent() {
		formatTime(startTimeTV, mStartDate);
	}

	private void setEndDateViewContent() {
		formatTime(endTimeTV, mEndDate);
	}

	private void formatTime(TextView tv, Calendar c) {
		tv.setText(DateUtils.format(c, "HH:mm", Locale.ENGLISH));
	}

	private void selectTimeAndCallback() {
		if (mTimeListener != null) {
			// Hours come from HOUR_OF_DAY, so they range from 0 to 23.
			mTimeListener.selectTime(mStartDate.get(Calendar.HOUR_OF_DAY), mStartDate.get(Calendar.MINUTE),
					mEndDate.get(Calendar.HOUR_OF_DAY), mEndDate.get(Calendar.MINUTE));
		}
	}

}
