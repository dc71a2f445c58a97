/*
 * Holds a recurrence rule: mode picks which one of the daily, weekly, monthly or yearly sub-rules
 * applies, and endsOn optionally bounds it. isCheckDateValid rejects dates before the start or
 * after endsOn and then delegates to the chosen sub-rule. toString returns the rule as JSON.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.enums.RepeaterMode;
import im.doit.pro.utils.DateUtils;

import java.io.Serializable;
import java.util.Calendar;

public class Repeater implements Serializable {
    private static final long serialVersionUID = 2487809482183183599L;

    @Expose
    protected RepeaterMode mode;
    @Expose
    @SerializedName("ends_on")
    protected Calendar endsOn;

    /**
     * Only the sub-rule that matches mode is read by isCheckDateValid; the others may stay null.
     */
    @Expose
    private RepeaterDaily daily;
    @Expose
    private RepeaterWeekly weekly;
    @Expose
    private RepeaterMonthly monthly;
    @Expose
    private RepeaterYearly yearly;

    public RepeaterMode getMode() {
        return mode;
    }

    public void setMode(RepeaterMode mode) {
        this.mode = mode;
    }

    public Calendar getEndsOn() {
        return endsOn;
    }

    public void setEndsOn(Calendar endsOn) {
        this.endsOn = endsOn;
    }

    public RepeaterDaily getDaily() {
        return daily;
    }

    public void setDaily(RepeaterDaily daily) {
        this.daily = daily;
    }

    public RepeaterWeekly getWeekly() {
        return weekly;
    }

    public void setWeekly(RepeaterWeekly weekly) {
        this.weekly = weekly;
    }

    public RepeaterMonthly getMonthly() {
        return monthly;
    }

    public void setMonthly(RepeaterMonthly monthly) {
        this.monthly = monthly;
    }

    public RepeaterYearly getYearly() {
        return yearly;
    }

    public void setYearly(RepeaterYearly yearly) {
        this.yearly = yearly;
    }

    @Override
    public String toString() {
        // Returns null instead of throwing when serialization fails.
        try {
            return DoitApp.json().serialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean isDaily() {
        return RepeaterMode.daily.equals(this.mode);
    }

    public boolean isWeekly() {
        return RepeaterMode.weekly.equals(this.mode);
    }

    public boolean isMonthly() {
        return RepeaterMode.monthly.equals(this.mode);
    }

    public boolean isYearly() {
        return RepeaterMode.yearly.equals(this.mode);
    }

    /**
     * be used to judge if the giving date whether is suitable for the Repeater,
     * this method will compare the giving day, time, endsOn property.
     *
     * @param startDate
     *            the startDate of Task with repeater.
     * @param destDate
     *            the date that needs to compare.
     * @return true if destDate matches the repeater, false otherwise.
     */
    public boolean isCheckDateValid(Calendar startDate, Calendar destDate) {
        if (startDate == null || destDate == null) {
            return false;
        }

        // The sub-rules receive copies, not the caller's Calendars.
        Calendar start = DateUtils.copyDate(startDate);
        Calendar date = DateUtils.copyDate(destDate);

        // Dates before the start never match, so the distances the sub-rules compute are measured
        // forward from the start.
        if (DateUtils.before(destDate, start, true)) {
            return false;
        }

        // A null endsOn leaves the rule open-ended.
        if (endsOn != null && DateUtils.after(destDate, endsOn, true)) {
            return false;
        }

        // The sub-rules take their arguments as (date, start), the reverse of this method's
        // parameters.
        if (isDaily()) {
            return daily.isCheckDateValid(date, start);
        } else if (isWeekly()) {
            return weekly.isCheckDateValid(date, start);
        } else if (isMonthly()) {
            return monthly.isCheckDateValid(date, start);
        } else if (isYearly()) {
            return yearly.isCheckDateValid(date, start);
        }
        // A null or unknown mode never matches.
        return false;
    }
}
