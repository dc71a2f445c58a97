/*
 * Holds a yearly repeat rule: every `cycle` years, on the given month and day. Gson serializes it
 * through its exposed fields. `formatRepeater` turns it into display text by building a month/day
 * string and wrapping it in a singular or plural cycle message. `isCheckDateValid` accepts a date
 * only when the year gap fits the cycle and both the month and day match.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.utils.Constants;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

import java.io.Serializable;
import java.util.Calendar;

public class RepeaterYearly implements Serializable {
	private static final long serialVersionUID = -9022350555816717904L;

	@Expose
	private int cycle;

	@Expose
	private int month;

	@SerializedName("day_of_month")
	@Expose
	private int dayOfMonth;

	// getter & setter

	public int getCycle() {
		return cycle;
	}

	public void setCycle(int cycle) {
		this.cycle = cycle;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	// instance methods

	public String formatRepeater() {
		Calendar calendar = Calendar.getInstance();
		// `month` is used both as the zero-based Calendar.MONTH value and as the index into
		// Constants.MONTH_FORMAT, so the two must line up.
		calendar.set(Calendar.MONTH, this.month);

		String month = ViewUtils.format(ViewUtils.getText(Constants.MONTH_FORMAT[this.month]), DateUtils.theActualDayOfMonth(calendar, this.dayOfMonth));
		return getCycleMessage(month);
	}

	public boolean isCheckDateValid(Calendar calendar, Calendar date) {
		// All three checks must pass. The month and day are tested only on `calendar`, while
		// `date` serves only as the other end of the year difference.
		return inCycle(calendar, date) && atSameMonth(calendar) && atSameDay(calendar);
	}

	private boolean inCycle(Calendar calendar, Calendar date) {
		// A cycle below 1 never matches, which also keeps the modulo below from dividing by zero.
		if (cycle < 1) {
			return false;
		}
		// With cycle 2, a year difference of 4 gives 4 % 2 == 0 and matches, while 3 does not.
		return DateUtils.diffYear(calendar, date) % cycle == 0;
	}

	private boolean atSameDay(Calendar date) {
		return date.get(Calendar.DAY_OF_MONTH) == DateUtils.theActualDayOfMonth(date, dayOfMonth).intValue();
	}

	private boolean atSameMonth(Calendar date) {
		return date.get(Calendar.MONTH) == month;
	}

	private String getCycleMessage(String month) {
		// A cycle of 1 uses the singular format with only the month text; any other cycle passes
		// the count as well as the text.
		return (cycle == 1) ? ViewUtils.format(ViewUtils.getText(R.string.yearly_formatter), month) : ViewUtils.format(ViewUtils.getText(R.string.yearlys_formatter), cycle, month);
	}

}
