package im.doit.pro.utils;

import im.doit.pro.activity.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date arithmetic on Calendars in their own time zone; a "day" is a calendar day there.
 */
public class DateUtils {

    private static final long ONE_MINUTE = 60 * 1000L;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;

    // conversion

    /**
     * 0 means "no date" and gives null.
     */
    public static Calendar convertToDate(long millis) {
        if (millis == 0) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    public static long convertToLong(Calendar c) {
        return c == null ? 0 : c.getTimeInMillis();
    }

    public static Calendar copyDate(Calendar c) {
        return c == null ? null : (Calendar) c.clone();
    }

    /**
     * The server keeps wall-clock times written as UTC; the device's zone offset is added before
     * upload and taken off after download.
     */
    public static long changeTimeForUpload(long millis) {
        // E.g. at GMT+08:00, 12:00 local is stored as the instant that reads 12:00 in UTC.
        return millis + TimeZone.getDefault().getOffset(millis);
    }

    public static long changeTimeForDownload(long millis) {
        return millis - TimeZone.getDefault().getOffset(millis);
    }

    /**
     * The device's current offset from GMT in hours, e.g. 8.0 or 5.5.
     */
    public static double getLocalOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (double) ONE_HOUR;
    }

    /**
     * The device's current offset in the form the user's time zone is stored, e.g. "GMT+08:00".
     */
    public static String getGMTOffset() {
        // Sign and size are printed apart so offsets under an hour keep their sign: -30 minutes
        // gives "GMT-00:30", -330 gives "GMT-05:30".
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (int) ONE_MINUTE;
        return String.format(Locale.ENGLISH, "GMT%s%02d:%02d", minutes < 0 ? "-" : "+",
                Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    // day boundaries

    public static Calendar startOfDate(Calendar c) {
        // Changes c in place and returns it; pass a copy when the caller's date must stay as it
        // is.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static void clearHourAndMinuteAndSecondAndMillisecond(Calendar c) {
        startOfDate(c);
    }

    public static Calendar endOfDate(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c;
    }

    public static Calendar startOfToday() {
        return startOfDate(Calendar.getInstance());
    }

    public static long startOfTodayMillis() {
        return startOfToday().getTimeInMillis();
    }

    public static Calendar endOfToday() {
        return endOfDate(Calendar.getInstance());
    }

    public static long endOfTodayMills() {
        return endOfToday().getTimeInMillis();
    }

    public static Calendar startOfTomorrow() {
        Calendar c = startOfToday();
        // Adds a calendar day, not 24 hours, so a 23- or 25-hour day still lands on midnight.
        c.add(Calendar.DATE, 1);
        return c;
    }

    public static long startOfTomorrowMills() {
        return startOfTomorrow().getTimeInMillis();
    }

    public static Calendar endOfTomorrow() {
        return endOfDate(startOfTomorrow());
    }

    public static long endOfTomorrowMills() {
        return endOfTomorrow().getTimeInMillis();
    }

    /**
     * Adds hours to c in place; with toWholeHour the minutes, seconds and millis are cleared.
     */
    public static void addCurrentDateHour(Calendar c, int hours, boolean toWholeHour) {
        // Rolls over the day as needed: 23:45 plus 1 with toWholeHour gives 00:00 the next day.
        c.add(Calendar.HOUR_OF_DAY, hours);
        if (toWholeHour) {
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
    }

    /**
     * A new Calendar on the day of c at the given "HH:mm".
     */
    public static Calendar parseHourMinuteToCurrentTime(Calendar c, String hourMinute) {
        // c must not be null; text without ":" or with a non-number throws. Seconds and millis
        // come out zero.
        String[] parts = hourMinute.split(":");
        Calendar result = startOfDate(copyDate(c));
        result.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        result.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
        return result;
    }

    /**
     * A day of month stored by a repeater resolved in c's month: -1 is the last day, -2 the one
     * before; days past the month's end give its last day.
     */
    public static Integer theActualDayOfMonth(Calendar c, int day) {
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // In a 30-day month: -1 gives 30, -2 gives 29, 31 gives 30, 15 stays 15.
        return day < 0 ? max + day + 1 : Math.min(day, max);
    }

    // weeks, using the user's week start

    public static Calendar getDoitStartOfThisWeek(Calendar c) {
        Calendar start = startOfDate(copyDate(c));
        // The week start is taken in DAY_OF_WEEK numbering: with weeks starting Monday (2), a
        // Sunday (1) steps back (1-2+7)%7 = 6 days.
        start.add(Calendar.DATE, -((start.get(Calendar.DAY_OF_WEEK) - UserUtils.getDayOfWeekStart() + 7) % 7));
        return start;
    }

    public static Calendar getDoitEndOfThisWeek(Calendar c) {
        Calendar end = getDoitStartOfThisWeek(c);
        end.add(Calendar.DATE, 6);
        return endOfDate(end);
    }

    public static boolean isThisWeek(Calendar c) {
        Calendar now = Calendar.getInstance();
        return afterOrEq(c, getDoitStartOfThisWeek(now), false) && beforeOrEq(c, getDoitEndOfThisWeek(now), false);
    }

    /**
     * The range a filter's date value names: today, tomorrow, this_workday, this_week,
     * this_month, next_workday, next_week, next_month, or "a:b" for a to b days after today.
     */
    private static Calendar[] boxRange(String value) {
        // value must not be null. Values not matched below, "today" among them, give today alone.
        Calendar start = startOfToday();
        int days = 0;
        if ("tomorrow".equals(value)) {
            start.add(Calendar.DATE, 1);
        } else if (value.endsWith("_week") || value.endsWith("_workday")) {
            start = getDoitStartOfThisWeek(start);
            days = 6;
            if (value.endsWith("_workday")) {
                // Moves to the first Monday on or after the week start, then covers five days: a
                // Sunday start moves 1 day.
                start.add(Calendar.DATE, (Calendar.MONDAY - start.get(Calendar.DAY_OF_WEEK) + 7) % 7);
                days = 4;
            }
            if (value.startsWith("next_")) {
                // Applied after the Monday shift, so next_workday is the following week's Monday
                // to Friday.
                start.add(Calendar.DATE, 7);
            }
        } else if (value.endsWith("_month")) {
            // Day 1 is set before adding a month so January 31 gives February 1, not a clipped
            // February end.
            start.set(Calendar.DAY_OF_MONTH, 1);
            if (value.startsWith("next_")) {
                start.add(Calendar.MONTH, 1);
            }
            days = start.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
        } else if (value.contains(":")) {
            // "1:7" covers tomorrow through seven days after today; b below a puts the end before
            // the start.
            String[] bounds = value.split(":");
            start.add(Calendar.DATE, Integer.parseInt(bounds[0]));
            days = Integer.parseInt(bounds[1]) - Integer.parseInt(bounds[0]);
        }
        Calendar end = copyDate(start);
        end.add(Calendar.DATE, days);
        return new Calendar[]{start, endOfDate(end)};
    }

    public static Calendar getBoxStartAt(String value) {
        return boxRange(value)[0];
    }

    public static Calendar getBoxEndAt(String value) {
        return boxRange(value)[1];
    }

    // comparing

    /**
     * Days since the epoch of c's calendar day in its own zone.
     */
    private static long dayOf(Calendar c) {
        long t = c.getTimeInMillis();
        // Adding the offset in force at t makes local midnight a whole day; floorDiv puts -1 ms
        // local on day -1, not 0.
        return Math.floorDiv(t + c.getTimeZone().getOffset(t), ONE_DAY);
    }

    private static int compare(Calendar a, Calendar b, boolean ignoreTime) {
        return ignoreTime ? Long.compare(dayOf(a), dayOf(b)) : a.compareTo(b);
    }

    /**
     * The comparisons are false when either date is null; ignoreTime compares calendar days.
     */
    public static boolean before(Calendar a, Calendar b, boolean ignoreTime) {
        // Null gives false everywhere, so !before(a, b) is not the same as afterOrEq(a, b).
        return a != null && b != null && compare(a, b, ignoreTime) < 0;
    }

    public static boolean beforeOrEq(Calendar a, Calendar b, boolean ignoreTime) {
        return a != null && b != null && compare(a, b, ignoreTime) <= 0;
    }

    public static boolean after(Calendar a, Calendar b, boolean ignoreTime) {
        return a != null && b != null && compare(a, b, ignoreTime) > 0;
    }

    public static boolean afterOrEq(Calendar a, Calendar b, boolean ignoreTime) {
        return a != null && b != null && compare(a, b, ignoreTime) >= 0;
    }

    /**
     * Calendar days from b to a; negative when a is the earlier day.
     */
    public static int diffDay(Calendar a, Calendar b) {
        // Counts day boundaries, not elapsed time: 23:59 today against 00:01 tomorrow gives -1.
        return (int) (dayOf(a) - dayOf(b));
    }

    public static int diffWeek(Calendar a, Calendar b) {
        return diffDay(getDoitStartOfThisWeek(a), getDoitStartOfThisWeek(b)) / 7;
    }

    public static int diffMonth(Calendar a, Calendar b) {
        // Counts month boundaries: February 1 against January 31 gives 1.
        return diffYear(a, b) * 12 + a.get(Calendar.MONTH) - b.get(Calendar.MONTH);
    }

    public static int diffYear(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) - b.get(Calendar.YEAR);
    }

    public static int diffHour(Calendar a, Calendar b) {
        // Elapsed time truncated toward zero: -90 minutes gives -1.
        return (int) ((a.getTimeInMillis() - b.getTimeInMillis()) / ONE_HOUR);
    }

    public static int diffMinute(Calendar a, Calendar b) {
        return (int) ((a.getTimeInMillis() - b.getTimeInMillis()) / ONE_MINUTE);
    }

    public static boolean checkTimeIntervalAboveDay(long lastMillis) {
        // Strictly more than 24 hours elapsed, not a change of calendar day.
        return System.currentTimeMillis() - lastMillis > ONE_DAY;
    }

    public static boolean isToday(Calendar c) {
        return diffDay(c, Calendar.getInstance()) == 0;
    }

    public static boolean isTomorrow(Calendar c) {
        return diffDay(c, Calendar.getInstance()) == 1;
    }

    public static boolean isYesterday(Calendar c) {
        return diffDay(c, Calendar.getInstance()) == -1;
    }

    public static boolean isWeekend(Calendar c) {
        int day = c.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    public static boolean isAm(Calendar c) {
        return c != null && c.get(Calendar.AM_PM) == Calendar.AM;
    }

    public static boolean isPm(Calendar c) {
        return c != null && c.get(Calendar.AM_PM) == Calendar.PM;
    }

    // parsing and formatting

    /**
     * Null when text doesn't parse.
     */
    public static Calendar parse(String text, String pattern) {
        try {
            Calendar c = Calendar.getInstance();
            // Parsed in the device's zone and locale; any failure, a null text or pattern
            // included, gives null.
            c.setTime(new SimpleDateFormat(pattern, Locale.getDefault()).parse(text));
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Formats in c's own time zone; a null date gives null.
     */
    public static String format(Calendar c, String pattern, Locale locale) {
        if (c == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(c.getTimeZone());
        return format.format(c.getTime());
    }

    public static String format(Calendar c, String pattern) {
        return format(c, pattern, Locale.getDefault());
    }

    public static String format(Calendar c, boolean isAllDay) {
        return isAllDay ? formatDate(c) : formatDateHourMinute(c);
    }

    /**
     * In the user's date format.
     */
    public static String formatDate(Calendar c) {
        return format(c, UserUtils.getDateFormat());
    }

    public static String formatMonthDate(Calendar c) {
        return format(c, UserUtils.getMonthDayFormat());
    }

    public static String formatHourMinute(Calendar c) {
        return format(c, LocalSettings.getFormatHourMinute());
    }

    public static String formatDateHourMinute(Calendar c) {
        return format(c, LocalSettings.getFormatDateHourMinute());
    }

    public static String formatDateTime(Calendar c) {
        return format(c, LocalSettings.getFormatDateTime());
    }

    /**
     * The short weekday name, then the date, e.g. "Mon 2014-03-05".
     */
    public static String formatWeekdayDate(Calendar c) {
        return weekdayShort(c) + " " + formatDate(c);
    }

    public static String formatWeekdayMonthDay(Calendar c) {
        return weekdayShort(c) + " " + formatMonthDate(c);
    }

    private static String weekdayShort(Calendar c) {
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so the table is indexed Sunday first.
        return ViewUtils.getText(Constants.DAY_OF_WEEK_SHORT[c.get(Calendar.DAY_OF_WEEK) - 1]);
    }

    /**
     * The "yyyyMMdd" form that names a repeat instance and a daily review.
     */
    public static String formatRepeatNo(Calendar c) {
        return format(c, "yyyyMMdd");
    }
}
