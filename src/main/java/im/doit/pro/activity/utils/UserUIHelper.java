/*
 * Maps stored user preference values to the text shown in settings, using parallel arrays in which
 * one index links a stored value to its display form. Lookups scan the arrays: an unknown date
 * format returns null, and an unknown week start falls back to Sunday.
 */
package im.doit.pro.activity.utils;

import im.doit.pro.v4.R;

public class UserUIHelper {

    /**
     * Each display array must keep the length and order of its stored partner, because an index
     * found in one is read from the other.
     */
    public static final String[] DateFormatForView = {"mm/dd/yyyy", "dd/mm/yyyy", "yyyy-mm-dd"};
    public static final String[] DateFormat        = {"mm/dd/yyyy", "dd/mm/yyyy", "yyyy-mm-dd"};
    public static final int[] WeekStartsOnForView  = {R.string.saturday, R.string.sunday, R.string.monday};
    public static final String[] WeekStartsOn         = {"Saturday", "Sunday", "Monday"};

    public static String getDateFormatForView(String dataFormat){
        for (int i = 0; i < DateFormat.length; i++){
            if (DateFormat[i].equals(dataFormat)){
                return DateFormatForView[i];
            }
        }
        return null;
    }

    public static String getTimeFormatForView(int timeFormat) {
        // Only 12 selects the 12-hour label; every other value, including 0, reads as 24-hour.
        if (12 == timeFormat) {
            return ViewUtils.getText(R.string.hour_time_12);
        } else {
            return ViewUtils.getText(R.string.hour_time_24);
        }
    }

    public static String getWeekStartsOnForView(String weekStartsOn){
        int weekStartsOnForView = R.string.sunday;
        // The loop does not break, so the last match would win; the entries are distinct, so at
        // most one matches.
        for (int i = 0; i < WeekStartsOn.length; i++){
            if (WeekStartsOn[i].equals(weekStartsOn)){
                weekStartsOnForView = WeekStartsOnForView[i];
            }
        }
        return ViewUtils.getText(weekStartsOnForView);
    }


}
