/*
 * Translates between Calendar dates and the integer codes of a repeat rule, with no state kept
 * between calls.
 */
package im.doit.pro.utils;

import java.util.Calendar;

public class RepeaterUtils {

	public static final int SUNDAY = 0;
	public static final int MONDAY = 1;
	public static final int TUESDAY = 2;
	public static final int WEDNESDAY = 3;
	public static final int THURSDAY = 4;
	public static final int FRIDAY = 5;
	public static final int SATURDAY = 6;

	public static final int DATE_BACKWARD_FIRST = -1;
	public static final int DATE_BACKWARD_SECOND = -2;
	public static final int DATE_BACKWARD_THIRD = -3;

	public static final int EVERY = 1;

	public static final int WEEK_FIRST = 1;
	public static final int WEEK_SECOND = 2;
	public static final int WEEK_THIRD = 3;
	public static final int WEEK_FOURTH = 4;
	public static final int WEEK_BACKWARD_FIRST = -1;

	public static int getDoitRepeaterDayOfWeek(Calendar date) {
		// Calendar counts Sunday as 1 through Saturday as 7, so subtracting 1 matches
		// SUNDAY..SATURDAY.
		return date.get(Calendar.DAY_OF_WEEK) - 1;
	}

	public static Integer getDayOfMonthByRepeater(Calendar date, Integer monthlyDate) {
		Integer maxDate = date.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Negative codes count back from the month's end: -1 in a 30-day month gives 30 and -3
		// gives 28. Positive values pass through unchanged.
		return monthlyDate < 0 ? (maxDate + monthlyDate + 1) : monthlyDate;
	}

	/**
	 * Mutates the given Calendar and returns it. Example: the 1st is a Wednesday and the target is
	 * Monday (code 1, Calendar 2), so diff is 2 and move is 5. Week 1 is then the 6th and week 2
	 * the 13th; a non-positive week steps back from the last day instead.
	 */
	public static Calendar getDateByRepeaterMonthlyWeek(Calendar date, int monthlyWeek, int monthlyWeekDay) {
		monthlyWeekDay = monthlyWeekDay + 1;
		if (monthlyWeek > 0) {
			date.set(Calendar.DATE, 1);
			int diff = date.get(Calendar.DAY_OF_WEEK) - monthlyWeekDay;
			int move = diff > 0 ? (7 - diff) : Math.abs(diff);
			date.add(Calendar.DAY_OF_MONTH, move + (monthlyWeek - 1) * 7);
		} else {
			date.set(Calendar.DATE, date.getActualMaximum(Calendar.DATE));
			int diff = date.get(Calendar.DAY_OF_WEEK) - monthlyWeekDay;
			int move = diff < 0 ? (diff + 7) : diff;
			date.add(Calendar.DAY_OF_MONTH, -move);
		}
		return date;
	}

	public static Integer convert2RepeaterDate(Calendar date) {
		Integer maxDate = date.getActualMaximum(Calendar.DAY_OF_MONTH);
		Integer currentDate = date.get(Calendar.DAY_OF_MONTH);
		Integer remainder = currentDate - maxDate;
		// Only the last three days get backward codes: in a 30-day month the 30th gives -1 and the
		// 28th gives -3.
		return (remainder == 0 || remainder == -1 || remainder == -2) ? (remainder - 1) : currentDate;
	}

	public static int convert2RepeaterWeek(int week) {
		// Rounds week/7 up: 1–7 give 1, 8–14 give 2, and 29–35 give 5, which maps to -1.
		int result = week % 7 == 0 ? (week / 7) : (week / 7 + 1);
		return result == 5 ? -1 : result;
	}

}
