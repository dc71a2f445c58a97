/*
 * A clickable row that shows one time of day and, when tapped, opens a radial time picker dialog.
 * The chosen hour and minute are written into the held Calendar, redrawn and passed on to a
 * listener. Whether the row and dialog use 12-hour or 24-hour style is read from the user setting
 * once, at construction.
 */
package im.doit.pro.ui.component;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;
import java.util.Locale;

public class DTimePicker extends LinearLayout implements RadialTimePickerDialog.OnTimeSetListener {

	private Activity mActivity;
	private boolean is12Hour = false;
	private TextView timeTV;
	private Calendar mSelectedDate;

	private OnSelectTimeListener mTimeListener;

	public interface OnSelectTimeListener {
		void selectTime(int hour, int min);
	}

	public void setOnSelectTimeListener(OnSelectTimeListener listener) {
		this.mTimeListener = listener;
	}

	public DTimePicker(Activity activity, Calendar calendar) {
		super(activity);
		// init must run first, since setTimeViewContent needs the inflated text view and the
		// 12-hour flag.
		init(activity);
		setCurrentDate(calendar);
	}

	public void setCurrentDate(Calendar calendar) {
		// A null calendar means the current moment; a given one is copied, not kept.
		mSelectedDate = Calendar.getInstance();
		if (calendar != null) {
			mSelectedDate.setTimeInMillis(calendar.getTimeInMillis());
		}
		setTimeViewContent();
	}

	private void init(Activity activity) {
		mActivity = activity;
		initData();
		initView();
	}

	private void initData() {
		is12Hour = UserUtils.is12Hour();
	}

	private void initView() {
		View.inflate(mActivity, R.layout.layout_timepicker, this);
		timeTV = (TextView) findViewById(R.id.time);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RadialTimePickerDialog timePickerDialog = RadialTimePickerDialog.newInstance(DTimePicker.this,
						mSelectedDate.get(Calendar.HOUR_OF_DAY), mSelectedDate.get(Calendar.MINUTE), !is12Hour);
				timePickerDialog.show(mActivity.getFragmentManager(), "tag");
			}
		});
	}

	private void setTimeViewContent() {
		String text = null;
		if (is12Hour) {
			// KK gives hours 00 to 11, so 13:05 shows "01:05", then two spaces, then the am or pm
			// text chosen by DateUtils.isAm.
			text = DateUtils.format(mSelectedDate, "KK:mm", Locale.ENGLISH) + "  ";
			if (DateUtils.isAm(mSelectedDate)) {
				text = text + ViewUtils.getText(R.string.am);
			} else {
				text = text + ViewUtils.getText(R.string.pm);
			}
		} else {
			text = DateUtils.format(mSelectedDate, "HH:mm", Locale.ENGLISH);
		}
		timeTV.setText(text);
	}

	@Override
	public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute) {
		// Only hour and minute change; the date part of mSelectedDate is kept.
		mSelectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mSelectedDate.set(Calendar.MINUTE, minute);
		setTimeViewContent();
		if (mTimeListener != null) {
			mTimeListener.selectTime(hourOfDay, minute);
		}
	}

}
