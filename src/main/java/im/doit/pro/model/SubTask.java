/*
 * Describes a checklist item that belongs to a task, keyed by the task's uuid together with its
 * repeat number. Every setter marks the entity changed so it will be stored and synced.
 * `getTaskUniqUuid` builds the combined key used to tie the item to one task occurrence.
 * `convertToTask` promotes the item into a standalone next-action Task inside a project and keeps
 * a link back to this item.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;
import java.util.UUID;

public class SubTask extends BaseTimestampsEntity {
	private static final long serialVersionUID = -8326453692240480250L;

	@Expose
	private String title;

	@Expose
	private String task;

	@SerializedName("repeat_no")
	@Expose
	private String repeatNo;

	@Expose
	private Calendar hidden;

	// constructor

	public SubTask() {

	}

	/**
	 * `repeatNo` tells which occurrence of a repeating task owns this item; it may be empty for a
	 * non-repeating task.
	 */
	public SubTask(String uuid, String repeatNo) {
		this.task = uuid; // 任务id
		this.repeatNo = repeatNo;
	}

	// getter & setter

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		setChanged(true);
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
		setChanged(true);
	}

	public String getRepeatNo() {
		return repeatNo;
	}

	public void setRepeatNo(String repeatNo) {
		this.repeatNo = repeatNo;
		setChanged(true);
	}

	public Calendar getHidden() {
		return hidden;
	}

	public void setHidden(Calendar hidden) {
		this.hidden = hidden;
		setChanged(true);
	}

	// getter

	public String getTaskUniqUuid() {
		// uuid和repeatNo合在一起才是唯一的，这个就相当于联合主键
		String uniqId = task;
		// For example, task "abc" with repeatNo "3" gives "abc_3", while an empty repeatNo leaves
		// just "abc".
		if (StringUtils.isNotEmpty(repeatNo)) {
			uniqId += "_" + repeatNo;
		}
		return uniqId;
	}

	@Override
	public String toString() {
		return "SubTask [title=" + title + ", pos=" + getPos() + ", task=" + task + ", repeatNo=" + repeatNo + ", hidden=" + hidden + ", completed=" + completed + ", trashed=" + trashed
				+ ", archived=" + archived + ", deleted=" + deleted + ", uuid=" + uuid + ", created=" + created + ", updated=" + updated + ", usn=" + usn + "]";
	}

	// instance methods

	public Task convertToTask(String projectId) {
		Task task = new Task();

		// The new task gets a fresh random uuid, so it never collides with the item's own uuid,
		// which is kept separately in fromSubTask.
		task.setUuid(UUID.randomUUID().toString());
		// The title is cut by StringUtils.subString to the length set in
		// R.integer.task_note_max_length.
		task.setTitle(StringUtils.subString(getTitle(), ViewUtils.getInteger(R.integer.task_note_max_length)));
		task.setAttribute(Attribute.next);
		// The completion timestamp carries over, so a finished item becomes a finished task.
		task.setCompleted(getCompleted());

		// Setting a non-empty project through Task.setProject also clears any goal on the new
		// task.
		task.setProject(projectId);

		task.setFromSubTask(getUuid()); // 设置由子任务新建的标识

		return task;
	}

}
