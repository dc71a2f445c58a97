/*
 * Stores Task rows in the "tasks" table, where one row is identified by its uuid together with its
 * repeatNo, so the superclass's uuid-only entry points are disabled and single-task lookups,
 * updates and deletes use TaskDaoHelper's uuid-and-repeat-number clause. Local state changes write
 * the changed timestamp columns, record an OpLog entry through the shared DoitApp.persist() DAOs,
 * request a reminder recompute and refresh the widget. Writes marked isFromSync skip the op log
 * and these notifications. Tasks with an empty repeatNo are treated as the main task of a repeat
 * series: editing, completing, trashing or restoring them deletes stored instances from tomorrow
 * onward and rebuilds today's and tomorrow's. Box and filter queries build an SQLBuilder clause
 * and then drop tasks whose project is listed as inactive; filter results are also narrowed in
 * memory by assignee e-mail and tag.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.listview.sort.ComparatorByPos;
import im.doit.pro.db.metadata.ReminderMessage;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.db.persist.utils.TaskDaoHelper;
import im.doit.pro.model.AssignmentItem;
import im.doit.pro.model.Contact;
import im.doit.pro.model.Filter;
import im.doit.pro.model.Goal;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.Project;
import im.doit.pro.model.Reminder;
import im.doit.pro.model.SubTask;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.BroadcastUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.TaskUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

/**
 * Extends the generic DAO for the tasks table but overrides its uuid-only methods, because one
 * uuid can name a main task plus many repeat instances that differ only in repeatNo.
 */
public class TaskDao extends DBaseDao<Task> {
    /**
     * Builds the SQL where clauses for boxes, filters and the uuid-plus-repeatNo key; it is
     * created once per DAO and reused by every query.
     */
    private TaskDaoHelper mTaskDaoHelper;

    public TaskDao(SQLiteDatabase db) {
        // Binds this DAO to the "tasks" table; the column order read back by cursorToObject comes
        // from colunms() below.
        super("tasks", db);
        mTaskDaoHelper = new TaskDaoHelper();
    }

