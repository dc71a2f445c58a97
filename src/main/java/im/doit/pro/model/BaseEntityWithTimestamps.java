/*
 * Adds a free-text notes field to the timestamped entity base.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;

public class BaseEntityWithTimestamps extends BaseTimestampsEntity {

	private static final long serialVersionUID = -5185596664618513317L;

	@Expose
	protected String notes;

	public String getNotes() {
		return notes;
	}

	/**
	 * Unlike the inherited timestamp setters, this one also calls setChanged(true).
	 */
	public void setNotes(String notes) {
		this.notes = notes;
		setChanged(true);
	}

}
