/*
 * Turns task and project dates, durations and ranges into short list and detail labels, and picks
 * their text colors. Start dates are worded relative to now: today, tomorrow, later this week,
 * this year, or another year. Some labels also change with the box the app currently shows, read
 * through DoitApp.currentBox(). Due dates use a day difference against the current moment. The
 * protected helpers are reached from subclasses, which add per-entity checks before delegating
 * here.
 */
package im.doit.pro.activity.utils;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;

public class BaseUIHelper {

    /**
     * Sentinel returned by both color methods when they are given no date.
     */
    public static final int NO_COLOR = -1;

    /**
     * 用于列表
     */
    protected static int startAtColorForList(Calendar ta, boolean isAllday){
        if (ta == null){
            // can't show color
            return NO_COLOR;
        }
        // A start at or before the current moment gets the overdue color; isAllday is handed on to
        // the comparison.
        if (DateUtils.beforeOrEq(ta, Calendar.getInstance(), isAllday)){
            return ViewUtils.getColor(R.color.listview_overdue_or_dueday);
        }
        return ViewUtils.getColor(R.color.task_list_item_attribute_normal_color);
    }

    /**
     * 用于列表
     */
    public static String formatStartAtForList(Calendar startAt, boolean isAllday){
        if (startAt == null){
            return null;
        }

        // Checks run from nearest to farthest and the first match wins: today, then tomorrow, then
        // later this week, then this year; anything else shows only the year.
        if (DateUtils.isToday(startAt)){
            return startAtIsTodayMessage(startAt, isAllday);
        }
        if (DateUtils.isTomorrow(startAt)){
            return startAtIsTomorrow(isAllday, startAt);
        }
        // Only dates after the end of tomorrow reach the weekday label, so earlier days of this
        // week that are neither today nor tomorrow fall through to the month-day text.
        if (DateUtils.after(startAt, DateUtils.endOfTomorrow(), true) &&
                DateUtils.isThisWeek(startAt)){
            return startAtIsSameWeekMessage(startAt);
        }

        // at same year, hide year
        if (atSameYear(startAt)){
            return DateUtils.formatMonthDate(startAt);
        }

        // A start in another year shows just the Calendar.YEAR number, with no month or day.
        return "" + startAt.get(Calendar.YEAR);
    }

    /**
     * 用于列表
     */
    public static int getEndAtColorForList(Calendar endAt){
        if (endAt == null){
            // can't show color
            return NO_COLOR;
        }

        // Unlike the start color, due dates are compared against the end of today, so anything due
        // today or earlier gets the overdue color.
        if (DateUtils.beforeOrEq(endAt, DateUtils.endOfToday(), false)){
            return ViewUtils.getColor(R.color.listview_overdue_or_dueday);
        }

        return ViewUtils.getColor(R.color.task_list_item_attribute_normal_color);
    }

    /**
     * 用于列表
     */
    public static String endAtForListMessage(Calendar endAt){
        if (endAt == null){
            return null;
        }
        Calendar today = Calendar.getInstance();
        // The sign follows from the branches below: zero means due today, negative means overdue,
        // positive means days remaining. For example, a due date three days ago gives -3, and
        // Math.abs turns that into 3 for the overdue text.
        int endDateDiff = DateUtils.diffDay(endAt, today);

        String endDateText;
        if (endDateDiff == 0) {
            endDateText = ViewUtils.getText(R.string.due);
        } else if (endDateDiff < 0) {
            endDateText = ViewUtils.format(ViewUtils.getText(R.string.ndays_overdue_formatter), Math.abs(endDateDiff));
        } else if (endDateDiff > 0 && endDateDiff <= 14) {//due date is in two weeks
            endDateText = ViewUtils.format(ViewUtils.getText(R.string.ndays_left_fromatter), endDateDiff);
        } else {
            // at same year, hide year
            if (endAt.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
                endDateText = "" + endAt.get(Calendar.YEAR);
            } else {
                endDateText = DateUtils.formatMonthDate(endAt);
            }
        }
        return endDateText;
    }