    @Override
    public void batchCreateOrUpdate(ArrayList<Task> list) {
        // A null or empty list does nothing and opens no transaction.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        try {
            // All rows are written in one transaction: if any create or update throws,
            // setTransactionSuccessful is never reached, and endTransaction in the finally block
            // rolls the whole batch back.
            db.beginTransaction();
            for (Task t : list) {
                // Each incoming task is matched on uuid and repeatNo. The true flag marks the
                // write as sync, so objectToContentValues keeps the incoming usn and the
                // after-hooks write no update log and send no reminder recompute or widget
                // refresh.
                if (isExistedByUUID(t.getUuid(), t.getRepeatNo())) {
                    update(t, true);
                } else {
                    create(t, true);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    @Deprecated
    public Task findByUUID(String uuid) {
        // Always returns null, because a uuid alone can match several rows; use
        // findByUUIDAndRepeatNo instead.
        return null;
    }

    @Override
    public SQLBuilder uuidClause(String uuid) {
        // Fails at once so that no inherited code can build a where clause on uuid alone, which
        // would match every repeat instance of the task.
        throw new RuntimeException("taskDao cannot use uuidClause!");
    }

    public boolean isExistedByUUID(String uuid, String repeatNo) {
        // True only when a row matches both uuid and repeatNo, so a main task and each of its
        // repeat instances are checked separately.
        return isExisted(mTaskDaoHelper.uuidAndRepeatNoClause(uuid, repeatNo).toString());
    }

    @Override
    @Deprecated
    public void updateUsn(String uuid, long usn) {
        // does nothing; tasks are identified by uuid and repeatNo, use updateUsn(String, String, long)
    }

    // update the usn of the task identified by uuid and repeatNo
    public void updateUsn(String uuid, String repeatNo, long usn) {
        // Only the usn column is written; updated is left alone, and no after-update hook, op log
        // or broadcast runs, unlike update().
        ContentValues values = new ContentValues();
        values.put("usn", usn);
        db.update(tableName, values,
                mTaskDaoHelper.uuidAndRepeatNoClause(uuid, repeatNo).toString(), null);
    }

    @Override
    public void createAndSaveLog(Task task) {
        // Creating a key that is already stored turns into an update, and updateAndSaveLog turns a
        // missing key back into a create, so callers can use either method without checking
        // existence first.
        if (isExistedByUUID(task.getUuid(), task.getRepeatNo())) {
            updateAndSaveLog(task);
        } else {
            // Both timestamps are set to the current time here, replacing any created value the
            // caller put on the Task.
            task.setCreated(Calendar.getInstance());
            task.setUpdated(Calendar.getInstance());
            create(task, false);
            // The create op log is written after the row exists. Repeat instances for today and
            // tomorrow are then built from this task; for a non-repeating task that call does
            // nothing.
            saveCreateLog(task.getUuid(), task.getRepeatNo());
            createTodayAndTomorrowRepeaterInstance(task);
            if (task.isRepeat()) {
                BroadcastUtils.sendSyncManyBroadcastBySystem();
            }
        }
    }

    @Override
    public void updateAndSaveLog(Task task) {
        if (!isExistedByUUID(task.getUuid(), task.getRepeatNo())) {
            createAndSaveLog(task);
        } else {
            // The stored copy is read before the write so the broadcast check can see whether the
            // task was repeating before this edit; turning repeat off therefore still sends the
            // broadcast.
            Task orgTask = findByUUIDAndRepeatNo(task.getUuid(), task.getRepeatNo());

            task.setUpdated(Calendar.getInstance());
            // With isFromSync false, afterUpdate writes an update log and, when repeatNo is empty,
            // rebuilds the task's future repeat instances.
            update(task, false);

            if (orgTask.isRepeat() || task.isRepeat()) {
                BroadcastUtils.sendSyncManyBroadcastBySystem();
            }
        }
    }

    public void updatePos(Task task) {
        // Writes only pos and updated, so other unsaved changes on the Task object are not stored
        // by this call.
        ContentValues values = new ContentValues();
        values.put("updated", Calendar.getInstance().getTimeInMillis());
        values.put("pos", task.getPos());
        db.update(tableName, values,
                mTaskDaoHelper.uuidAndRepeatNoClause(task.getUuid(), task.getRepeatNo()).toString(),
                null);
        // needComputeReminder is false: a reorder still logs an update and rebuilds the repeat
        // instances of a main task, but skips the reminder recompute and widget refresh.
        afterUpdate(task, false, false);
    }

    // --------------------------- state change ---------------------------
    public void complete(Task task) {
        // The same Calendar set on the object is written to the completed column, so the in-memory
        // Task matches the row.
        task.setCompleted(Calendar.getInstance());
        updateTimestamps(task.getUuid(), task.getRepeatNo(), "completed", task.getCompleted());

        sendComputeReminder();
        saveCompleteLog(task.getUuid(), task.getRepeatNo());

        // Completing a repeating task deletes its stored instances from tomorrow onward, while
        // today's instance stays; uncomplete() rebuilds today and tomorrow.
        if (task.isRepeat()) {
            destroyAfterTodayRepeatInstances(task.getUuid());
        }
        DoitApp.refreshWidget();
    }

    public void uncomplete(Task task) {
        // Runs first so that project, context or goal links to items removed in the meantime are
        // cleared, and spent time is reset, before the task becomes active again; this may write
        // the whole row through updateAndSaveLog.
        clearSomethingBeforeUndo(task);

        task.setCompleted(null);
        updateTimestamps(task.getUuid(), task.getRepeatNo(), "completed", null);

        sendComputeReminder();
        saveUncompleteLog(task.getUuid(), task.getRepeatNo());
        // Rebuilds the repeat instances that complete() removed; does nothing for a non-repeating
        // task.
        createTodayAndTomorrowRepeaterInstance(task);
        DoitApp.refreshWidget();
    }

    public void trash(Task task) {
        task.setTrashed(Calendar.getInstance());
        updateTimestamps(task.getUuid(), task.getRepeatNo(), "trashed", task.getTrashed());

        sendComputeReminder();
        saveTrashLog(task.getUuid(), task.getRepeatNo());

        // As in complete(), trashing a repeating task removes its stored instances from tomorrow
        // onward.
        if (task.isRepeat()) {
            destroyAfterTodayRepeatInstances(task.getUuid());
        }
        DoitApp.refreshWidget();
    }

    public void untrash(Task task) {
        // As in uncomplete(), stale references are cleared before the restore, and the instances
        // that trash() removed are rebuilt afterwards.
        clearSomethingBeforeUndo(task);

        task.setTrashed(null);
        updateTimestamps(task.getUuid(), task.getRepeatNo(), "trashed", null);

        sendComputeReminder();
        saveUntrashLog(task.getUuid(), task.getRepeatNo());
        createTodayAndTomorrowRepeaterInstance(task);
        DoitApp.refreshWidget();
    }

    public void archive(Task task) {
        // Archiving writes only the timestamp and the archive log. Unlike complete() and trash(),
        // it sends no reminder recompute, leaves repeat instances alone and does not refresh the
        // widget.
        task.setArchived(Calendar.getInstance());
        updateTimestamps(task.getUuid(), task.getRepeatNo(), "archived", task.getArchived());
        saveArchiveLog(task.getUuid(), task.getRepeatNo());
    }

    public void hide(Task task) {
        task.setHidden(Calendar.getInstance());
        // Hiding writes the full row through update(), so afterUpdate also logs an update and
        // recomputes reminders. The hide log written next is what isHiddenLocally looks for later.
        task.setUpdated(Calendar.getInstance());
        update(task, false);
        saveHideLog(task.getUuid(), task.getRepeatNo());
        DoitApp.refreshWidget();
    }

    public void delete(Task task) {
        // Marks the row as deleted rather than removing it. No reminder recompute or widget
        // refresh follows.
        task.setDeleted(Calendar.getInstance());
        updateTimestamps(task.getUuid(), task.getRepeatNo(), "deleted", task.getDeleted());
        saveDeleteLog(task.getUuid(), task.getRepeatNo());
    }

    // --------------------------- List of box ---------------------------

    public ArrayList<Task> findInbox() {
        // The inbox uses the plain clause, so unlike the other boxes it does not drop tasks of
        // inactive projects.
        return findList(mTaskDaoHelper.inbox().toString());
    }

    public int countInboxTotal() {
        return count(mTaskDaoHelper.inbox().toString());
    }

    public ArrayList<Task> findDoitNow() {
        // Today's clause is narrowed to rows whose now flag is set (now >= 1). The count below
        // uses the same clause, so the list and its badge agree.
        return findListAndRemoveInactiveProjectDatas(mTaskDaoHelper.today().and("now").gte(1));
    }

    public int countDoitNow() {
        return countAndRemoveInactiveProject(mTaskDaoHelper.today().and("now").gte(1));
    }

    public ArrayList<Task> findToday() {
        return findListAndRemoveInactiveProjectDatas(mTaskDaoHelper.today());
    }

    public int countTodayTotal() {
        return countAndRemoveInactiveProject(mTaskDaoHelper.today());
    }

    public int countTodayOverdue() {
        return countAndRemoveInactiveProject(mTaskDaoHelper.todayOverdue());
    }

    public ArrayList<Task> findNext() {
        return findListAndRemoveInactiveProjectDatas(mTaskDaoHelper.next());
    }

    public int countNextTotal() {
        return countAndRemoveInactiveProject(mTaskDaoHelper.next());
    }

    public ArrayList<Task> findTomorrow() {
        return findListAndRemoveInactiveProjectDatas(mTaskDaoHelper.tomorrow());
    }

    public int countTomorrowTotal() {
        return countAndRemoveInactiveProject(mTaskDaoHelper.tomorrow());
    }

    public ArrayList<Task> findScheculed() {
        ArrayList<Task> datas = new ArrayList<>();
        // When the tomorrow box is hidden, tomorrow's tasks come first in scheduled, followed by
        // the scheduled query results; the two lists are joined but not re-sorted.
        if (!BoxUtils.isTomorrowShow()) {
            datas.addAll(findTomorrow());
        }
        datas.addAll(findListAndRemoveInactiveProjectDatas(mTaskDaoHelper.scheduled()));
        return datas;
    }

    public int countScheculedTotal() {
        int count = 0;
        // Mirrors findScheculed, so the badge count matches the list it opens.
        if (!BoxUtils.isTomorrowShow()) {
            count += countTomorrowTotal();
        }
        count += countAndRemoveInactiveProject(mTaskDaoHelper.scheduled());
        return count;
    }

    public ArrayList<Task> findSomeday() {
        return findListAndRemoveInactiveProjectDatas(mTaskDaoHelper.someday());
    }

    public int countSomedayTotal() {
        return countAndRemoveInactiveProject(mTaskDaoHelper.someday());
    }

    public ArrayList<Task> findWaiting() {
        return findListAndRemoveInactiveProjectDatas(mTaskDaoHelper.waiting());
    }

    public int countWaitingTotal() {
        return countAndRemoveInactiveProject(mTaskDaoHelper.waiting());
    }

    public int countWaitingOverdue() {
        return countAndRemoveInactiveProject(mTaskDaoHelper.waitingOverdue());
    }

    public ArrayList<Task> findNotCompletedBySentAt(Calendar date) {
        // The start and end of the day that holds date bound the sent_at range, with both ends
        // included.
        Calendar start = DateUtils.copyDate(date);
        DateUtils.startOfDate(start);
        Calendar end = DateUtils.copyDate(date);
        DateUtils.endOfDate(end);

        SQLBuilder builder = mTaskDaoHelper.waiting();
        // Returns only waiting tasks that have an assignment and a sent_at within that day; tasks
        // of inactive projects are not removed here.
        builder.and("assignment").isNotNull();
        builder.and("sent_at").gte(start.getTimeInMillis()).and("sent_at")
                .lte(end.getTimeInMillis());

        return findList(builder.toString());
    }

    public ArrayList<Task> findCompleted() {
        return findList(mTaskDaoHelper.completed().toString());
    }

    public ArrayList<Task> findArchivedAndCompletedByCompletedTime(Calendar date) {
        Calendar start = DateUtils.copyDate(date);
        DateUtils.startOfDate(start);
        Calendar end = DateUtils.copyDate(date);
        DateUtils.endOfDate(end);

        // Built directly instead of from TaskDaoHelper. The eq(0) tests treat 0 as an unset
        // timestamp, so this keeps rows that are not deleted, hidden or trashed and were completed
        // within the day, whether archived or not.
        SQLBuilder builder = new SQLBuilder();
        builder.append("deleted").eq(0);
        builder.and("hidden").eq(0);
        builder.and("trashed").eq(0);
        builder.and("completed").gte(start.getTimeInMillis());
        builder.and("completed").lte(end.getTimeInMillis());

        return findList(builder.toString());
    }

    public ArrayList<Task> findTrash() {
        return findList(mTaskDaoHelper.trash().toString());
    }

    public ArrayList<Task> findAllByProject(String projectUuid) {
        // Matches every row with this project in any completed, trashed or deleted state, unlike
        // findByProject.
        SQLBuilder builder = new SQLBuilder();
        builder.append("project").eq(projectUuid);
        return findList(builder.toString());
    }

    public ArrayList<Task> findByProject(String projectUuid) {
        return findList(mTaskDaoHelper.byProject(projectUuid).toString());
    }

    public int countByProject(String projectUuid) {
        return count(mTaskDaoHelper.byProject(projectUuid).toString());
    }

    public ArrayList<Task> findCompletedByProject(String projectUuid) {
        return findList(mTaskDaoHelper.completedByProject(projectUuid).toString());
    }

    public ArrayList<Task> findTrashedByProject(String projectUuid) {
        return findList(mTaskDaoHelper.trashedByProject(projectUuid).toString());
    }

    public void completeByProject(String projectUuid) {
        // Each task goes through complete(), so each one gets its own log, reminder recompute and
        // widget refresh.
        ArrayList<Task> tasks = findByProject(projectUuid);
        for (Task tk : tasks) {
            complete(tk);
        }
    }

    public void trashByProject(String projectUuid) {
        // Completed tasks are first detached from the project and saved, which keeps them without
        // a project; the tasks findByProject still returns are then trashed one by one.
        ArrayList<Task> tasks = findCompletedByProject(projectUuid);
        for (Task tk : tasks) {
            tk.setProject(null);
            updateAndSaveLog(tk);
        }

        tasks = findByProject(projectUuid);
        for (Task tk : tasks) {
            trash(tk);
        }
    }

    public int countLiveInProject(String projectUuid) {
        return count(mTaskDaoHelper.notDeadByProject(projectUuid).toString());
    }

    public int countNotCompletedByProject(String projectUuid) {
        return count(mTaskDaoHelper.notCompleteByProject(projectUuid).toString());
    }

    public int countCompletedByProject(String projectUuid) {
        return count(mTaskDaoHelper.completedByProject(projectUuid).toString());
    }

    public int countTrashedByProject(String projectUuid) {
        return count(mTaskDaoHelper.trashedByProject(projectUuid).toString());
    }

    public ArrayList<Task> findByTaskContext(String contextUuid) {
        return findListAndRemoveInactiveProjectDatas(mTaskDaoHelper.byTaskContext(contextUuid));
    }

    public int countByTaskContext(String contextUuid) {
        return countAndRemoveInactiveProject(mTaskDaoHelper.byTaskContext(contextUuid));
    }

    public ArrayList<Task> findAllByTaskContext(String taskContextUuid) {
        SQLBuilder builder = new SQLBuilder();
        builder.append("context").eq(taskContextUuid);
        return findList(builder.toString());
    }

    public int countLiveInTaskContext(String contextUuid) {
        return count(mTaskDaoHelper.byTaskContext(contextUuid).toString());
    }

    public void clearTaskContext(String taskContextUuid) {
        // Clears the context on tasks matched by the not-archived, not-deleted clause, and saves
        // each one with an update log.
        ArrayList<Task> datas = findList(mTaskDaoHelper
                .notArchiveNotDeleteByContext(taskContextUuid).toString());
        for (Task data : datas) {
            data.setContext(null);
            updateAndSaveLog(data);
        }
    }

    public void clearTaskProject(String projectUuid) {
        // Used by destroyProjectBeConvertedFromTask: every task returned by allByProject loses its
        // project and is saved with a log.
        ArrayList<Task> datas = findList(mTaskDaoHelper.allByProject(projectUuid).toString());
        for (Task data : datas) {
            data.setProject(null);
            updateAndSaveLog(data);
        }
    }

    public ArrayList<Task> findByGoal(String goalUuid) {
        return findList(mTaskDaoHelper.byGoal(goalUuid).toString());
    }

    public int countByGoal(String goalUuid) {
        return count(mTaskDaoHelper.byGoal(goalUuid).toString());
    }

    public ArrayList<Task> findAllByGoal(String goalUuid) {
        SQLBuilder builder = new SQLBuilder();
        builder.append("goal").eq(goalUuid);
        return findList(builder.toString());
    }

    public ArrayList<Task> findCompletedByGoal(String goalUuid) {
        return findList(mTaskDaoHelper.completedByGoal(goalUuid).toString());
    }

    public int countCompletedByGoal(String goalUuid) {
        return count(mTaskDaoHelper.completedByGoal(goalUuid).toString());
    }

    public ArrayList<Task> findTrashedByGoal(String goalUuid) {
        return findList(mTaskDaoHelper.trashedByGoal(goalUuid).toString());
    }

    public int countTrashedByGoal(String goalUuid) {
        return count(mTaskDaoHelper.trashedByGoal(goalUuid).toString());
    }

    public int countLiveInGoal(String goalUuid) {
        return count(mTaskDaoHelper.notDeadByGoal(goalUuid).toString());
    }

    public void completeByGoal(String goalUuid) {
        ArrayList<Task> tasks = findByGoal(goalUuid);
        for (Task tk : tasks) {
            complete(tk);
        }
    }

    public void trashByGoal(String goalUuid) {
        ArrayList<Task> tasks = findCompletedByGoal(goalUuid);
        for (Task tk : tasks) {
            tk.setGoal(null);
            updateAndSaveLog(tk);
        }

        tasks = findByGoal(goalUuid);
        for (Task tk : tasks) {
            trash(tk);
        }
    }

    public ArrayList<Task> findByFilter(Filter filter) {
        // Three steps, each working on the previous step's list: the SQL clause from the filter
        // with inactive-project removal, then assignee filtering, then tag filtering.
        ArrayList<Task> tasks = findListAndRemoveInactiveProjectDatas(mTaskDaoHelper
                .getFilterClause(filter));
        tasks = filterByAssign(filter, tasks);
        tasks = filterByTag(filter, tasks);

        return tasks;
    }

    public ArrayList<Task> findAllNotDead() {
        return findList(mTaskDaoHelper.notDead().toString());
    }

    public Task findByUUIDAndRepeatNo(String uuid, String repeatNo) {
        return findOne(mTaskDaoHelper.uuidAndRepeatNoClause(uuid, repeatNo).toString());
    }

    public Task findFullByUUIDAndRepeatNo(String uuid, String repeatNo) {
        // Same lookup as findByUUIDAndRepeatNo; a missing row gives null.
        Task data = findOne(mTaskDaoHelper.uuidAndRepeatNoClause(uuid, repeatNo).toString());
        if (data != null) {
            // The return values are discarded; the getters are called only for whatever they do to
            // the Task before it is returned.
            data.getRepeater();
            data.getReminders();
            data.getAssignment();
            data.getTags();
            data.getMedias();
        }

        return data;
    }

    public Task findByFromSubTask(String subTaskUuid) {
        return findOne(mTaskDaoHelper.fromSubTask(subTaskUuid).toString());
    }

    public ArrayList<Task> findBySearch(String keyString) {
        // The key is lowercased with the default locale and wrapped in % on both sides, so "Buy"
        // becomes "%buy%"; it is bound once for title and once for notes.
        String key = keyString.toLowerCase(Locale.getDefault());
        return findList(mTaskDaoHelper.getSearchByKeyClause(new String[] {
                "title", "notes"
        }), new String[] {
                "%" + key + "%", "%" + key + "%"
        });
    }

    // --------------------------- find by others ---------------------------
    /**
     * collects the popup reminders that are due between now and the end of today
     */
    public ArrayList<ReminderMessage> findAllValidReminder() {
        // The current time is read once, so every reminder is compared against the same instant.
        long currentMills = System.currentTimeMillis();
        ArrayList<Task> tasks = findList(mTaskDaoHelper.getAllHaveReminderTasks());
        ArrayList<ReminderMessage> messages = new ArrayList<>();

        long todayEndMills = DateUtils.endOfTodayMills();
        Calendar endCal = Calendar.getInstance();
        // Two days ahead of now. Each repeater is expanded into its instance for that date, and
        // the same date is passed on as repeatToDay in its messages.
        endCal.add(Calendar.DATE, 2);
        for (Task t : tasks) {
            if (t.isRepeat()) {
                t = TaskUtils.buildRepeaterInstance(t, endCal);
                // No instance for that date means this repeater produces no reminders.
                if (t == null) {
                    continue;
                }
                addVaildReminder(currentMills, messages, todayEndMills, t, endCal);
            } else {
                addVaildReminder(currentMills, messages, todayEndMills, t, null);
            }
        }

        return messages;
    }

    public ArrayList<Task> findAllLiveRepeaters() {
        return findList(mTaskDaoHelper.repeater().toString());
    }

    public ArrayList<Task> findAllActiveRepeaters() {
        return findListAndRemoveInactiveProjectDatas(mTaskDaoHelper.repeater());
    }

    public void updateRepeatInstances() {
        // For every live repeater, stored instances from tomorrow onward are deleted, and today's
        // and tomorrow's are created or updated.
        ArrayList<Task> repeaters = findAllLiveRepeaters();
        for (Task t : repeaters) {
            recreateTheRepeatInstances(t);
        }
    }

    // calendar view

    public int countOfLiveByStartAt(Calendar startAt) {
        // Counts the stored rows with this start date plus one for each active repeater that
        // TaskUtils reports as valid on that date.
        int count = countAndRemoveInactiveProject(mTaskDaoHelper.byStartAt(startAt));
        ArrayList<Task> repeaterTasks = findAllActiveRepeaters();
        for (Task t : repeaterTasks) {
            if (TaskUtils.isValidRepeaterTask(t, startAt)) {
                count++;
            }
        }
        return count;
    }

    public ArrayList<Task> findByStartAt(Calendar startAt) {
        ArrayList<Task> datas = findListAndRemoveInactiveProjectDatas(mTaskDaoHelper
                .byStartAt(startAt));
        ArrayList<Task> repeaterTasks = findAllActiveRepeaters();
        for (Task t : repeaterTasks) {
            // Repeater instances for the date are built in memory and added after the stored rows;
            // they are not saved here.
            Task repeatTask = TaskUtils.buildRepeaterInstance(t, startAt);
            if (repeatTask != null) {
                datas.add(repeatTask);
            }
        }
        return datas;
    }

    public ArrayList<Task> findNotCompletedByStartAt(Calendar startAt) {
        return findListAndRemoveInactiveProjectDatas(mTaskDaoHelper
                .notCompletedByStartAt(startAt));
    }

    public ArrayList<Task> findByReceivedTasks(Contact contact) {
        return findListAndRemoveInactiveProjectDatas(mTaskDaoHelper.bySender(contact));
    }

    public ArrayList<Task> findBySentTasks(Contact contact) {
        // Starts from the waiting box, skips tasks with no assignment items, and keeps a task when
        // an item's email equals the contact's email; contact.getEmail() must not be null.
        ArrayList<Task> tasks = findWaiting();
        ArrayList<Task> result = new ArrayList<>();
        for (Task t : tasks) {
            if (t.getAssignment() == null || CollectionUtils.isEmpty(t.getAssignment().getItems())) {
                continue;
            }
            for (AssignmentItem item : t.getAssignment().getItems()) {
                if (contact.getEmail().equals(item.getEmail())) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    // --------------------------- after action ---------------------------
    @Override
    protected void afterCreate(Task task, boolean isFromSync) {
        // The reminder recompute and widget refresh run only for local creates.
        super.afterCreate(task, isFromSync);
        if (!isFromSync) {
            sendComputeReminder();
            DoitApp.refreshWidget();
        }
    }

    @Override
    protected void afterUpdate(Task task, boolean isFromSync) {
        afterUpdate(task, isFromSync, true);
    }

    private void afterUpdate(Task task, boolean isFromSync, boolean needComputeReminder) {
        // This branch runs for any task with an empty repeatNo, repeating or not. For a
        // non-repeating task a local edit only performs the delete, because
        // createTodayAndTomorrowRepeaterInstance checks isRepeat.
        if (StringUtils.isEmpty(task.getRepeatNo())) {
            if (isFromSync) {
                // 如果是同步过来的主任务被更新，则需要删除明天及之后的重复任务实例。
                destroyAfterTodayRepeatInstances(task.getUuid());
            } else {
                // 如果是客户端修改了主任务，则删除明天及之后的重复任务实例，并重建今天和明天的实例
                recreateTheRepeatInstances(task);
            }
        }

        if (!isFromSync) {
            // Synced updates write no op log.
            saveUpdateLog(task.getUuid(), task.getRepeatNo());
        }

        // Runs before the superclass hook. When a synced update arrives for a task that was hidden
        // on this device, the project and tasks derived from it are destroyed.
        if (isRevertTheHidden(task, isFromSync)) {
            // 删除由此任务转换出的项目或子任务
            revertTheHidden(task);
        }
        super.afterUpdate(task, isFromSync);
        // The needComputeReminder flag lets updatePos skip this step.
        if (!isFromSync && needComputeReminder) {
            sendComputeReminder();
            DoitApp.refreshWidget();
        }
    }

    // 只有同步过来的、且在本地被hidden过的任务才需要还原
    private boolean isRevertTheHidden(Task task, boolean isFromSync) {
        boolean needRevert = false;
        if (isFromSync) {
            // check if need revert.
            needRevert = isHiddenLocally(task);
        }
        return needRevert;
    }

    // 选择的是本地更新了任务的hidden属性，才算是被hidden了，而不是远程同步过来的。
    private boolean isHiddenLocally(Task task) {
        // Any hide op log for this uuid and repeatNo counts. The logs are only read here, not
        // removed.
        ArrayList<OpLog> opLogs = DoitApp.persist().opLogDao.findLogsByOpTypeAndItemId(
                OpLog.OpType.hide, task.getUuid(), task.getRepeatNo());
        if (CollectionUtils.isNotEmpty(opLogs)) {
            return true;
        }

        return false;
    }

    /**
     * 删除由此任务转换成的项目，以及由其子任务转换成的任务。
     */
    private void revertTheHidden(Task task) {
        destroyProjectBeConvertedFromTask(task);
        destroyTasksBeConvertedFromSubTask(task);
    }

    private void destroyProjectBeConvertedFromTask(Task task) {
        // The project is looked up by the task's getUniqUuid, not by its plain uuid.
        Project prj = DoitApp.persist().projectDao.findByFromTask(task.getUniqUuid());
        if (prj != null) {
            // 彻底删除此项目及其日志
            DoitApp.persist().projectDao.destroy(prj);
            // The project's op logs are deleted too, so nothing about it remains in the log.
            DoitApp.persist().opLogDao.deleteByItemId(prj.getUuid());

            // 清空任务中project字段
            clearTaskProject(prj.getUuid());
        }
    }

    private void destroyTasksBeConvertedFromSubTask(Task task) {
        // For each sub-task of this uuid and repeatNo, the task made from it, if any, is deleted
        // outright along with its op logs; no trash or delete timestamp is written.
        ArrayList<SubTask> subTasks = DoitApp.persist().subTaskDao.findByTask(task.getUuid(),
                task.getRepeatNo());
        for (SubTask st : subTasks) {
            Task t = findByFromSubTask(st.getUuid());
            if (t != null) {
                // 彻底删除任务及相关日志
                destroy(t.getUuid(), t.getRepeatNo());
                DoitApp.persist().opLogDao.deleteByItemId(t.getUuid(), t.getRepeatNo());
            }
        }
    }

    @Override
    protected void update(Task task, boolean isFromSync) {
        // Each update targets exactly one row by uuid and repeatNo instead of the superclass key.
        super.update(task,
                mTaskDaoHelper.uuidAndRepeatNoClause(task.getUuid(), task.getRepeatNo()).toString(),
                isFromSync);
    }

    @Override
    protected Task cursorToObject(Cursor cursor) {
        // Columns are read by position, so these indices must follow the order of colunms();
        // adding a column means changing both. Timestamp columns are turned back into Calendars
        // with DateUtils.convertToDate.
        Task task = new Task();
        task.setUuid(cursor.getString(0));
        task.setRepeatNo(cursor.getString(1));
        task.setCreated(DateUtils.convertToDate(cursor.getLong(2)));
        task.setUpdated(DateUtils.convertToDate(cursor.getLong(3)));
        task.setDeleted(DateUtils.convertToDate(cursor.getLong(4)));
        task.setHidden(DateUtils.convertToDate(cursor.getLong(5)));
        task.setArchived(DateUtils.convertToDate(cursor.getLong(6)));
        task.setTrashed(DateUtils.convertToDate(cursor.getLong(7)));
        task.setCompleted(DateUtils.convertToDate(cursor.getLong(8)));
        task.setUsn(cursor.getLong(9));
        task.setName(cursor.getString(10));
        task.setNotes(cursor.getString(11));
        task.setAttribute(Attribute.getValue(cursor.getString(12)));
        task.setAllDay(intToBoolean(cursor.getInt(13)));
        task.setStartAt(DateUtils.convertToDate(cursor.getLong(14)));
        task.setEndAt(DateUtils.convertToDate(cursor.getLong(15)));
        task.setContext(cursor.getString(16));
        task.setGoal(cursor.getString(17));
        task.setProject(cursor.getString(18));
        task.setPriority(cursor.getInt(19));
        task.setNow(intToBoolean(cursor.getInt(20)));
        task.setPos(cursor.getLong(21));

        task.setSender(cursor.getString(22));
        task.setSenderEmail(cursor.getString(23));
        task.setFromSubTask(cursor.getString(24));
        task.setSentAt(DateUtils.convertToDate(cursor.getLong(25)));

        task.setJsonRepeater(cursor.getString(26));
        task.setJsonAssignment(cursor.getString(27));
        task.setJsonReminders(cursor.getString(28));
        task.setJsonTags(cursor.getString(29));
        task.setJsonLocalAttachments(cursor.getString(30));

        task.setSendOrigin(cursor.getString(31));
        task.setEstimatedTime(cursor.getInt(32));
        task.setSpentTime(cursor.getInt(33));

        task.setJsonMedias(cursor.getString(34));
        return task;
    }

    @Override
    protected ContentValues objectToContentValues(Task task, boolean isFromSync) {
        ContentValues values = new ContentValues();

        values.put("uuid", task.getUuid());
        values.put("repeat_no", task.getRepeatNo());
        values.put("created", DateUtils.convertToLong(task.getCreated()));
        values.put("updated", DateUtils.convertToLong(task.getUpdated()));
        values.put("deleted", DateUtils.convertToLong(task.getDeleted()));
        values.put("hidden", DateUtils.convertToLong(task.getHidden()));
        values.put("archived", DateUtils.convertToLong(task.getArchived()));
        values.put("trashed", DateUtils.convertToLong(task.getTrashed()));
        values.put("completed", DateUtils.convertToLong(task.getCompleted()));
        // usn is written only on sync writes; local creates and updates leave the column out, so a
        // local edit does not change it.
        if (isFromSync) {
            values.put("usn", task.getUsn());
        }
        values.put("title", task.getName());
        values.put("notes", task.getNotes());
        values.put("attribute", Attribute.toString(task.getAttribute()));
        values.put("all_day", task.isAllDay());
        values.put("start_at", DateUtils.convertToLong(task.getStartAt()));
        values.put("end_at", DateUtils.convertToLong(task.getEndAt()));
        values.put("context", task.getContext());
        values.put("goal", task.getGoal());
        // The project column takes getBaseProject() rather than getProject(); the inactive-project
        // filters below also compare getBaseProject().
        values.put("project", task.getBaseProject());
        values.put("priority", task.getPriority());
        values.put("now", task.isNow());
        values.put("pos", task.getPos());
        values.put("sender", task.getSender());
        values.put("sender_email", task.getSenderEmail());
        values.put("from_subtask", task.getFromSubTask());
        values.put("hidden", DateUtils.convertToLong(task.getHidden()));
        values.put("sent_at", DateUtils.convertToLong(task.getSentAt()));

        values.put("repeater", task.getJsonRepeater());
        values.put("assignment", task.getJsonAssignment());
        values.put("reminders", task.getJsonReminders());
        values.put("tags", task.getJsonTags());
        values.put("local_attachments", task.getJsonLocalAttachments());
        values.put("send_origin", task.getSendOrigin());
        values.put("estimated_time", task.getEstimatedTime());
        values.put("spent_time", task.getSpentTime());
        values.put("medias", task.getJsonMedias());

        return values;
    }

    @Override
    protected String[] colunms() {
        // This order is the index order that cursorToObject reads.
        return new String[] {
                "uuid", "repeat_no", "created", "updated", "deleted", "hidden", "archived",
                "trashed", "completed", "usn", "title", "notes", "attribute", "all_day", "start_at",
                "end_at", "context", "goal", "project", "priority", "now", "pos", "sender",
                "sender_email", "from_subtask", "sent_at", "repeater", "assignment", "reminders",
                "tags", "local_attachments", "send_origin", "estimated_time", "spent_time", "medias"
        };
    }

    @Override
    protected String order() {
        // Rows sort by pos ascending, with ties broken by created ascending.
        return asc("pos") + ", " + asc("created");
    }

    // --------------------------- save log ---------------------------
    @Override
    @Deprecated
    protected void saveCreateLog(String uuid) {
    }

    /**
     * The superclass's single-argument log hooks do nothing here; the private overloads below,
     * which take repeatNo, do the logging.
     */
    @Override
    @Deprecated
    protected void saveUpdateLog(String uuid) {
    }

    private void saveCreateLog(String uuid, String repeatNo) {
        // Every op log is keyed by uuid and repeatNo, so each repeat instance has its own history.
        DoitApp.persist().opLogDao.saveTask(uuid, repeatNo, OpLog.OpType.create);
    }

    private void saveUpdateLog(String uuid, String repeatNo) {
        DoitApp.persist().opLogDao.saveTask(uuid, repeatNo, OpLog.OpType.update);
    }

    private void saveCompleteLog(String uuid, String repeatNo) {
        DoitApp.persist().opLogDao.saveTask(uuid, repeatNo, OpLog.OpType.complete);
    }

    private void saveUncompleteLog(String uuid, String repeatNo) {
        DoitApp.persist().opLogDao.saveTask(uuid, repeatNo, OpLog.OpType.uncomplete);
    }

    private void saveTrashLog(String uuid, String repeatNo) {
        DoitApp.persist().opLogDao.saveTask(uuid, repeatNo, OpLog.OpType.trash);
    }

    private void saveUntrashLog(String uuid, String repeatNo) {
        DoitApp.persist().opLogDao.saveTask(uuid, repeatNo, OpLog.OpType.untrash);
    }

    private void saveArchiveLog(String uuid, String repeatNo) {
        DoitApp.persist().opLogDao.saveTask(uuid, repeatNo, OpLog.OpType.archive);
    }

    private void saveHideLog(String uuid, String repeatNo) {
        DoitApp.persist().opLogDao.saveTask(uuid, repeatNo, OpLog.OpType.hide);
    }

    @Override
    @Deprecated
    protected void saveDeleteLog(String uuid) {
        // Unlike the other single-argument hooks, this one throws, so any inherited call to it
        // fails at once.
        throw new RuntimeException("don't use this method.");
    }

    private void saveDeleteLog(String uuid, String repeatNo) {
        DoitApp.persist().opLogDao.saveTask(uuid, repeatNo, OpLog.OpType.delete);
    }

    // --------------------------- private ---------------------------

    /** 更新时间戳 */
    private void updateTimestamps(String uuid, String repeatNo, String name, Calendar dt) {
        // Writes only updated and the named column. The state-change methods use this and write
        // their own logs, so afterUpdate does not run.
        ContentValues values = new ContentValues();
        values.put("updated", Calendar.getInstance().getTimeInMillis());
        values.put(name, DateUtils.convertToLong(dt));
        db.update(tableName, values,
                mTaskDaoHelper.uuidAndRepeatNoClause(uuid, repeatNo).toString(), null);
    }

    /** 查询方法的辅助方法，可以处理项目不可用后的项目空暇任务 */
    private ArrayList<Task> findListAndRemoveInactiveProjectDatas(SQLBuilder builder) {
        // Runs the caller's clause twice, once for rows without a project and once for rows with
        // one, and keeps a project row only if its base project is not in the inactive list.
        // Example: A (no project, pos 3), B (project p1, pos 1), C (project p2, pos 2), with p2
        // inactive, gives B, A.
        SQLBuilder subBuilder = new SQLBuilder();
        subBuilder.append(builder);
        subBuilder.and("project").isNull();
        ArrayList<Task> tasks = findList(subBuilder.toString());

        subBuilder = new SQLBuilder();
        subBuilder.append(builder);
        subBuilder.and("project").isNotNull();
        ArrayList<Task> projectDatas = findList(subBuilder.toString());
        // With no project rows, the first query's result is returned in its SQL order without
        // re-sorting.
        if (CollectionUtils.isEmpty(projectDatas)) {
            // 数据库中果真没有任务包含项目
            return tasks;
        }

        ArrayList<String> invalidProjectUuids = DoitApp.persist().projectDao
                .findInactiveProjectIds();
        if (CollectionUtils.isEmpty(invalidProjectUuids)) {
            // 没有不可用的项目
            tasks.addAll(projectDatas);
            // Merging two query results breaks the SQL order, so the list is sorted again with
            // ComparatorByPos.
            Collections.sort(tasks, new ComparatorByPos());
            return tasks;
        }

        for (Task t : projectDatas) {
            // A row that passed the isNotNull test can still have an empty base project; such rows
            // are kept.
            if (StringUtils.isEmpty(t.getBaseProject())
                    || !invalidProjectUuids.contains(t.getBaseProject())) {
                tasks.add(t);
            }
        }

        Collections.sort(tasks, new ComparatorByPos());
        return tasks;
    }

    /**
     * 统计方法的辅助方法，可以处理项目不可用后的项目空暇任务.
     */
    private int countAndRemoveInactiveProject(SQLBuilder builder) {
        // Same split as findListAndRemoveInactiveProjectDatas. Rows without a project are counted
        // in SQL, while rows with one are loaded in full so their projects can be checked.
        int count = 0;
        SQLBuilder subBuilder = new SQLBuilder();
        subBuilder.append(builder);
        subBuilder.and("project").isNull();
        count += count(subBuilder.toString());

        subBuilder = new SQLBuilder();
        subBuilder.append(builder);
        subBuilder.and("project").isNotNull();
        ArrayList<Task> projectTasks = findList(subBuilder.toString());
        if (CollectionUtils.isEmpty(projectTasks)) {
            // 数据库中果真没有任务包含项目
            return count;
        }

        ArrayList<String> invalidProjectUuids = DoitApp.persist().projectDao
                .findInactiveProjectIds();
        if (CollectionUtils.isEmpty(invalidProjectUuids)) {
            // 没有不可用的项目
            count += projectTasks.size();
            return count;
        }

        for (Task t : projectTasks) {
            if (StringUtils.isEmpty(t.getBaseProject())
                    || !invalidProjectUuids.contains(t.getBaseProject())) {
                count++;
            }
        }
        return count;
    }

    private ArrayList<Task> filterByTag(Filter filter, ArrayList<Task> tasks) {
        // With no tags selected, the input list is returned unchanged.
        if (CollectionUtils.isNotEmpty(filter.getTags())) {
            ArrayList<Task> datas = new ArrayList<>();
            ArrayList<String> tags = filter.getTags();
            for (Task tk : tasks) {
                if (haveTag(tags, tk)) {
                    datas.add(tk);
                }
            }

            return datas;
        } else {
            return tasks;
        }
    }

    private boolean haveTag(ArrayList<String> filterTags, Task task) {
        // Example: filter tags [null, "t1"] keep a task with no tags and a task tagged t1, but not
        // a task tagged only t2.
        ArrayList<String> tags = task.getTags();
        if (CollectionUtils.isEmpty(tags)) {
            // 数据库中真的没有此任务有标签时，依然可以通过无标签来过滤。
            if (CollectionUtils.isEmpty(filterTags) || filterTags.contains(null)) {
                return true;
            } else {
                return false;
            }
        } else {
            // outer loop for "or" operation
            for (String ft : filterTags) {
                // support select tag, no tag or select both
                if (ft == null) {
                    // "no tag" is selected
                    if (CollectionUtils.isEmpty(tags)) {
                        return true;
                    }
                } else {
                    // inner loop looks for the selected tag among the task's tags
                    for (String tagId : tags) {
                        if (tagId.equals(ft)) {
                            // selected tag found
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    private ArrayList<Task> filterByAssign(Filter filter, ArrayList<Task> tasks) {
        // With no assignee rule, the list is returned as it is.
        if (filter.getAssignTo() != null) {
            ArrayList<String> emailList = filter.getAssignTo().getEmail();
            ArrayList<Task> datas = new ArrayList<>();
            for (Task tk : tasks) {
                if (haveAssignment(emailList, tk)) {
                    datas.add(tk);
                }
            }
            // The action "in" keeps only the matching tasks; any other action removes them from
            // the list that was passed in.
            if ("in".equals(filter.getAssignTo().getAction())) {
                tasks = datas;
            } else {
                tasks.removeAll(datas);
            }
        }

        return tasks;
    }

    /** email包含在assignment中 */
    private boolean haveAssignment(ArrayList<String> emailList, Task task) {
        // A task with no assignment items matches only when the rule's email list is empty, so
        // "in" with no emails selects unassigned tasks.
        if (task.getAssignment() == null
                || CollectionUtils.isEmpty((task.getAssignment().getItems()))) {
            if (CollectionUtils.isEmpty(emailList)) {
                return true;
            } else {
                return false;
            }
        }

        for (AssignmentItem item : task.getAssignment().getItems()) {
            for (String email : emailList) {
                if (email.equals(item.getEmail())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 重建重复任务实例 */
    private void recreateTheRepeatInstances(Task task) {
        // The order matters. Deleting first removes tomorrow's stored instance, so it is created
        // fresh from the current task, while today's instance survives and is updated in place by
        // createAndSaveLog.
        destroyAfterTodayRepeatInstances(task.getUuid());
        createTodayAndTomorrowRepeaterInstance(task);
    }

    private void createTodayAndTomorrowRepeaterInstance(Task task) {
        if (task.isRepeat()) {
            // Instances are built for the start of today and the start of tomorrow; a null result
            // means there is no instance on that day. Each instance goes through createAndSaveLog,
            // which updates it if it already exists.
            Task instanceToday = TaskUtils
                    .buildRepeaterInstance(task, DateUtils.startOfToday());
            if (instanceToday != null) {
                createAndSaveLog(instanceToday);
            }

            Task instanceTmr = TaskUtils.buildRepeaterInstance(task, DateUtils.startOfTomorrow());
            if (instanceTmr != null) {
                createAndSaveLog(instanceTmr);
            }
        }
    }

    /**
     * 删除明天及之后的重复任务实例
     * 
     * @param uuid 重复任务的主任务id
     */
    private void destroyAfterTodayRepeatInstances(String uuid) {
        // repeat_no is compared as text with gte, so the cut-off relies on formatRepeatNo strings
        // sorting in date order. Only rows that also match notDead are removed, and op logs from
        // that repeat number onward are deleted as well.
        String repeatNo = DateUtils.formatRepeatNo(DateUtils.startOfTomorrow());
        SQLBuilder builder = mTaskDaoHelper.notDead();
        builder.and("uuid").eq(uuid);
        builder.and("repeat_no").gte(repeatNo);
        String whereClause = builder.toString();
        db.delete(tableName, whereClause, null);
        DoitApp.persist().opLogDao.deleteRepeatInstancesAfterSomeday(uuid, repeatNo);
    }

    private void destroy(String uuid, String repeatNo) {
        // A hard delete limited to rows matching notDead, with uuid and repeatNo bound as
        // arguments; an empty repeatNo matches a NULL repeat_no column.
        SQLBuilder builder = mTaskDaoHelper.notDead();
        builder.and("uuid").eqWithArgs("?");
        if (StringUtils.isEmpty(repeatNo)) {
            builder.and("repeat_no").isNull();
            db.delete(tableName, builder.toString(), new String[] {
                    uuid
            });
        } else {
            builder.and("repeat_no").eqWithArgs("?");
            db.delete(tableName, builder.toString(), new String[] {
                    uuid, repeatNo
            });
        }
    }

    private void clearSomethingBeforeUndo(Task task) {
        boolean isChanged = false;

        // clear task project
        if (StringUtils.isNotEmpty(task.getProject())) {
            // Each reference is checked against local data only. A missing or dead project or
            // context, or a missing or deleted goal, is dropped.
            Project project = DoitApp.persist().projectDao.findByUUID(task.getProject());
            // only local find, projet is null or removed.
            if (project == null || project.isDead()) {
                task.setProject(null);
                isChanged = true;
            }
        }

        // clear task context
        if (StringUtils.isNotEmpty(task.getContext())) {
            TaskContext context = DoitApp.persist().taskContextDao
                    .findByUUID(task.getContext());
            if (context == null || context.isDead()) {
                task.setContext(null);
                isChanged = true;
            }
        }
        // clear task goal
        if (StringUtils.isNotEmpty(task.getGoal())) {
            Goal goal = DoitApp.persist().goalDao.findByUUID(task.getGoal());
            if (goal == null || goal.isDeleted()) {
                task.setGoal(null);
                isChanged = true;
            }
        }

        // clear spent time
        if (task.getSpentTime() > 0) {
            task.setSpentTime(0);
            isChanged = true;
        }

        // One write covers every change found, and it happens before the caller clears the
        // completed or trashed timestamp.
        if (isChanged) {
            updateAndSaveLog(task);
        }
    }

    private static void addVaildReminder(long currentMills, ArrayList<ReminderMessage> messages,
            long todayEndMills, Task task, Calendar repeatToDay) {
        ArrayList<Reminder> reminders = task.getReminders();
        if (CollectionUtils.isNotEmpty(reminders)) {
            for (Reminder r : reminders) {
                // Only popup reminders that have a time are considered.
                if (!"popup".equals(r.getMode()) || r.getTime() == null) {
                    continue;
                }
                Calendar remindTime = DateUtils.copyDate(r.getTime());

                // 是否需要使用上班基准时间提醒
                if (isNeedUseWorkTimeRemind(task, r)) {
                    // Example: with a working start of 09:00, an all-day task starting at 00:00
                    // and a reminder time of 23:30 the day before, the shift is +9 h and +0 min,
                    // giving 08:30.
                    Calendar sourceTime = DateUtils.parse(DoitApp.user().getWorkingStartTime(),
                            "HH:mm");
                    if (sourceTime != null) {
                        // 提前或滞后提醒时差
                        int timeDiffHour = sourceTime.get(Calendar.HOUR_OF_DAY)
                                - task.getStartAt().get(Calendar.HOUR_OF_DAY);
                        int timeDiffMinute = sourceTime.get(Calendar.MINUTE)
                                - task.getStartAt().get(Calendar.MINUTE);
                        // 精准调整提醒时间
                        remindTime.add(Calendar.HOUR_OF_DAY, timeDiffHour);
                        remindTime.add(Calendar.MINUTE, timeDiffMinute);
                    }
                }
                long remindMills = remindTime.getTimeInMillis();

                // A reminder is kept only if it is strictly after now and no later than the end of
                // today, so one that passed a minute ago or falls due tomorrow is skipped.
                if (remindMills > currentMills && remindMills <= todayEndMills) {
                    // Each message gets a random number from 0 to 9999, so two messages can get
                    // the same number.
                    messages.add(new ReminderMessage(task, repeatToDay, remindMills,
                            new Random().nextInt(10000)));
                }
            }
        }
    }

    private static boolean isNeedUseWorkTimeRemind(Task task, Reminder reminder) {
        // All four must hold: the task is all-day, the reminder is relative, the task has a start
        // date, and the user has a non-empty working start time.
        return task.isAllDay() && reminder.isRelative() && task.getStartAt() != null
                && StringUtils.isNotEmpty(DoitApp.user().getWorkingStartTime());
    }

    private void sendComputeReminder() {
        // All reminder recompute requests in this class go through this method.
        BroadcastUtils.updateAndSendReminder();
    }
}
