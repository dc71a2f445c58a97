/*
 * Carries the review state of one task occurrence, identified by its repeat number: completed,
 * trashed, archived and deleted times, spent and estimated time, and a deferred flag. Two
 * predicates classify that state. dailyReviewUuid has no @Expose, so it stays out of Gson output
 * whenever Gson keeps only exposed fields.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class TaskReviewInfo extends BaseEntity {

	private static final long serialVersionUID = -4119545906150856523L;
	@Expose @SerializedName("repeat_no")
	private String repeatNo;
	@Expose
	private Calendar completed;
	@Expose
	private Calendar trashed;
	@Expose
	private Calendar archived;
	@Expose
	private Calendar deleted;
	@Expose @SerializedName("spent_time")
	private int spentTime;
	@Expose @SerializedName("estimated_time")
	private int estimatedTime;
	@Expose
	private boolean deferred;
	private String dailyReviewUuid;

	public String getRepeatNo() {
		return repeatNo;
	}

	public void setRepeatNo(String repeatNo) {
		this.repeatNo = repeatNo;
	}

	public Calendar getCompleted() {
		return completed;
	}

	public void setCompleted(Calendar completed) {
		this.completed = completed;
	}

	public Calendar getTrashed() {
		return trashed;
	}

	public void setTrashed(Calendar trashed) {
		this.trashed = trashed;
	}

	public Calendar getArchived() {
		return archived;
	}

	public void setArchived(Calendar archived) {
		this.archived = archived;
	}

	public Calendar getDeleted() {
		return deleted;
	}

	public void setDeleted(Calendar deleted) {
		this.deleted = deleted;
	}

	public int getSpentTime() {
		return spentTime;
	}

	public void setSpentTime(int spentTime) {
		this.spentTime = spentTime;
	}

	public int getEstimatedTime() {
		return estimatedTime;
	}

	public void setEstimatedTime(int estimatedTime) {
		this.estimatedTime = estimatedTime;
	}

	public String getDailyReviewUuid() {
		return dailyReviewUuid;
	}

	public void setDailyReviewUuid(String dailyReviewUuid) {
		this.dailyReviewUuid = dailyReviewUuid;
	}

	public boolean isDeferred() {
		return deferred;
	}

	public void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}

	/**
	 * True only when no state time is set and the task is not deferred; any archived, trashed,
	 * deleted, deferred or completed item fails this test.
	 */
	public boolean isUncompleted() {
		return getDeleted() == null && getArchived() == null && getTrashed() == null
				&& !isDeferred() && getCompleted() == null;
	}

	/**
	 * Archived and deferred are ignored here, so an archived task with a completion time still
	 * counts as completed. A trashed or deleted task never does, and can therefore be neither
	 * completed nor uncompleted.
	 */
	public boolean isCompleted() {
		return getDeleted() == null && getTrashed() == null && getCompleted() != null;
	}
}
