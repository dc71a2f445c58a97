/*
 * Checks RepeaterUtils date arithmetic for monthly repeats: finding the nth or the last given
 * weekday of a month, and mapping days near the end of a month to negative counts back from the
 * month's last day.
 */
package im.doit.pro.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class RepeaterUtilsTest {

    /**
     * clear() zeroes every field, so the date is at midnight with no leftover time; month is
     * 0-based, as in Calendar.MAY.
     */
    private static Calendar day(int year, int month, int date) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, date);
        return c;
    }

    @Test
    public void monthlyWeekFindsNthAndLastWeekday() {
        // 2026-05-01 is a Friday: the second Monday is the 11th, the last Sunday the 31st.
        assertEquals(11, RepeaterUtils.getDateByRepeaterMonthlyWeek(day(2026, Calendar.MAY, 20),
                RepeaterUtils.WEEK_SECOND, RepeaterUtils.MONDAY).get(Calendar.DAY_OF_MONTH));
        assertEquals(31, RepeaterUtils.getDateByRepeaterMonthlyWeek(day(2026, Calendar.MAY, 20),
                RepeaterUtils.WEEK_BACKWARD_FIRST, RepeaterUtils.SUNDAY).get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void monthEndDaysCountBackward() {
        // February 2026 has 28 days: the 28th maps to -1 and the 26th to -3 (28 - 26 + 1), while
        // the 25th stays 25.
        assertEquals(-1, (int) RepeaterUtils.convert2RepeaterDate(day(2026, Calendar.FEBRUARY, 28)));
        assertEquals(-3, (int) RepeaterUtils.convert2RepeaterDate(day(2026, Calendar.FEBRUARY, 26)));
        assertEquals(25, (int) RepeaterUtils.convert2RepeaterDate(day(2026, Calendar.FEBRUARY, 25)));
        // -3 in April (30 days) resolves back to 30 - 3 + 1 = 28.
        assertEquals(28, (int) RepeaterUtils.getDayOfMonthByRepeater(day(2026, Calendar.APRIL, 1), -3));
        // Day 29 falls in the month's last week, encoded as -1.
        assertEquals(-1, RepeaterUtils.convert2RepeaterWeek(29));
    }
}
