/*
 * Holds a weekly recurrence rule: every cycle weeks on the listed days, numbered 0 to 6 as
 * Calendar.DAY_OF_WEEK minus 1, so 0 is Sunday and WORK_DAYS 1 to 5 are Monday to Friday.
 * isCheckDateValid checks the week distance from the start and then whether the date's weekday is
 * listed. formatRepeater picks whole-week, weekday or custom text. The custom text joins the day
 * names one at a time through a multi-day format string.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.Constants;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.SortUtils;
import im.doit.pro.v4.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class RepeaterWeekly implements Serializable {
    private static final long serialVersionUID = -2392640025887959887L;

    /**
     * These fixed lists are in ascending order, and formatRepeater compares them with the sorted
     * days.
     */
    public static final ArrayList<Integer> WORK_DAYS = new ArrayList<Integer>(
            Arrays.asList(new Integer[] { 1, 2, 3, 4, 5 }));
    public static final List<Integer> ALL_WEEK_DAYS = Arrays.asList(new Integer[] { 0, 1, 2, 3, 4, 5, 6 });

    @Expose
    private int cycle;
    @Expose
    private ArrayList<Integer> days;

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public ArrayList<Integer> getDays() {
        return days;
    }

    public void setDays(ArrayList<Integer> days) {
        this.days = days;
    }

    public String formatRepeater() {
        if (CollectionUtils.isEmpty(days)) {
            return null;
        }

        // Sorts the stored list itself, not a copy, so the field keeps this order after the call.
        SortUtils.sortInt(days, false);

        if (isWholeWeek(days)) {
            return getWholeWeekMessage();
        } else if (isWorkday(days)) {
            return getWeekdayMessage();
        } else {
            return getOtherWeeklyMessage(days);
        }
    }

    /**
     * Compares the days in their current order, without the sort that formatRepeater applies
     * first.
     */
    public boolean isWorkday() {
        return isWorkday(this.days);
    }

    /**
     * not only compare the cycle with the giving date and startDate,
     * also compare date which may like Monday, Tuesday..., in addition,
     * a cycle below 1 won't pass the comparing.
     *
     * @param destDate the date that needs to compare.
     * @param startDate the date that to be used to compare for the giving date.
     * @return true if destDate matches the weekly repeater, false otherwise.
     */
    public boolean isCheckDateValid(Calendar destDate, Calendar startDate) {
        if (!inCycle(destDate, startDate)) {
            return false;
        }

        return atSameDay(destDate);
    }

    private boolean inCycle(Calendar destDate, Calendar startDate) {
        // A cycle below 1 never matches, which also avoids a modulo by zero.
        if (cycle < 1) {
            return false;
        }

        // With cycle 2, dates 0, 2 or 4 weeks from the start are in cycle, while 1 or 3 weeks are
        // not.
        if (DateUtils.diffWeek(destDate, startDate) % cycle == 0) {
            return true;
        }

        return false;
    }

    private boolean atSameDay(Calendar destDate) {
        // Null or empty days match nothing.
        if (CollectionUtils.isEmpty(days)) {
            return false;
        }

        int dayOfCalendar = destDate.get(Calendar.DAY_OF_WEEK);
        int dayOfRepeater = dayOfCalendar - 1;

        return days.contains(dayOfRepeater);
    }

    /**
     * Starts from the first day's name and folds in each later day. For days 1, 3 and 5 this gives
     * multi(multi(Mon, Wed), Fri), which is then wrapped in the cycle text.
     */
    private String getOtherWeeklyMessage(ArrayList<Integer> days) {
        String day = getSingleDayMessage(days);
        String multi = getMultiDaysMessage(days, day);

        return getCycleMessage(multi);
    }

    private String getMultiDaysMessage(ArrayList<Integer> days, String day) {
        String multi = day;
        // Skip the first day, already used as the base message.
        for (int i = 1; i < days.size(); i++) {
            // Each step wraps the text built so far together with the next day's name, so the
            // names keep the list's order.
            multi = recursionDayMessage(multi, days.get(i));
        }

        return multi;
    }

    private String recursionDayMessage(String multi, int day) {
        // The day number is used directly as an index into DAY_OF_WEEK_FORMAT.
        String singleDay = ViewUtils.getText(Constants.DAY_OF_WEEK_FORMAT[day]);
        return ViewUtils.format(ViewUtils.getText(R.string.multi_formatter), multi, singleDay);
    }

    private String getSingleDayMessage(ArrayList<Integer> days) {
        return ViewUtils.getText(Constants.DAY_OF_WEEK_FORMAT[days.get(0)]);
    }

    private String getCycleMessage(String multi) {
        // Cycle 1 uses the plain weekly text; any other cycle puts the count into the plural text.
        if (cycle == 1) {
            return ViewUtils.format(ViewUtils.getText(R.string.weekly_formatter), multi);
        } else {
            return ViewUtils.format(ViewUtils.getText(R.string.weeklys_formatter), cycle, multi);
        }
    }

    private String getWeekdayMessage() {
        if (cycle == 1) {
            return ViewUtils.getText(R.string.every_weekday);
        } else {
            String weekdays = ViewUtils.getText(R.string.weekdays);
            return ViewUtils.format(ViewUtils.getText(R.string.weeklys_formatter), cycle, weekdays);
        }
    }

    private String getWholeWeekMessage() {
        // Every day with cycle 1 reuses the daily text, the same wording RepeaterDaily uses for
        // cycle 1; other cycles show the whole-week text without the count.
        if (cycle == 1) {
            return ViewUtils.getText(R.string.daily_formatter);
        } else {
            return ViewUtils.getText(R.string.whole_week);
        }
    }

    private boolean isWholeWeek(ArrayList<Integer> days) {
        // The size check comes first, so the list comparison runs only for lists of exactly seven
        // entries.
        if (days.size() == 7) {
            if (CollectionUtils.isEqual(ALL_WEEK_DAYS, days)) {
                return true;
            }
        }
        return false;
    }

    private boolean isWorkday(ArrayList<Integer> days) {
        // Matches only the five days 1 to 5; any other set of five days falls through to the
        // custom text.
        if (days.size() == 5) {
            if (CollectionUtils.isEqual(WORK_DAYS, days)) {
                return true;
            }
        }
        return false;
    }
}
