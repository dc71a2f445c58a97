/*
 * Holds the task fields a reminder needs and moves them through an Android Bundle or Java
 * serialization. Two constructors copy the fields from a Task: the second also records a reminder
 * time and a check date, and the first leaves those at 0. toBundle and the Bundle constructor form
 * a round trip over a fixed set of keys. Fields are public and can be changed in place, while
 * notify is reachable only through shouldNotify.
 */
package im.doit.pro.db.metadata;

import android.content.Context;
import android.os.Bundle;

import im.doit.pro.model.Task;
import im.doit.pro.utils.DateUtils;

import java.io.Serializable;
import java.util.Calendar;

public class ReminderMessage implements Serializable {

	/**
	 * Kept fixed so instances serialized before a field change still deserialize; changing it
	 * makes those copies fail to load.
	 */
	private static final long serialVersionUID = 7007174545211522932L;

	/**
	 * Bundle keys: toBundle and the Bundle constructor must use the same constant for each field,
	 * or the value comes back as the Bundle default.
	 */
	private static final String EXTRA_NOTIFY_ID = "im.doit.domain.notify_id";
	private static final String EXTRA_TITLE = "im.doit.domain.title";
	private static final String EXTRA_STARTAT = "im.doit.domain.start_at";
	private static final String EXTRA_UUID = "im.doit.domain.uuid";
	private static final String EXTRA_REPEAT_NO = "im.doit.domain.repeat_no";
	private static final String EXTRA_ENDAT = "im.doit.domain.end_at";
	private static final String EXTRA_ALLDAY = "im.doit.domain.allday";

	private static final String PREFIX = "im.doit.domain.";

	public String title;
	public long startAt;
	public String uuid;
	public String repeatNo;
	public long endAt;
	public boolean allDay;

	/**
	 * Set only by the Task and Calendar constructor; on every other path both stay 0, including
	 * after a Bundle round trip.
	 */
	public long reminderTime;
	public long checkDate;

	public int notifyId;
	/**
	 * Initialised at the declaration, so it starts true whichever constructor runs.
	 */
	private boolean notify = true;

	public boolean shouldNotify(){
		return notify;
	}

	public ReminderMessage(Context c, Task task, int notifyId) {

		this.title = task.getTitle();
		this.startAt = DateUtils.convertToLong(task.getStartAt());
		this.endAt = DateUtils.convertToLong(task.getEndAt());
		this.uuid = task.getUuid();
		this.repeatNo = task.getRepeatNo();
		this.allDay = task.isAllDay();
		this.notifyId = notifyId;
	}
	
	public ReminderMessage(Task task, Calendar checkDate, long reminderTime,int notifyId){
		this.title = task.getTitle();
		this.startAt = DateUtils.convertToLong(task.getStartAt());
		this.endAt = DateUtils.convertToLong(task.getEndAt());
		this.uuid = task.getUuid();
		this.repeatNo = task.getRepeatNo();
		this.allDay = task.isAllDay();
		this.notifyId = notifyId;
		this.reminderTime = reminderTime;
		// A null Calendar is stored as 0 instead of throwing.
		this.checkDate = (checkDate == null) ? 0 : checkDate.getTimeInMillis();
	}

	/**
	 * Keys missing from the Bundle give its defaults: 0 for notifyId, startAt and endAt, null for
	 * title, repeatNo and uuid, and false for allDay.
	 */
	public ReminderMessage(Context c, Bundle data) {
		this.notifyId = data.getInt(EXTRA_NOTIFY_ID);
		this.title = data.getString(EXTRA_TITLE);
		this.repeatNo = data.getString(EXTRA_REPEAT_NO);
		this.startAt = data.getLong(EXTRA_STARTAT);
		this.uuid = data.getString(EXTRA_UUID);
		this.endAt = data.getLong(EXTRA_ENDAT);
		this.allDay = data.getBoolean(EXTRA_ALLDAY);
	}

	/**
	 * Writes the same seven keys the Bundle constructor reads; reminderTime, checkDate and notify
	 * are not written, so a copy rebuilt from this Bundle has 0, 0 and true for them.
	 */
	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString(EXTRA_TITLE, title);
		b.putLong(EXTRA_STARTAT, startAt);
		b.putString(EXTRA_UUID, uuid);
		b.putString(EXTRA_REPEAT_NO, repeatNo);
		b.putLong(EXTRA_ENDAT, endAt);
		b.putBoolean(EXTRA_ALLDAY, allDay);
		b.putInt(EXTRA_NOTIFY_ID, notifyId);

		return b;
	}

	@Override
	public String toString() {
		return "ReminderMessage [title=" + title + ", startAt=" + startAt
				+ ", uuid=" + uuid + ", repeatNo=" + repeatNo + ", endAt="
				+ endAt + ", allDay=" + allDay + ", reminderTime="
				+ reminderTime + ", checkDate=" + checkDate + ", notifyId="
				+ notifyId + ", notify=" + notify + "]";
	}
}
