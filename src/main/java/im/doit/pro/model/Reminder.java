/*
 * Holds one reminder, with a mode (email or popup), a time, and a view (absolute or relative) that
 * Gson reads and writes. deepClone makes a copy whose time is shifted by a number of days.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;

import im.doit.pro.utils.DateUtils;

import java.io.Serializable;
import java.util.Calendar;

public class Reminder implements Serializable {
    private static final long serialVersionUID = 83020517464496573L;

    public static final String REMINDER_EMAIL = "email";
    public static final String REMINDER_POPUP = "popup";
    public static final String REMINDER_VIEW_ABSOLUTE = "absolute";
    public static final String REMINDER_VIEW_RELATIVE = "relative";

    @Expose
    private String uuid;
    @Expose
    private String mode;
    @Expose
    private Calendar time;
    @Expose
    private String view;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Calendar getTime() {
        return time;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public boolean isRelative() {
        return REMINDER_VIEW_RELATIVE.equals(this.view);
    }

    public Reminder deepClone(int offsetDay) {
        // The uuid is not copied, so the clone starts with a null uuid.
        Reminder reminder = new Reminder();
        reminder.mode = this.mode;
        reminder.view = this.view;

        if (this.time != null) {
            // The time is copied before add() is called, so shifting the clone leaves this
            // reminder's time unchanged. An offset of 7 moves it one week later, a negative offset
            // moves it earlier, and Calendar carries the shift across month ends.
            reminder.time = DateUtils.copyDate(time);
            reminder.time.add(Calendar.DATE, offsetDay);
        }

        return reminder;
    }
}
