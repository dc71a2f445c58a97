/*
 * Represents a contact record with Gson-mapped fields, several renamed to snake_case JSON keys
 * through @SerializedName, and a status string compared against three constants. Every setter
 * calls setChanged(true) from the base class after storing its value, so any edit, including
 * assigning an avatar bitmap, goes through that one path. isPassed is the only derived query.
 */
package im.doit.pro.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class Contact extends BaseEntity {

	private static final long serialVersionUID = -5988977591295200580L;

	/**
	 * Possible values for status; only STATUS_PASSED is read in this class, by isPassed.
	 */
	public static final String STATUS_WAITING = "waiting";
	public static final String STATUS_PASSED = "passed";
	public static final String STATUS_REJECT = "reject";

	@Expose
	@SerializedName("user_id")
	private String userId;

	@Expose
	@SerializedName("avatar_id")
	private String avatarId;

	@Expose
	private String name;

	@Expose
	private String email;

	@Expose
	private String status;

	@Expose
	private String phone;

	@Expose
	private Calendar birthday;

	@SerializedName("group_by")
	private String groupBy;

	@Expose
	private String notes;

	@Expose
	private long pos;

	@Expose
	private Calendar deleted;

	/**
	 * Declared transient, so it stays out of the object's serialized state; only avatarId names
	 * the avatar among the JSON fields.
	 */
	@Expose
	private transient Bitmap avatar;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		setChanged(true);
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
		setChanged(true);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
		setChanged(true);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
		setChanged(true);
	}

	public String getAvatarId() {
		return avatarId;
	}

	public void setAvatarId(String avatarId) {
		this.avatarId = avatarId;
		setChanged(true);
	}

	public Bitmap getAvatar() {
		return avatar;
	}

	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
		setChanged(true);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
		setChanged(true);
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
		setChanged(true);
	}

	public Calendar getBirthday() {
		return birthday;
	}

	public void setBirthday(Calendar birthday) {
		this.birthday = birthday;
		setChanged(true);
	}

	public String getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
		setChanged(true);
	}

	public long getPos() {
		return pos;
	}

	public void setPos(long pos) {
		this.pos = pos;
		setChanged(true);
	}

	public Calendar getDeleted() {
		return deleted;
	}

	public void setDeleted(Calendar deleted) {
		this.deleted = deleted;
		setChanged(true);
	}

	/**
	 * Compares with the constant on the left, so a null status yields false instead of throwing.
	 */
	public boolean isPassed() {
		return STATUS_PASSED.equals(getStatus());
	}

}
