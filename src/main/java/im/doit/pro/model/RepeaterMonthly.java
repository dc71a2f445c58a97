/*
 * Holds a monthly recurrence rule: every cycle months, either on a day of the month (date) or on a
 * weekday in a given week (week). isCheckDateValid first checks the month distance from the start
 * and then the day. formatRepeater builds localized text from string resources. Both paths test
 * date before week, so if both are set, date decides.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.utils.Constants;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.RepeaterUtils;
import im.doit.pro.v4.R;

import java.io.Serializable;
import java.util.Calendar;

public class RepeaterMonthly implements Serializable {
    private static final long serialVersionUID = -7468158166154260880L;

    @Expose
    private int cycle;
    @Expose
    private RepeaterMonthlyWeek week;
    @Expose
    private RepeaterMonthlyDate date;

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public RepeaterMonthlyWeek getWeek() {
        return week;
    }

    public void setWeek(RepeaterMonthlyWeek week) {
        this.week = week;
    }

    public RepeaterMonthlyDate getDate() {
        return date;
    }

    public void setDate(RepeaterMonthlyDate date) {
        this.date = date;
    }

    public String formatRepeater() {
        String formatter = null;
        if (byDate()) {
            formatter = byDateMessage();
        } else if (byWeek()) {
            formatter = byWeekMessage();
        } else {
            return null;
        }
        return getCycleMessage(formatter);
    }

    /**
     * not only compare the cycle with the giving date and startDate,
     * also compare date which may like second Tuesday of this month,
     * or the 5th day of Month that need should be reminder.
     *
     * @param destDate the date that needs to compare.
     * @param startDate the date that to be used to compare for the giving date.
     * @return true if destDate matches the monthly repeater, false otherwise.
     */
    public boolean isCheckDateValid(Calendar destDate, Calendar startDate) {
        // The month distance is checked first; the day is tested only for months that fall on the
        // cycle.
        if (!inCycle(destDate, startDate)) {
            return false;
        }

        int day = destDate.get(Calendar.DAY_OF_MONTH);
        if (byDate()) {
            return atSameDayForDate(destDate, day);
        } else if (byWeek()) {
            return atSameDayForWeek(destDate, day);
        }

        return false;
    }

    /**
     * A stored week of -1 means the last occurrence. Any day in the final seven days of the month
     * counts as week -1: in a 31-day month, day 26 gives 31-26=5 and counts, while day 24 gives 7
     * and keeps its computed week.
     */
    private boolean atSameDayForWeek(Calendar destDate, int day) {
        int week = RepeaterUtils.convert2RepeaterWeek(day);
        int actualTailDay = destDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (getWeek().getWeek() == -1 && actualTailDay - day < 7) {
            week = -1;
        }

        // Calendar numbers Sunday as 1, so subtracting 1 gives the rule's 0-based weekday with
        // Sunday as 0.
        int dayOfWeek = destDate.get(Calendar.DAY_OF_WEEK);
        return week == getWeek().getWeek() && (dayOfWeek - 1) == getWeek().getDayOfWeek();
    }

    private boolean atSameDayForDate(Calendar destDate, int day) {
        // The stored day is resolved against destDate's month through
        // DateUtils.theActualDayOfMonth, and the rule matches only when the result equals
        // destDate's day.
        int computeDay = DateUtils.theActualDayOfMonth(destDate, getDate().getDayOfMonth());
        if (computeDay != day) {
            return false;
        }

        return true;
    }

    private boolean byDate() {
        return this.date != null;
    }

    private boolean byWeek() {
        return this.week != null;
    }

    private boolean inCycle(Calendar destDate, Calendar startDate) {
        // A cycle below 1 never matches, which also keeps the modulo below from dividing by zero.
        if (cycle < 1) {
            return false;
        }

        // With cycle 3, a date 6 months from the start gives 6 % 3 == 0 and is in cycle; 4 months
        // is not.
        if (DateUtils.diffMonth(destDate, startDate) % cycle == 0) {
            return true;
        }
        return false;
    }

    private String getCycleMessage(String message) {
        // Cycle 1 uses the plain monthly text; any other cycle puts the count into the plural
        // text.
        if (cycle == 1) {
            return ViewUtils.format(ViewUtils.getText(R.string.monthly_formatter), message);
        } else {
            return ViewUtils.format(ViewUtils.getText(R.string.monthlys_formatter), cycle, message);
        }
    }

    private String byWeekMessage() {
        int week = getWeek().getWeek();
        // The last week (-1) reads its text from index 0 of the week format array.
        if (week == -1) {
            week = 0;
        }
        String weekForWeek = ViewUtils.getText(Constants.RPEATER_MONTHLY_WEEK_FORMAT[week]);
        int day = getWeek().getDayOfWeek();
        // The stored weekday is used directly as an index, with the same Sunday-as-0 numbering
        // used for matching.
        String dayFormat = ViewUtils.getText(Constants.DAY_OF_WEEK_FORMAT[day]);
        return ViewUtils.format(weekForWeek, dayFormat);
    }

    private String byDateMessage() {
        int day = getDate().getDayOfMonth();
        if (day <= 0) {
            // The last days are stored as -1, -2 and -3, which map to format indexes 0, 1 and 2.
            return ViewUtils.getText(Constants.REPEATER_MONTHLY_LAST_DAYS_FORMAT[Math.abs(day) - 1]);
        }
        // Positive days are shown as a numbered day through day_formatter.
        return ViewUtils.format(ViewUtils.getText(R.string.day_formatter), day);
    }
}
