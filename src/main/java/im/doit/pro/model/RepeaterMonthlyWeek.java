/*
 * Plain holder for the week index and weekday of a monthly repeat rule, kept as Serializable and
 * read and written by Gson. Both fields are @Expose: week is written under its own field name and
 * dayOfWeek under JsonKey.DAY_OF_WEEK.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.utils.JsonKey;

import java.io.Serializable;

/**
 * Monthly repeat on the nth weekday (week -1 is the last one; day 0 is Sunday).
 */
public class RepeaterMonthlyWeek implements Serializable {
    private static final long serialVersionUID = 6640229174125340812L;
    @Expose private int week;
    @Expose @SerializedName(JsonKey.DAY_OF_WEEK) private int dayOfWeek;

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }
}
