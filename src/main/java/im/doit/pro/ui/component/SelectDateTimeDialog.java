/*
 * Builds and shows a dialog for picking a date, a time or both, and hands the result to an
 * OnSelectDateTimeListner as a Calendar. Callers set the default date, minimum date and top bar
 * button flag before calling showDialog, because showDialog reads those fields when it creates the
 * pickers. showDialog copies the starting date into selectedDate, inflates a fresh dialog, and
 * adds the date picker and then the time picker to the content area. The picker callbacks edit
 * selectedDate and refresh the OK button. OK reports selectedDate, Unset reports null, and Cancel
 * only dismisses.
 */
package im.doit.pro.ui.component;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;

public class SelectDateTimeDialog {

	private DDatePicker datePicker;

	private OnSelectDateTimeListner onSelectDateTimeListner;

	private Activity mActivity;
	private Dialog mDialog;
	private LayoutInflater mInflater;
	private LinearLayout mContentWrap;
	// datetime picker arguments
	private boolean mDisplayDatePickerTopbarBtns = true;

	private boolean mShowDate = true;
	private boolean mAllday;
	private boolean mShowUnset = false;

	/**
	 * This is the value being edited. Null means nothing is chosen yet, and OK stays disabled
	 * while it is null.
	 */
	private Calendar selectedDate;
	/**
	 * Seeds the pickers, and seeds selectedDate on the first pick when selectedDate is null.
	 */
	private Calendar defaultDate;
	private Calendar mMinDate;

	private Button cancelBtn;
	private Button okBtn;
	private Button unsetBtn;
	private LinearLayout unsetWrap;

	public SelectDateTimeDialog(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
	}

	public void setOnSelectDateTimeListner(OnSelectDateTimeListner onSelectDateTimeListner) {
		this.onSelectDateTimeListner = onSelectDateTimeListner;
	}

	public void showDialog(Calendar defaultDate, boolean showDate, boolean allDay) {
		showDialog(defaultDate, showDate, allDay, false);
	}

	/**
	 * The value is copied, so later changes to the caller's Calendar do not reach the dialog.
	 */
	public void setDefaultDate(Calendar defaultDate) {
		if (defaultDate == null) {
			this.defaultDate = null;
		} else {
			this.defaultDate = Calendar.getInstance();
			this.defaultDate.setTimeInMillis(defaultDate.getTimeInMillis());
		}
	}

	public void setMinDate(Calendar minDate) {
		this.mMinDate = DateUtils.copyDate(minDate);
	}

	public void setDisplayDatePickerTopbarBtns(boolean display) {
		this.mDisplayDatePickerTopbarBtns = display;
	}