    /**
     * Dates only for all-day items, date plus hour and minute otherwise; a missing start leaves
     * the left side empty and a missing end becomes "/", so two nulls give " - /".
     */
    public static String formatTime(Calendar start, Calendar end, boolean isAllday){
        StringBuilder sb = new StringBuilder();
        if (start != null){
            if (isAllday){
                sb.append(DateUtils.formatDate(start));
            }else{
                sb.append(DateUtils.formatDateHourMinute(start));
            }
        }
        sb.append(" - ");
        if (end != null){
            if (isAllday){
                sb.append(DateUtils.formatDate(end));
            }else{
                sb.append(DateUtils.formatDateHourMinute(end));
            }
        }else{
            sb.append("/");
        }
        return sb.toString();
    }

    /**
     * True when the entity is neither a task, project nor goal, or when it is archived, trashed or
     * completed; callers then hide the due label and use the normal color.
     */
    protected static boolean isNotShowEndAt(BaseEntityWithPos task) {
        return !(task.isTask() || task.isProject() || task.isGoal()) || (task.isArchived() || task.isTrashed() || task.isCompleted());
    }

    private static String startAtIsTodayMessage(Calendar startAt, boolean isAllday) {
        // show just time if current box is today
        if (DoitApp.currentBox() != null && DoitApp.currentBox().isToday()) {
            return getDateTime(isAllday, startAt);
        }

        // Outside the Today box the today label is prefixed; for all-day items getDateTime adds
        // nothing, so only the label remains.
        return ViewUtils.getText(R.string.date_today) + getDateTime(isAllday, startAt);
    }

    private static String getDateTime(boolean isAllday, Calendar startAt) {
        if (isAllday) {
            // hide 00:00
            return "";
        } else {
            return DateUtils.formatHourMinute(startAt);
        }
    }

    /**
     * && binds tighter than ||, so this reads as grouped-by-start-at in the scheduled box, or a
     * non-null current box that is the Tomorrow box.
     */
    private static String startAtIsTomorrow(boolean isAllday, Calendar startAt) {
        if (atScheduleBoxAndGroupByIsStartAt()
                || DoitApp.currentBox() != null
                && DoitApp.currentBox().isTomorrow()){
            // show just time if current box is tomorrow
            // show just time if group by start at
            return getDateTime(isAllday, startAt);
        }else{
            // getDateTime is called with true here, so this label carries no time, even for timed
            // items.
            return ViewUtils.getText(R.string.date_tomorrow) + getDateTime(true, startAt);
        }
    }

    /**
     * The null check comes first, so the later currentBox() calls never run on a null box.
     */
    private static boolean atScheduleBoxAndGroupByIsStartAt() {
        return DoitApp.currentBox() != null &&
                DoitApp.currentBox().isScheduled() &&
                GroupByType.start_at.equals(DoitApp.currentBox().getGroupBy());
    }

    private static String startAtIsSameWeekMessage(Calendar startAt) {
        return DateUtils.formatWeekdayMonthDay(startAt);
    }

    private static boolean atSameYear(Calendar startAt) {
        return DateUtils.diffYear(startAt, Calendar.getInstance()) == 0;
    }

    /**
     * Splits minutes into hours and a remainder: 135 gives 2 and 15 and the hour-minute text, 120
     * gives the hours-only text with 2, and 45 or 0 use the minutes text. Negative input such as
     * -75 gives -1 and -15, so it also lands in the minutes text, with -15.
     */
    public static String formatMinuteToHM(int minute) {
        int hour = 0;
        int miniute = 0;
        if (minute != 0) {
            hour = minute / 60;
            miniute = minute % 60;
        }
        String formatString = "";
        if (hour > 0 && miniute > 0) {
            formatString = ViewUtils.format(ViewUtils.getText(R.string.time_minute_format), hour, miniute);
        } else if (hour > 0 && miniute == 0) {
            formatString = ViewUtils.format(ViewUtils.getText(R.string.n_h_formatter), hour);
        } else {
            formatString = ViewUtils.format(ViewUtils.getText(R.string.n_min_formatter), miniute);
        }
        return formatString;
    }


}
