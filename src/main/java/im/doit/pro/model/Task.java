/*
 * Models a task. Gson-exposed fields hold the scalar data, and the complex values (repeater,
 * assignment, reminders, tags, medias) are kept in two forms: a parsed object and a JSON string.
 * Object setters rewrite the string, and getters parse the string whenever the object is null.
 * Project, context and goal names are looked up lazily through DoitApp.persist() DAOs and reset
 * when the id changes. Date changes cascade: `updateEndAt` may move startAt, and
 * `updateAfterStartAtChange` then fixes endAt, shifts relative reminders and drops the now flag.
 * Predicates sort the task into lists such as inbox, today, tomorrow, scheduled, someday and
 * waiting. Clone methods copy the task with dates shifted for repeat instances.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class Task extends BaseEntityWithTimestamps {
	private static final long serialVersionUID = -1839614529527239741L;
	@Expose
	protected String title;
	@Expose
	@SerializedName("repeat_no")
	private String repeatNo;

	@Expose
	private Attribute attribute;

	@Expose
	@SerializedName("all_day")
	private boolean allDay;

	@Expose
	@SerializedName("start_at")
	private Calendar startAt;

	@Expose
	@SerializedName("end_at")
	private Calendar endAt;

	@Expose
	private int priority;

	@Expose
	private String context;

	@Expose
	private String goal;

	@Expose
	private String project;

	@Expose
	private boolean now;

	// 从子任务转任务来
	@Expose
	@SerializedName("from_subtask")
	private String fromSubTask;

	// 邮件，发件人
	@Expose
	private String sender;

	// 邮件，发件人邮箱
	@Expose
	@SerializedName("sender_email")
	private String senderEmail;

	// 任务来源
	@Expose
	private String source;

	// 任务发送时间
	@SerializedName("sent_at")
	@Expose
	private Calendar sentAt;

	@Expose
	private Calendar hidden;

	// 预计用时
	@SerializedName("estimated_time")
	@Expose
	private int estimatedTime;

	// 已花时间
	@SerializedName("spent_time")
	@Expose
	private int spentTime;

	/**
	 * Not serialized. It is filled on demand from subTaskDao by `getSubTasks`.
	 */
	private ArrayList<SubTask> subTasks;

	@SerializedName("send_origin")
	@Expose
	private String sendOrigin;

	/**
	 * Gson writes these fields out but does not read them back; the object form is rebuilt from
	 * the matching json* string by its getter.
	 */
	@Expose(deserialize = false)
	@SerializedName("tags")
	private ArrayList<String> tags;

	@Expose(deserialize = false)
	@SerializedName("reminders")
	private ArrayList<Reminder> reminders;

	@Expose(deserialize = false)
	@SerializedName("repeater")
	private Repeater repeater;

	@Expose(deserialize = false)
	private ArrayList<Media> medias;

	@Expose(deserialize = false)
	@SerializedName("assignment")
	private Assignment assignment;

	/**
	 * String form of the repeater; `setRepeater` keeps it in step and `getRepeater` parses it
	 * lazily.
	 */
	private String jsonRepeater;

	private String jsonAssignment;

	private String jsonReminders;

	private String jsonTags;

	// add note attachment
	private String jsonLocalAttachments;

	private String jsonMedias;

	// 在本地添加
	private String projectName;

	private String contextName;

	private String goalName;

	// 任务评论
	private ArrayList<TaskComment> comments;

	// getter & setter

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		setChanged(true);
	}

	@Override
	public String getName() {
		return title;
	}

	@Override
	public void setName(String title) {
		this.title = title;
		setChanged(true);
	}

	public String getRepeatNo() {
		return repeatNo;
	}

	public void setRepeatNo(String repeatNo) {
		this.repeatNo = repeatNo;
		setChanged(true);
	}

	@Override
	public String getNotes() {
		return notes;
	}

	@Override
	public void setNotes(String notes) {
		this.notes = notes;
		setChanged(true);
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public void setAttribute(Attribute attribute) {
		this.attribute = attribute;
		setChanged(true);
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
		setChanged(true);
	}

	public Calendar getStartAt() {
		return startAt;
	}

	public void setStartAt(Calendar startAt) {
		this.startAt = startAt;
		setChanged(true);
	}

	public Calendar getEndAt() {
		return endAt;
	}

	public void setEndAt(Calendar endAt) {
		this.endAt = endAt;
		setChanged(true);
	}

	public void updateEndAt(Calendar endAt) {
		setEndAt(endAt);

		// Runs only for an end date on a non-assigned task when either there is no start and the
		// end falls before tomorrow, or the end is before the start. For example, a timed task
		// with no start and an end of today 15:00 gets a start of today 15:00 and moves to plan.
		if (getEndAt() != null && !isAssignment() && ((getStartAt() == null && DateUtils.before(endAt, DateUtils.startOfTomorrow(), isAllDay())) || DateUtils.before(endAt, getStartAt(), isAllDay()))) {
			// The start is built from a copy, so startAt and endAt never share one Calendar
			// instance.
			Calendar tempEndAt = Calendar.getInstance();
			tempEndAt.setTimeInMillis(getEndAt().getTimeInMillis());
			Calendar oldStartAt = getStartAt();

			if (isAllDay()) {
				// An all-day start is moved to the beginning of that day.
				DateUtils.startOfDate(tempEndAt);
				setStartAt(tempEndAt);
			} else {
				setStartAt(tempEndAt);
			}

			// 日期子树
			if (this.startAt != null && !Attribute.plan.equals(attribute)) {
				setAttribute(Attribute.plan);
			}

			// The follow-up adjustment runs only when a previous start existed, because the
			// reminder shift is measured against it.
			if (oldStartAt != null) {
				updateAfterStartAtChange(oldStartAt);
			}
		}
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
		// Clears the cached name so `getContextName` looks it up again for the new id.
		contextName = null;
		setChanged(true);
	}

	@Override
	public String getGoal() {
		return goal;
	}

	public void setGoal(String goal) {
		this.goal = goal;
		this.goalName = null;

		// A goal and a project are mutually exclusive: a non-empty goal clears the project. This
		// cannot recurse, because setProject(null) does not call setGoal. An inbox task also moves
		// to next.
		if (StringUtils.isNotEmpty(goal)) {
			setProject(null);
			if (isInbox()) {
				setAttribute(Attribute.next);
			}
		}

		setChanged(true);
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
		this.projectName = null;

		// The mirror of `setGoal`: a non-empty project clears the goal and moves an inbox task to
		// next.
		if (StringUtils.isNotEmpty(project)) {
			setGoal(null);
			if (isInbox()) {
				setAttribute(Attribute.next);
			}
		}

		setChanged(true);
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
		setChanged(true);
	}

	public boolean isNow() {
		return now;
	}

	public void setNow(boolean now) {
		this.now = now;
		setChanged(true);
	}

	public String getFromSubTask() {
		return fromSubTask;
	}

	public void setFromSubTask(String fromSubTask) {
		this.fromSubTask = fromSubTask;
		setChanged(true);
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
		setChanged(true);
	}

	public String getSenderEmail() {
		return senderEmail;
	}

	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
		setChanged(true);
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
		setChanged(true);
	}

	public Calendar getSentAt() {
		return sentAt;
	}

	public void setSentAt(Calendar sentAt) {
		this.sentAt = sentAt;
		setChanged(true);
	}

	public Calendar getHidden() {
		return hidden;
	}

	public void setHidden(Calendar hidden) {
		this.hidden = hidden;
		setChanged(true);

	}

	public String getJsonRepeater() {
		return jsonRepeater;
	}

	public void setJsonRepeater(String jsonRepeater) {
		this.jsonRepeater = jsonRepeater;
		setChanged(true);
	}

	public String getJsonAssignment() {
		return jsonAssignment;
	}

	public void setJsonAssignment(String jsonAssignment) {
		this.jsonAssignment = jsonAssignment;
		setChanged(true);
	}

	public String getJsonReminders() {
		return jsonReminders;
	}

	public void setJsonReminders(String jsonReminders) {
		this.jsonReminders = jsonReminders;
		setChanged(true);
	}

	public String getJsonTags() {
		return jsonTags;
	}

	public void setJsonTags(String jsonTags) {
		this.jsonTags = jsonTags;
		setChanged(true);
	}

	public String getJsonLocalAttachments() {
		return jsonLocalAttachments;
	}

	public void setJsonLocalAttachments(String jsonLocalAttachments) {
		this.jsonLocalAttachments = jsonLocalAttachments;
		setChanged(true);

	}

	public String getJsonMedias() {
		return jsonMedias;
	}

	public void setJsonMedias(String jsonMedias) {
		this.jsonMedias = jsonMedias;
		// Drops the parsed list, so the next `getMedias` call reparses the new string.
		this.medias = null;

		setChanged(true);
	}

	public int getEstimatedTime() {
		return estimatedTime;
	}

	public void setEstimatedTime(int estimatedTime) {
		this.estimatedTime = estimatedTime;
		setChanged(true);
	}

	public int getSpentTime() {
		return spentTime;
	}

	public void setSpentTime(int spentTime) {
		this.spentTime = spentTime;
		setChanged(true);
	}

	public String getSendOrigin() {
		return sendOrigin;
	}

	public void setSendOrigin(String sendOrigin) {
		this.sendOrigin = sendOrigin;
		setChanged(true);
	}

	public Repeater getRepeater() {
		// 如果空，则解析
		if (this.repeater == null && StringUtils.isNotEmpty(this.jsonRepeater)) {
			repeater = DoitApp.json().deserialize(jsonRepeater, Repeater.class);
		}

		return repeater;
	}

	public void setRepeater(Repeater repeater) {
		this.repeater = repeater;

		// Keeps jsonRepeater in step with the object, and a null repeater clears it.
		if (repeater == null) {
			setJsonRepeater(null);
		} else {
			setJsonRepeater(DoitApp.json().serialize(repeater));
		}

		setChanged(true);
	}

	public Assignment getAssignment() {
		// 如果空，则解析
		if (this.assignment == null && StringUtils.isNotEmpty(this.jsonAssignment)) {
			assignment = DoitApp.json().deserialize(jsonAssignment, Assignment.class);
		}

		return assignment;
	}

	public void setAssignment(Assignment assignment) {
		this.assignment = assignment;

		if (assignment == null) {
			setJsonAssignment(null);
		} else {
			setJsonAssignment(DoitApp.json().serialize(assignment));
		}

		setChanged(true);
	}

	public ArrayList<Reminder> getReminders() {
		// 如果空，则解析
		if (reminders == null && StringUtils.isNotEmpty(jsonReminders)) {
			Reminder[] temp = DoitApp.json().deserialize(jsonReminders, Reminder[].class);
			// The array is copied into a new ArrayList, so callers get a resizable list.
			reminders = new ArrayList<Reminder>(Arrays.asList(temp));
		}
		return reminders;
	}

	public void setReminders(ArrayList<Reminder> reminders) {
		this.reminders = reminders;

		if (reminders == null) {
			setJsonReminders(null);
		} else {
			setJsonReminders(DoitApp.json().serialize(reminders));
		}

		setChanged(true);
	}

	public ArrayList<String> getTags() {
		// 如果空，则解析
		if (tags == null && StringUtils.isNotEmpty(jsonTags)) {
			String[] temp = DoitApp.json().deserialize(jsonTags, String[].class);
			tags = new ArrayList<String>(Arrays.asList(temp));
		}

		return tags;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;

		if (tags == null) {
			setJsonTags(null);
		} else {
			setJsonTags(DoitApp.json().serialize(tags));
		}

		setChanged(true);
	}

	public ArrayList<Media> getMedias() {
		if (medias == null && StringUtils.isNotEmpty(jsonMedias)) {
			Media[] temp = DoitApp.json().deserialize(jsonMedias, Media[].class);
			medias = new ArrayList<Media>(Arrays.asList(temp));
		}

		return medias;
	}

	public ArrayList<Media> getEvernoteList() {
		// Returns null when there are no medias; otherwise returns a list, possibly empty, holding
		// only the items whose type is "evernote".
		if (CollectionUtils.isEmpty(getMedias())) {
			return null;
		}

		ArrayList<Media> resList = new ArrayList<Media>();
		for (Media media : getMedias()) {
			if ("evernote".equals(media.getType())) {
				resList.add(media);
			}
		}

		return resList;
	}

	public void setMedias(ArrayList<Media> medias) {
		this.medias = medias;
		if (medias == null) {
			setJsonMedias(null);
		} else {
			setJsonMedias(DoitApp.json().serialize(medias));
		}

		setChanged(true);
	}

	// instance methods

	public boolean isRepeat() {
		return hasRepeater() && !isAssignment();
	}

	public boolean hasRepeater() {
		return getRepeater() != null;
	}

	public boolean notRepeater() {
		return getRepeater() == null;
	}

	/**
	 * True only when an assignment parses and has at least one item; an assignment with no items
	 * counts as unassigned.
	 */
	public boolean isAssignment() {
		boolean noAssignment = getAssignment() != null;

		Assignment assignment = getAssignment();
		if (assignment == null) { // 没有指派
			return false;
		}
		if (CollectionUtils.isEmpty(assignment.getItems())) { // 没有指派，就不是指派
			return false;
		}

		return noAssignment;
	}

	public boolean isSent() {
		return StringUtils.isNotEmpty(sender) || StringUtils.isNotEmpty(senderEmail);
	}

	public boolean isDead() {
		return !isNotDead();
	}

	public boolean isNotDead() {
		// A task is alive only while all five closing timestamps (deleted, hidden, archived,
		// trashed, completed) are null.
		return deleted == null && hidden == null && archived == null && trashed == null && completed == null;
	}

	public String getProjectName() {
		// The DAO is queried only while the name is empty. If no project is found, the name stays
		// null and the lookup repeats on the next call.
		if (StringUtils.isNotEmpty(this.project) && StringUtils.isEmpty(this.projectName)) {
			Project model = DoitApp.persist().projectDao.findByUUID(this.project);
			if (model != null) {
				projectName = model.getName();
			}
		}
		return projectName;
	}

	public String getContextName() {
		if (StringUtils.isNotEmpty(this.context) && StringUtils.isEmpty(this.contextName)) {
			TaskContext model = DoitApp.persist().taskContextDao.findByUUID(this.context);
			if (model != null) {
				contextName = model.getName();
			}
		}
		return contextName;
	}

	public String getGoalName() {
		if (StringUtils.isNotEmpty(this.goal) && StringUtils.isEmpty(this.goalName)) {
			Goal model = DoitApp.persist().goalDao.findByUUID(this.goal);
			if (model != null) {
				goalName = model.getName();
			}
		}
		return goalName;
	}

	public boolean isInbox() {
		return Attribute.inbox.equals(attribute);
	}

	public boolean isToday() {
		// A start at or before the end of today counts, so overdue planned tasks also show as
		// today. Tasks with a repeater are excluded.
		return Attribute.plan.equals(attribute) && notRepeater() && DateUtils.beforeOrEq(startAt, DateUtils.endOfToday(), allDay);
	}

	public boolean isNext() {
		return Attribute.next.equals(attribute);
	}

	public boolean isTomorrow() {
		return Attribute.plan.equals(attribute) && notRepeater() && DateUtils.afterOrEq(startAt, DateUtils.startOfTomorrow(), allDay) && DateUtils.beforeOrEq(startAt, DateUtils.endOfTomorrow(), allDay);
	}

	public boolean isScheduled() {
		// A task with an active repeat counts as scheduled whatever its start date; otherwise only
		// starts after tomorrow count.
		return Attribute.plan.equals(attribute) && (isRepeat() || DateUtils.after(startAt, DateUtils.endOfTomorrow(), allDay));
	}

	public boolean isSomeday() {
		return Attribute.noplan.equals(attribute);
	}

	public boolean isWaiting() {
		return Attribute.waiting.equals(attribute);
	}

	public boolean isWaitingMyself() {
		// A waiting task with no assignment JSON is one the user is waiting on personally rather
		// than on an assignee.
		return isWaiting() && StringUtils.isEmpty(jsonAssignment);
	}

	@Override
	public boolean isHidden() {
		// A hidden date counts only while the task is not deleted.
		return isNotDeleted() && getHidden() != null;
	}

	@Override
	public boolean isNotHidden() {
		return !isHidden();
	}

	// comments

	public ArrayList<TaskComment> getComments() {

		// Loads from the DAO whenever the list is null or empty, so a task with no comments
		// queries again on every call.
		if (CollectionUtils.isEmpty(comments)) {
			comments = DoitApp.persist().taskCommentDao.findByTask(uuid, repeatNo);
		}

		return comments;
	}

	public void addComments(TaskComment comment) {
		// Adds to the in-memory list only; stored comments are not loaded first.
		if (CollectionUtils.isEmpty(comments)) {
			comments = new ArrayList<>();
		}

		comments.add(comment);
	}

	// sub-tasks

	public ArrayList<SubTask> getSubTasks() {
		// Loads from the DAO whenever the list is null or empty, matching on both uuid and
		// repeatNo.
		if (CollectionUtils.isEmpty(subTasks)) {
			subTasks = DoitApp.persist().subTaskDao.findByTask(this.uuid, this.repeatNo);
		}
		return subTasks;
	}

	public void setSubTasks(ArrayList<SubTask> subTasks) {
		this.subTasks = subTasks;
	}

	@Override
	public boolean isEditable() {
		return !isDeleted() && !isTrashed() && !isArchived();
	}

	public boolean isNotEditable() {
		return !isEditable();
	}

	public boolean isCanSendTask() {
		return StringUtils.isNotEmpty(title) && isNotDead() && isEditable();
	}

	public boolean isCannotSendTask() {
		return !isCanSendTask();
	}

	public boolean isRepeaterEditable() {
		// Only a live task with no repeatNo, meaning not a generated occurrence, may have its
		// repeat rule edited.
		return isNotDead() && !StringUtils.isNotEmpty(repeatNo);
	}

	public void updateAfterStartAtChange(Calendar oldStartAt) {
		// start_at变化后，调整相关字段和提醒
		if (Attribute.inbox.equals(attribute)) {
			setProject(null);
			setGoal(null);
		}

		// 对重复使用的处理
		if (getRepeater() != null && getStartAt() == null) {
			setRepeater(null);
		}

		// 结束时间早于开始时间时，调整结束时间
		if (getEndAt() != null) {

			Calendar newEndAt = getEndAt();

			// With no start, an end before the end of today is removed. With a start, an end
			// before it is reset to the start, and for timed tasks
			// DateUtils.addCurrentDateHour(newEndAt, 1, false) is then applied.
			if (getStartAt() == null && DateUtils.before(getEndAt(), DateUtils.endOfToday(), allDay)) {
				newEndAt = null;
			} else if (getStartAt() != null && DateUtils.before(getEndAt(), getStartAt(), isAllDay())) {
				newEndAt = Calendar.getInstance();
				newEndAt.setTimeInMillis(getStartAt().getTimeInMillis());

				if (!isAllDay()) {
					DateUtils.addCurrentDateHour(newEndAt, 1, false);
				}
			}

			setEndAt(newEndAt);
		}

		// 对相对提醒的滚动
		if (CollectionUtils.isNotEmpty(getReminders())) {
			// 获取时间差
			long startAtOffset = 0;

			if (oldStartAt != null && getStartAt() != null) {
				// offset = old - new. For example, if the start moves from 10:00 to 12:00, the
				// offset is -2h, so a relative reminder at 9:30 becomes 11:30 and stays 30 minutes
				// before the start.
				startAtOffset = oldStartAt.getTimeInMillis() - getStartAt().getTimeInMillis();
			}

			// 滚动数据
			ArrayList<Reminder> tempReminders = new ArrayList<>();

			for (Reminder reminder : getReminders()) {

				// 对于相对提醒：startat被置空的情况，忽略相对提醒
				if (getStartAt() == null && reminder.isRelative()) {
					continue;
				}

				// 不是相对提醒的，直接添加
				if (!reminder.isRelative()) {
					tempReminders.add(reminder);
					continue;
				}

				// 对相对提醒，进行滚动
				Calendar reminderTime = reminder.getTime();
				reminderTime.setTimeInMillis(reminderTime.getTimeInMillis() - startAtOffset);
				reminder.setTime(reminderTime);

				// 滚动后，添加到列表
				tempReminders.add(reminder);
			}

			// If every reminder was dropped, the list and its JSON are cleared instead of being
			// stored as an empty list.
			if (CollectionUtils.isEmpty(tempReminders)) {
				setReminders(null);
			} else {
				setReminders(tempReminders);
			}
		}

		// 不在今日里，如果now是true，修改成false
		if (!isToday() && isNow()) {
			setNow(false);
		}
	}

	// 用于重复任务生成任务实例时，深克隆自己
	public Task deepCloneForBuildRepeaterInstance(int addDays) {
		// The copy keeps the same uuid, and repeatNo is not copied. Because setProject and setGoal
		// run after setAttribute, an inbox task with a project or goal comes out as next. A
		// non-empty goal also clears the project set just before it.
		Task model = new Task();

		// title notes
		model.setUuid(uuid);
		model.setTitle(title);
		model.setNotes(notes);

		// all day
		model.setAllDay(allDay);
		model.setAttribute(attribute);

		// start & end at
		model.setStartAt(DateUtils.copyDate(startAt));
		// startAt and endAt are copied and then moved by addDays, so the source task's Calendars
		// are untouched.
		if (model.getStartAt() != null)
			model.getStartAt().add(Calendar.DAY_OF_MONTH, addDays);

		model.setEndAt(DateUtils.copyDate(endAt));

		if (model.getEndAt() != null)
			model.getEndAt().add(Calendar.DAY_OF_MONTH, addDays);

		// priority project goal context
		model.setPriority(priority);
		model.setProject(project);
		model.setGoal(goal);
		model.setContext(context);

		// close date
		model.setCompleted(DateUtils.copyDate(completed));
		model.setTrashed(DateUtils.copyDate(trashed));
		model.setArchived(DateUtils.copyDate(archived));
		model.setHidden(DateUtils.copyDate(hidden));
		model.setDeleted(DateUtils.copyDate(deleted));

		// tags
		model.setTags(deepCloneTags());

		// reminders
		model.setReminders(deepCloneReminders(addDays));

		// sent at
		model.setSentAt(DateUtils.copyDate(sentAt));

		// estimated time
		model.setEstimatedTime(estimatedTime);

		// medias
		model.setJsonMedias(jsonMedias);

		return model;
	}

	// 深克隆
	public Task deepClone() {
		// A shift of zero days gives a plain copy with the same dates.
		return deepCloneForBuildRepeaterInstance(0);
	}

	// 发送前清掉部分字段
	public void clearSomethingBeforeSendTask() {
		// A sent task carries no repeat rule or context and always ends in the waiting list.
		setRepeater(null);
		setContext(null);
		if (!Attribute.waiting.equals(getAttribute())) {
			setAttribute(Attribute.waiting);
		}
	}

	private ArrayList<String> deepCloneTags() {
		// Returns null rather than an empty list, so the clone's jsonTags is cleared.
		if (CollectionUtils.isEmpty(getTags())) {
			return null;
		}

		ArrayList<String> resList = new ArrayList<String>();

		// Tags are copied into a new list, so later edits to either list do not affect the other.
		for (String tag : getTags()) {
			resList.add(tag);
		}

		return resList;
	}

	private ArrayList<Reminder> deepCloneReminders(int addDays) {
		// Returns null when there are no reminders, which clears the clone's jsonReminders.
		if (CollectionUtils.isEmpty(getReminders())) {
			return null;
		}

		ArrayList<Reminder> resList = new ArrayList<Reminder>();
		for (Reminder reminder : getReminders()) {
			resList.add(reminder.deepClone(addDays));
		}
		return resList;
	}

}