	/**
	 * Each call creates a new Dialog and view tree, and it overwrites the flags and selectedDate
	 * left by earlier calls.
	 */
	public void showDialog(Calendar defaultDate, boolean showDate, boolean allDay, boolean showUnset) {

		this.mShowDate = showDate;
		this.mAllday = allDay;
		this.mShowUnset = showUnset;


		if (defaultDate == null) {
			this.selectedDate = null;
		} else {
			// The value is copied so that picker edits never modify the caller's Calendar.
			selectedDate = Calendar.getInstance();
			selectedDate.setTimeInMillis(defaultDate.getTimeInMillis());
		}


		mDialog = new Dialog(mActivity, R.style.Theme_Doit_Light_Dialog);


		View container = mInflater.inflate(R.layout.layout_datetimepicker, null, false);

		mContentWrap = (LinearLayout) container.findViewById(R.id.content_wrap);
		cancelBtn = (Button) container.findViewById(R.id.cancel_btn);
		unsetWrap = (LinearLayout)container.findViewById(R.id.unset_wrap);
		unsetBtn = (Button) container.findViewById(R.id.unset_btn);
		okBtn = (Button) container.findViewById(R.id.ok_btn);


		mContentWrap.removeAllViewsInLayout();
		unsetWrap.setVisibility(mShowUnset ? View.VISIBLE : View.GONE);
		// Must run after okBtn is looked up. OK is enabled exactly when selectedDate is non-null.
		setOkBtnStatus();
		mDialog.setContentView(container);
		// The date picker is added before the time picker so that it sits above it.
		addDatePicker();
		addTimePicker();

		mDialog.show();

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});

		unsetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedDate = null;
				setOkBtnStatus();

				if (onSelectDateTimeListner != null) {
					onSelectDateTimeListner.finish(selectedDate);
				}
				dismissDialog();
			}
		});

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onSelectDateTimeListner != null) {
					// OK is only enabled while selectedDate is non-null. For all-day results the
					// time fields are cleared, so only the day is reported.
					if (mAllday) {
						DateUtils.clearHourAndMinuteAndSecondAndMillisecond(selectedDate);
					}
					onSelectDateTimeListner.finish(selectedDate);
				}
				dismissDialog();
			}
		});

	}

	/**
	 * add timepicker to container
	 */
	private void addTimePicker() {
		// An all-day selection shows no time picker.
		if (mAllday) {
			return;
		}

		DTimePicker picker;
		// The picker starts at the current selection, falling back to defaultDate, which may also
		// be null.
		if (selectedDate != null) {
			picker = new DTimePicker(mActivity, selectedDate);
		} else {
			picker = new DTimePicker(mActivity, defaultDate);
		}

		mContentWrap.addView(picker);

		// 选择时间后回调函数
		picker.setOnSelectTimeListener(new DTimePicker.OnSelectTimeListener() {

			@Override
			public void selectTime(int hour, int minute) {
				// The first pick with nothing selected starts from a copy of defaultDate, or from
				// now. For example, a default of 9 May plus a pick of 14:30 gives 9 May
				// 14:30:00.000.
				if (selectedDate == null) {
					if (defaultDate != null) {
						selectedDate = DateUtils.copyDate(defaultDate);
					} else {
						selectedDate = Calendar.getInstance();
					}
				}
				selectedDate.set(Calendar.HOUR_OF_DAY, hour);
				selectedDate.set(Calendar.MINUTE, minute);
				selectedDate.set(Calendar.SECOND, 0);
				selectedDate.set(Calendar.MILLISECOND, 0);
				setOkBtnStatus();
			}
		});
	}



	/**
	 * add datepicker to container
	 */
	private void addDatePicker() {
		if (!mShowDate) {
			return;
		}

		this.datePicker = new DDatePicker(mActivity, selectedDate, defaultDate, mMinDate);
		datePicker.setDisplayTopbarBtns(mDisplayDatePickerTopbarBtns);

		datePicker.setOnSelectDateListener(new DDatePicker.OnSelectDateListener() {

			@Override
			public void selectDate(int year, int month, int day) {
				if (selectedDate == null) {
					if (defaultDate != null) {
						selectedDate = DateUtils.copyDate(defaultDate);
					} else {
						selectedDate = Calendar.getInstance();
					}
				}
				// Only year, month and day change here, so any hour and minute already chosen are
				// kept. The month goes straight into Calendar.set, which counts January as 0.
				selectedDate.set(year, month, day);
				selectedDate.set(Calendar.SECOND, 0);
				selectedDate.set(Calendar.MILLISECOND, 0);
				setOkBtnStatus();
			}
		});

		mContentWrap.addView(datePicker);

		// In all-day mode no time picker follows, so the divider below the date picker is hidden.
		if (mAllday) {
			datePicker.findViewById(R.id.bottom_divider).setVisibility(View.GONE);
		} else {
			datePicker.findViewById(R.id.bottom_divider).setVisibility(View.VISIBLE);
		}

	}

	private void dismissDialog() {
		// mDialog is null until showDialog has run once.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	private void setOkBtnStatus() {
		if (selectedDate == null) {
			okBtn.setEnabled(false);
		} else {
			okBtn.setEnabled(true);
		}

	}

	public interface OnSelectDateTimeListner {
		void finish(Calendar selectedDate);
	}
}
