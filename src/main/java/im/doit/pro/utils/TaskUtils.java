/*
 * Creates tasks, builds repeat instances, turns tasks into projects, sends tasks to contacts and
 * snoozes reminders, all through the DAOs of DoitApp.persist(). Repeat instances flow from
 * buildAndSaveRepeatInstances through buildRepeaterInstance and isValidRepeaterTask. The repeat
 * number formatted from the date identifies an instance already saved. Sending saves the task and
 * then one deep clone per further contact, re-keys comments and subtasks, and ends with one sync
 * broadcast.
 */
package im.doit.pro.utils;

import android.content.Context;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Assignment;
import im.doit.pro.model.AssignmentItem;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.Contact;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Reminder;
import im.doit.pro.model.SubTask;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskComment;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.ui.model.TagFilter;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class TaskUtils {

	public static Calendar getDefaultEndAt(Task task) {
		Calendar now = Calendar.getInstance();
		Calendar endAt = null;
		if (task.getStartAt() != null) {
			endAt = DateUtils.copyDate(task.getStartAt());
			// A start at or before now keeps its time of day but takes today's date.
			if (DateUtils.beforeOrEq(task.getStartAt(), now, task.isAllDay())) {
				endAt.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
			}
		}
		// A missing start, or one still before now, falls back to the current moment. Timed tasks
		// then go through DateUtils.addCurrentDateHour with 1, all-day tasks through
		// DateUtils.endOfDate.
		if (endAt == null || DateUtils.before(endAt, now, task.isAllDay())) {
			endAt = Calendar.getInstance();
		}
		if (!task.isAllDay()) {
			DateUtils.addCurrentDateHour(endAt, 1, true);
		} else {
			DateUtils.endOfDate(endAt);
		}
		return endAt;
	}

	/**
	 * Tasks default to all-day, and the box picks the attribute and start. A project or goal then
	 * overrides both, forcing next with no start; a context only adds its uuid.
	 */
	public static Task createTask(Box box, Goal goal, Project project, TaskContext tContext) {
		Task task = new Task();
		task.setUuid(UUID.randomUUID().toString());
		task.setAllDay(true);
		if (box != null) {
			if (box.isToday()) {
				task.setAttribute(Attribute.plan);
				task.setStartAt(DateUtils.startOfToday());
			} else if (box.isNext()) {
				task.setAttribute(Attribute.next);
			} else if (box.isTomorrow()) {
				task.setAttribute(Attribute.plan);
				task.setStartAt(DateUtils.startOfTomorrow());
			} else if(box.isScheduled()){
				task.setAttribute(Attribute.plan);
				Calendar startAt = DateUtils.startOfTomorrow();
				// Scheduled tasks start tomorrow, or the day after when BoxUtils.isTomorrowShow()
				// is true.
				if(BoxUtils.isTomorrowShow()){
					startAt.add(Calendar.DATE, 1);
				}
				task.setStartAt(startAt);
			} else if (box.isSomeday()) {
				task.setAttribute(Attribute.noplan);
			} else if (box.isWaiting()) {
				task.setAttribute(Attribute.waiting);
			} else {
				task.setAttribute(Attribute.inbox);
			}
		} else {
			task.setAttribute(Attribute.inbox);
		}
		if (project != null) {
			task.setProject(project.getUuid());
			task.setAttribute(Attribute.next);
			task.setStartAt(null);
		}
		if (tContext != null) {
			task.setContext(tContext.getUuid());
		}
		if (goal != null) {
			task.setGoal(goal.getUuid());
			task.setAttribute(Attribute.next);
			task.setStartAt(null);
		}
		return task;
	}

	/**
	 * Finds the parent by uuid with a null repeat number and converts the millis to a Calendar.
	 * Returns null without saving if the parent is missing or the date is rejected.
	 */
	public static Task buildAndSaveRepeatInstances(String taskUuid, long dateTime) {
		Task parent = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(taskUuid, null);
		if (parent == null) {
			return null;
		}
		Calendar nextStartAt = DateUtils.convertToDate(dateTime);
		Task instance = buildRepeaterInstance(parent, nextStartAt);
		if (instance == null) {
			return null;
		}
		DoitApp.persist().taskDao.createAndSaveLog(instance);
		return instance;
	}

	public static Project convertTaskToProject(Task task) {
		Project project = new Project(task);
		// The task is hidden with the current time rather than deleted. Each subtask becomes a
		// task under the new project's uuid.
		task.setProject(null);
		task.setHidden(Calendar.getInstance());
		DoitApp.persist().taskDao.hide(task);
		DoitApp.persist().projectDao.createAndSaveLog(project);
		for (SubTask subtask : task.getSubTasks()) {
			Task convertTask = subtask.convertToTask(project.getUuid());
			DoitApp.persist().taskDao.createAndSaveLog(convertTask);
		}
		return project;
	}

	public static Task buildRepeaterInstance(Task task, Calendar nextStartAt) {
		if (!isValidRepeaterTask(task, nextStartAt)) {
			return null;
		}
		// The clone is shifted by the day count between the parent's start and the new date. Its
		// repeat number is the one isExitRepeaterInstance later looks for.
		int daysBetween = DateUtils.diffDay(nextStartAt, task.getStartAt());
		Task instance = task.deepCloneForBuildRepeaterInstance(daysBetween);
		instance.setRepeatNo(DateUtils.formatRepeatNo(nextStartAt));
		return instance;
	}

	/**
	 * Rejects null input, a date before the start of today, and a date that already has an
	 * instance. It also rejects a dead or non-repeating parent, then defers to the repeater's own
	 * check.
	 */
	public static boolean isValidRepeaterTask(Task parent, Calendar dateTime) {
		if (parent == null || dateTime == null) {
			return false;
		}
		Calendar startOfToday = DateUtils.startOfToday();
		if (DateUtils.before(dateTime, startOfToday, true)) {
			return false;
		}
		if (isExitRepeaterInstance(parent, dateTime)) {
			return false;
		}
		if (parent.isDead()) {
			return false;
		}
		if (!parent.isRepeat()) {
			return false;
		}
		return parent.getRepeater().isCheckDateValid(parent.getStartAt(), dateTime);
	}

	private static boolean isExitRepeaterInstance(Task task, Calendar dateTime) {
		String repeatNo = DateUtils.formatRepeatNo(dateTime);
		return DoitApp.persist().taskDao.findByUUIDAndRepeatNo(task.getUuid(), repeatNo) != null;
	}

	/**
	 * A null filter, or one neither untagged nor holding tags, returns the input list itself.
	 * Untagged keeps non-task entries and untagged tasks. A tag set drops non-tasks and keeps
	 * tasks holding all of its tags, so filter {a,b} keeps a task tagged {a,b,c} but not one
	 * tagged {a}.
	 */
	public static ArrayList<BaseEntityWithPos> filterDatasByTags(TagFilter tagFilter, ArrayList<BaseEntityWithPos> datas) {
		if (tagFilter == null) {
			return datas;
		}
		ArrayList<BaseEntityWithPos> filterDatas = new ArrayList<BaseEntityWithPos>();
		if (tagFilter.isUntagged()) {
			for (BaseEntityWithPos datum : datas) {
				if (!datum.isTask() || CollectionUtils.isEmpty(((Task) datum).getTags())) {
					filterDatas.add(datum);
				}
			}
		} else if (CollectionUtils.isNotEmpty(tagFilter.getTags())) {
			for (BaseEntityWithPos datum : datas) {
				if (!datum.isTask()) {
					continue;
				}
				Task task = (Task) datum;
				if (CollectionUtils.isNotEmpty(task.getTags()) && task.getTags().containsAll(tagFilter.getTags())) {
					filterDatas.add(datum);
				}
			}
		} else {
			return datas;
		}
		return filterDatas;
	}

	/** 发送任务 **/
	public static void sendTask(Context context, Task task, ArrayList<Contact> contacts, boolean autoComplete) {
		task.clearSomethingBeforeSendTask();
		// If the task has no assignment yet, it is itself assigned to the first contact and the
		// loop below starts at index 1; otherwise every contact gets a copy. An empty contact list
		// then throws from get(0).
		int i = 0;
		if (!task.isAssignment()) {
			task.setSentAt(Calendar.getInstance());
			task.setAssignment(buildAssignment(contacts.get(0), autoComplete));
			i = 1;
		}
		// A task that exists for this uuid and repeat number is updated; a new one is created
		// along with its comments and subtasks.
		if (DoitApp.persist().taskDao.isExistedByUUID(task.getUuid(), task.getRepeatNo())) {
			DoitApp.persist().taskDao.updateAndSaveLog(task);
		} else {
			DoitApp.persist().taskDao.createAndSaveLog(task);
			createCommentsAndSubTasks(task);
		}
		for (int len = contacts.size(); i < len; i++) {
			saveSendTask(task.deepClone(), contacts.get(i), autoComplete);
		}
		BroadcastUtils.sendSyncManyBroadcastBySystem();
	}

	/**
	 * Each copy's origin is the source task's id; then it gets a fresh uuid, no repeat number and
	 * the new assignment.
	 */
	private static void saveSendTask(Task newTask, Contact contact, boolean autoComplete) {
		newTask.setSendOrigin(newTask.getUniqUuid());
		newTask.setUuid(UUID.randomUUID().toString());
		newTask.setRepeatNo(null);
		newTask.setAssignment(buildAssignment(contact, autoComplete));
		DoitApp.persist().taskDao.createAndSaveLog(newTask);
		createCommentsAndSubTasks(newTask);
	}

	/**
	 * Mutates each comment and subtask in place, giving it a fresh uuid and the task's uuid and
	 * repeat number, so each call saves new records.
	 */
	public static void createCommentsAndSubTasks(Task task) {
		if (CollectionUtils.isNotEmpty(task.getComments())) {
			for (TaskComment comment : task.getComments()) {
				comment.setUuid(UUID.randomUUID().toString());
				comment.setTask(task.getUuid());
				comment.setRepeatNo(task.getRepeatNo());
				DoitApp.persist().taskCommentDao.createAndSaveLog(comment);
			}
		}
		if (CollectionUtils.isNotEmpty(task.getSubTasks())) {
			for (SubTask subTask : task.getSubTasks()) {
				subTask.setUuid(UUID.randomUUID().toString());
				subTask.setTask(task.getUuid());
				subTask.setRepeatNo(task.getRepeatNo());
				DoitApp.persist().subTaskDao.createAndSaveLog(subTask);
			}
		}
	}

	/**
	 * Appends a popup reminder at now plus the snooze minutes from LocalSettings, keeping any
	 * existing reminders. A null list is replaced by a new one, then the task is updated and a
	 * toast shows the minutes.
	 */
	public static void snoozeReminder(Context context, Task task) {
		ArrayList<Reminder> reminders = task.getReminders();
		if (reminders == null) {
			reminders = new ArrayList<Reminder>();
		}
		Reminder reminder = new Reminder();
		reminder.setUuid(UUID.randomUUID().toString());
		reminder.setMode("popup");
		reminder.setView("absolute");
		Calendar absoluteTime = Calendar.getInstance();
		int snoozeTime = LocalSettings.getReminderSnoozeTime();
		absoluteTime.add(Calendar.MINUTE, snoozeTime);
		reminder.setTime(absoluteTime);
		reminders.add(reminder);
		task.setReminders(reminders);
		DoitApp.persist().taskDao.updateAndSaveLog(task);
		ToastUtils.show(ViewUtils.format(R.string.snooze_time_tips, snoozeTime));
	}

	/**
	 * Builds a single item holding the contact's email and user id.
	 */
	private static Assignment buildAssignment(Contact contact, boolean autoComplete) {
		Assignment assignment = new Assignment();
		assignment.setAutocomplete(autoComplete);
		ArrayList<AssignmentItem> items = new ArrayList<>();
		AssignmentItem item = new AssignmentItem();
		item.setEmail(contact.getEmail());
		item.setUserId(contact.getUserId());
		items.add(item);
		assignment.setItems(items);
		return assignment;
	}
}
