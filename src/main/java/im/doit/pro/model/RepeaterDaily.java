package im.doit.pro.model;

import com.google.gson.annotations.Expose;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Every cycle days, counted from the start date.
 */
public class RepeaterDaily implements Serializable {
    private static final long serialVersionUID = -422882498204292380L;

    @Expose
    private int cycle;

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public String formatRepeater() {
        String dailyFormatter = ViewUtils.getText(R.string.daily_formatter);
        // Plural wording with the count, e.g. cycle 3 gives "every 3 days".
        if (cycle != 1) {
            dailyFormatter = ViewUtils.format(ViewUtils.getText(R.string.dailys_formatter), cycle);
        }
        return dailyFormatter;
    }

    /**
     * be used to judge if the giving date and startDate whether is
     * suitable for the daily Repeater. the cycle of two date must
     * match the cycle.
     *
     * @param date The given date.
     * @param startDate The date that can be used as a base to calculate the distance between date.
     * @return true if date arranged with cycle, false otherwise.
     */
    public boolean isCheckDateValid(Calendar date, Calendar startDate) {
        if (cycle < 1) {
            return false;
        }

        if (DateUtils.diffDay(date, startDate) % cycle == 0) {
            return true;
        }

        return false;
    }
}
