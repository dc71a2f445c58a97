/*
 * Holds one comment on a task, read from and written to JSON by Gson, with @SerializedName mapping
 * repeat_no and author_email. The status and timestamp fields printed by toString come from
 * BaseTimestampsEntity. Two helpers turn stored data into display text: the author's shown name,
 * resolved through the contact store, and the post time.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;

public class TaskComment extends BaseTimestampsEntity {

	private static final long serialVersionUID = -7148730023731824176L;
	@Expose
	private String content;
	@Expose
	private String task;
	@Expose @SerializedName("repeat_no")
	private String repeatNo;
	@Expose
	private String author;
	@Expose @SerializedName("author_email")
	private String authorEmail;
	@Expose
	private Calendar hidden;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}

	public String getRepeatNo() {
		return repeatNo;
	}

	public void setRepeatNo(String repeatNo) {
		this.repeatNo = repeatNo;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorEmail() {
		return authorEmail;
	}

	public void setAuthorEmail(String authorEmail) {
		this.authorEmail = authorEmail;
	}

	public Calendar getHidden() {
		return hidden;
	}

	public void setHidden(Calendar hidden) {
		this.hidden = hidden;
	}

	@Override
	public String toString() {
		return "TaskComment [content=" + content + ", task=" + task
				+ ", repeatNo=" + repeatNo + ", author=" + author
				+ ", authorEmail=" + authorEmail + ", hidden=" + hidden
				+ ", completed=" + completed + ", trashed=" + trashed
				+ ", archived=" + archived + ", deleted=" + deleted + ", uuid="
				+ uuid + ", created=" + created + ", updated=" + updated
				+ ", usn=" + usn + "]";
	}

	/**
	 * Returns the localized "me" text when the author id equals myuserid. Otherwise it returns the
	 * matching contact's name, or that contact's email when the name is empty, and authorEmail
	 * when no contact has that user id. author must be non-null, because equals is called on it.
	 */
	public String getAuthorName(String myuserid) {
		if(author.equals(myuserid)) {
			return ViewUtils.getText(R.string.me);
		} else {
			Contact contact = DoitApp.persist().contactDao.findByUserId(author);
			if(contact != null) {
				if(StringUtils.isNotEmpty(contact.getName())) {
					return contact.getName();
				} else {
					return contact.getEmail();
				}
			}
		}
		return authorEmail;
	}

	/**
	 * Shows the creation time, falling back to the last update time when created is null.
	 */
	public String formatPostTime() {
		if(created != null) {
			return ViewUtils.formatTime(created);
		} else {
			return ViewUtils.formatTime(updated);
		}
	}

}
