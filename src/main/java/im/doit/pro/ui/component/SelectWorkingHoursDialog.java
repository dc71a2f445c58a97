/*
 * Shows a dialog that holds a DStartEndTimePicker for the user's working hours, starting it from
 * the stored "HH:mm" start and end strings. A missing or unparsable stored value falls back to the
 * start of today. Each selection is formatted back to "HH:mm", written to the user, saved through
 * userDao and reported to the optional listener. A selection does not close the dialog; only the
 * close button does.
 */
package im.doit.pro.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;

public class SelectWorkingHoursDialog {
	private Context mContext;
	private LayoutInflater mInflater;
	private Dialog mDialog;

	private LinearLayout mContentWrap;
	private Button closeBtn;

	private OnSelectWorkingHoursDoneListner mDoneListener;

	public void setOnSelectDateTimeListner(OnSelectWorkingHoursDoneListner listner) {
		mDoneListener = listner;
	}

	public SelectWorkingHoursDialog(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public void showDialog() {
		mDialog = new Dialog(mContext, R.style.Theme_Doit_Light_Dialog);
		View contentView = mInflater.inflate(R.layout.layout_working_hour_picker, null, false);

		mContentWrap = (LinearLayout) contentView.findViewById(R.id.content_wrap);

		closeBtn = (Button) contentView.findViewById(R.id.close_btn);

		// Clears the wrap's existing children so the picker added next is its only content.
		mContentWrap.removeAllViewsInLayout();

		addStartEndTimePicker();

		mDialog.setContentView(contentView);
		mDialog.show();

		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
	}

	private void addStartEndTimePicker() {
		Calendar tmpStartTime = DateUtils.startOfToday();

		// An empty stored string skips parsing, and a failed parse also falls back to midnight
		// today, so the picker always gets a non-null start.
		if (StringUtils.isNotEmpty(DoitApp.user().getWorkingStartTime())) {
			tmpStartTime = DateUtils.parse(DoitApp.user().getWorkingStartTime(), "HH:mm");
			if (tmpStartTime == null) {
				tmpStartTime = DateUtils.startOfToday();
			}
		}

		// Copied into final locals so the anonymous listener and picker can use them.
		final Calendar startTime = tmpStartTime;

		Calendar tmpEndTime = DateUtils.startOfToday();

		if (StringUtils.isNotEmpty(DoitApp.user().getWorkingEndTime())) {
			tmpEndTime = DateUtils.parse(DoitApp.user().getWorkingEndTime(), "HH:mm");
			if (tmpEndTime == null) {
				tmpEndTime = DateUtils.startOfToday();
			}
		}

		final Calendar endTime = tmpEndTime;

		DStartEndTimePicker picker = new DStartEndTimePicker(mContext, startTime, endTime);

		picker.setOnSelectStartEndTimeListener(new DStartEndTimePicker.OnSelectStartEndTimeListener() {

			@Override
			public void selectTime(int startHour, int startMinite, int endHour, int endMinite) {
				// Start of today is used only as a base to set the hour and minute on, then
				// formatted; for example 9 and 5 give "09:05".
				Calendar selectedStart = DateUtils.startOfToday();
				Calendar selectedEnd = DateUtils.startOfToday();

				selectedStart.set(Calendar.HOUR_OF_DAY, startHour);
				selectedStart.set(Calendar.MINUTE, startMinite);

				selectedEnd.set(Calendar.HOUR_OF_DAY, endHour);
				selectedEnd.set(Calendar.MINUTE, endMinite);

				DoitApp.user().setWorkingStartTime(DateUtils.format(selectedStart, "HH:mm"));

				DoitApp.user().setWorkingEndTime(DateUtils.format(selectedEnd, "HH:mm"));

				// Both times are set on the user before one save, so start and end are stored
				// together.
				DoitApp.persist().userDao.updateAndSaveLog(DoitApp.user());

				if (mDoneListener != null) {
					mDoneListener.finish();
				}
			}
		});

		mContentWrap.addView(picker);
	}

	private void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	public interface OnSelectWorkingHoursDoneListner {
		public void finish();
	}
}
