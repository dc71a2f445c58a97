/*
 * Base for serializable model entities: Gson writes the uuid, timestamps and usn, while a dirty
 * flag records local edits. Setting uuid, created or updated marks the entity changed and notifies
 * the optional listener; setUsn leaves the flag alone.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;

import im.doit.pro.utils.StringUtils;

import java.io.Serializable;
import java.util.Calendar;

public class BaseEntity implements Serializable {

	private static final long serialVersionUID = -4974942720004824183L;

	@Expose
	protected String uuid;

	@Expose
	protected Calendar created;

	@Expose
	protected Calendar updated;

	@Expose
	protected long usn;
	
	/**
	 * transient, so Java serialization drops the listener while the isChanged flag is kept.
	 */
	private transient OnPropertyChangeListener mDataChangeListener;

	private boolean isChanged;
	
	public void setOnDataChangeListener(OnPropertyChangeListener onDataChangeListener) {
		mDataChangeListener = onDataChangeListener;
	}
	public boolean isChanged() {
		return isChanged;
	}

	/**
	 * The listener runs on every call, even when the value does not change.
	 */
	public void setChanged(boolean isChanged) {
		this.isChanged = isChanged;
		if (mDataChangeListener != null) {
			mDataChangeListener.onChange(isChanged);
		}
	}

	/**
	 * For a Task or TaskReviewInfo with a non-empty repeat number, that number is appended: uuid
	 * "abc" with repeat "3" gives "abc_3". Other entities return uuid as is.
	 */
	public String getUniqUuid() {
		String tmpRepeatNum = null;
		if (this instanceof Task) {
			tmpRepeatNum = ((Task) this).getRepeatNo();
		}
		if (this instanceof TaskReviewInfo) {
			tmpRepeatNum = ((TaskReviewInfo) this).getRepeatNo();
		}
		String uuid = this.uuid;
		if (StringUtils.isNotEmpty(tmpRepeatNum)) {
			uuid += "_" + tmpRepeatNum;
		}
		return uuid;
	}
	
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
		this.setChanged(true);
	}

	public Calendar getCreated() {
		return created;
	}

	public void setCreated(Calendar created) {
		this.created = created;
		this.setChanged(true);
	}

	public Calendar getUpdated() {
		return updated;
	}

	public void setUpdated(Calendar updated) {
		this.updated = updated;
		this.setChanged(true);
	}

	public long getUsn() {
		return usn;
	}

	public void setUsn(long usn) {
		this.usn = usn;
	}
	
	public interface OnPropertyChangeListener {
        void onChange(boolean changed);
    }
}
