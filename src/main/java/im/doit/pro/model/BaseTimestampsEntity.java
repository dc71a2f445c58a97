/*
 * Keeps four nullable Calendar timestamps and derives one visible state from them. Deleted
 * outranks archived, archived outranks trashed, and trashed outranks completed. Archived and
 * trashed also require isNotHidden() from the parent class.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;

import java.util.Calendar;

public class BaseTimestampsEntity extends BaseEntityWithPos {
	
	private static final long serialVersionUID = 3696862289812673742L;
	
	@Expose
	protected Calendar completed;

	@Expose
	protected Calendar trashed;
	
	@Expose
	protected Calendar archived;
	
	@Expose
	protected Calendar deleted;
	
	@Override
	public Calendar getCompleted() {
		return completed;
	}

	/**
	 * Like the other timestamp setters here, this only stores the value and does not call
	 * setChanged, unlike setNotes in the subclass.
	 */
	public void setCompleted(Calendar completed) {
		this.completed = completed;
	}
	
	@Override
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

	@Override
	public boolean isDeleted() {
		return deleted != null;
	}

	@Override
	public boolean isNotDeleted() {
		return !isDeleted();
	}
	
	@Override
	public boolean isArchived() {
		return isNotDeleted() && isNotHidden()
				&& archived != null;
	}

	@Override
	public boolean isNotArchived() {
		return !isArchived();
	}

	@Override
	public boolean isTrashed() {
		return isNotDeleted() && isNotHidden() && isNotArchived()
				&& trashed != null;
	}

	@Override
	public boolean isNotTrashed() {
		return !isTrashed();
	}

	@Override
	public boolean isCompleted() {
		// Example: completed and archived both set, not deleted and not hidden, gives isArchived
		// true and isCompleted false. Hidden is not checked here directly, so a hidden item with
		// completed set reports completed even if archived or trashed is set.
		return isNotDeleted() && isNotArchived() && isNotTrashed()
				&& completed != null;
	}
	
	@Override
	public boolean isNotCompleted() {
		return !isCompleted();
	}
}
