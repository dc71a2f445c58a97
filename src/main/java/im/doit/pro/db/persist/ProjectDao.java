/*
 * Stores Project rows in the projects table and pairs most state changes with an op log entry
 * through OpLogDao, often followed by a widget refresh. The lifecycle methods stamp a timestamp on
 * the object first. They then write it through the matching DBaseDao method and record the log.
 * The undo variants first unlink contexts or goals that no longer exist. Box lists and counts run
 * clauses from ProjectDaoHelper through findList and count. Goal-wide operations cascade to tasks
 * through taskDao. mergeTheSameName folds a project into an existing live one with the same name
 * by moving that row, its tasks and its logs to the incoming uuid.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.persist.utils.ProjectDaoHelper;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.Filter;
import im.doit.pro.model.Goal;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.Constants;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ProjectDao extends DBaseDao<Project> {

    /**
     * Builds the WHERE clauses for the box, goal, context, filter and search queries; one instance
     * is created per DAO.
     */
    private ProjectDaoHelper mProjectDaoHelper;

    public ProjectDao(SQLiteDatabase db) {
        super("projects", db);
        mProjectDaoHelper = new ProjectDaoHelper();
    }

    @Override
    protected Project cursorToObject(Cursor cursor) {
        // Reads by column position, so each index must match the order in colunms(): 0 uuid
        // through 20 medias.
        Project p = new Project();
        p.setUuid(cursor.getString(0));
        p.setCreated(DateUtils.convertToDate(cursor.getLong(1)));
        p.setUpdated(DateUtils.convertToDate(cursor.getLong(2)));
        p.setUsn(cursor.getLong(3));
        p.setName(cursor.getString(4));
        p.setNotes(cursor.getString(5));
        p.setDeleted(DateUtils.convertToDate(cursor.getLong(6)));
        p.setArchived(DateUtils.convertToDate(cursor.getLong(7)));
        p.setTrashed(DateUtils.convertToDate(cursor.getLong(8)));
        p.setCompleted(DateUtils.convertToDate(cursor.getLong(9)));
        p.setStatus(cursor.getString(10));
        p.setStartAt(DateUtils.convertToDate(cursor.getLong(11)));
        p.setEndAt(DateUtils.convertToDate(cursor.getLong(12)));
        p.setContext(cursor.getString(13));
        p.setGoal(cursor.getString(14));
        String groupByStr = cursor.getString(15);
        // group_by round-trips as text, written with GroupByType.toString and parsed back with
        // GroupByType.getValue.
        p.setGroupBy(GroupByType.getValue(groupByStr));
        // active_notice is written as a boolean and read back as an int through intToBoolean.
        p.setActiveNotice(intToBoolean(cursor.getInt(16)));
        p.setPos(cursor.getLong(17));
        p.setFromTask(cursor.getString(18));
        p.setRepeatNo(cursor.getString(19));
        p.setJsonMedias(cursor.getString(20));
        return p;
    }

    @Override
    protected ContentValues objectToContentValues(Project object, boolean includeUsn) {
        ContentValues values = new ContentValues();
        values.put("uuid", object.getUuid());
        values.put("created", DateUtils.convertToLong(object.getCreated()));
        values.put("updated", DateUtils.convertToLong(object.getUpdated()));
        values.put("name", object.getName());
        values.put("notes", object.getNotes());
        values.put("deleted", DateUtils.convertToLong(object.getDeleted()));
        values.put("archived", DateUtils.convertToLong(object.getArchived()));
        values.put("trashed", DateUtils.convertToLong(object.getTrashed()));
        values.put("completed", DateUtils.convertToLong(object.getCompleted()));
        values.put("status", object.getStatus());
        values.put("start_at", DateUtils.convertToLong(object.getStartAt()));
        values.put("end_at", DateUtils.convertToLong(object.getEndAt()));
        values.put("context", object.getContext());
        values.put("goal", object.getGoal());
        values.put("group_by", GroupByType.toString(object.getGroupBy()));
        values.put("active_notice", object.isActiveNotice());
        values.put("pos", object.getPos());
        values.put("from_task", object.getFromTask());
        values.put("repeat_no", object.getRepeatNo());
        values.put("medias", object.getJsonMedias());

        // usn goes into the values only when includeUsn is true. An UPDATE built with false leaves
        // the stored usn as it is.
        if (includeUsn) {
            values.put("usn", object.getUsn());
        }

        return values;
    }

    @Override
    protected String[] colunms() {
        return new String[]{
                "uuid",
                "created",
                "updated",
                "usn",
                "name",
                "notes",
                "deleted",
                "archived",
                "trashed",
                "completed",
                "status",
                "start_at",
                "end_at",
                "context",
                "goal",
                "group_by",
                "active_notice",
                "pos",
                "from_task",
                "repeat_no",
                "medias"
        };
    }

    @Override
    protected String order() {
        // Orders by pos, with created breaking ties between equal positions.
        return asc("pos") + ", " + asc("created");
    }

    @Override
    public void createAndSaveLog(Project object) {
        // Places a new project after the largest stored position by adding GAP, capping the result
        // at Long.MAX_VALUE - 1. With a maximum of 1000 and a GAP of 100, for example, the new
        // project gets pos 1100.
        long pos = PrefUtils.getMaxPosition() + Constants.GAP;
        object.setPos(pos > 9223372036854775806L ? 9223372036854775806L : pos);
        super.createAndSaveLog(object);
    }

    @Override
    protected void afterUpdate(Project object, boolean skipLog) {
        // Ordinary updates refresh the widget; only updatePos opts out through the private
        // overload.
        afterUpdate(object, skipLog, true);
    }

    private void afterUpdate(Project object, boolean skipLog, boolean refreshWidget) {
        super.afterUpdate(object, skipLog);
        // The widget is refreshed only when the update was logged and the caller asked for it.
        if (!skipLog) {
            if (refreshWidget) {
                DoitApp.refreshWidget();
            }
        }
    }

    @Override
    public void updateAndSaveLog(Project object) {
        super.updateAndSaveLog(object);
    }

    public void updatePos(Project project) {
        // Writes just the position through the base method, then runs the logging part of
        // afterUpdate without refreshing the widget.
        super.updatePos(project.getUuid(), project.getPos());
        afterUpdate(project, false, false);
    }

    @Override
    protected void saveDeleteLog(String extraId) {
        // The argument is the project uuid; saveProjectLog stores it as the log's item_id, not as
        // extra_id.
        DoitApp.persist().opLogDao.saveProjectLog(extraId, OpLog.OpType.delete);
    }

    @Override
    protected void saveUpdateLog(String extraId) {
        DoitApp.persist().opLogDao.saveProjectLog(extraId, OpLog.OpType.update);
    }

    @Override
    protected void saveCreateLog(String extraId) {
        DoitApp.persist().opLogDao.saveProjectLog(extraId, OpLog.OpType.create);
    }

    private void saveCompleteLog(String extraId) {
        // Through saveProjectLog, the complete, trash, archive and delete logs also send the sync
        // broadcast.
        DoitApp.persist().opLogDao.saveProjectLog(extraId, OpLog.OpType.complete);
    }

    private void saveUncompleteLog(String extraId) {
        DoitApp.persist().opLogDao.saveProjectLog(extraId, OpLog.OpType.uncomplete);
    }

    private void saveTrashLog(String extraId) {
        DoitApp.persist().opLogDao.saveProjectLog(extraId, OpLog.OpType.trash);
    }

    private void saveUntrashLog(String extraId) {
        DoitApp.persist().opLogDao.saveProjectLog(extraId, OpLog.OpType.untrash);
    }

    private void saveArchiveLog(String extraId) {
        DoitApp.persist().opLogDao.saveProjectLog(extraId, OpLog.OpType.archive);
    }

    //--------------------------------------------------------------------------------
    // Find

    public Project findFullByUUID(String uuid) {
        // getMedias is called on a found project before it is returned and its result is not kept
        // here; a null lookup skips the call.
        Project project = findByUUID(uuid);
        if (project != null) {
            project.getMedias();
        }
        return project;
    }

    //--------------------------------------------------------------------------------
    // Complete

    public void complete(Project object) {
        // The timestamp is set on the object first so the same value goes to the database write,
        // and the object stays in step for the caller.
        object.setCompleted(Calendar.getInstance());
        super.complete(object.getUuid(), object.getCompleted());
        saveCompleteLog(object.getUuid());
        DoitApp.refreshWidget();
    }

    public void uncomplete(Project object) {
        // Cleanup runs before the state change. If it unlinks a context or goal, an update log is
        // written before the uncomplete log.
        clearSomethingBeforeUndo(object);
        object.setCompleted(null);
        super.uncomplete(object.getUuid());
        saveUncompleteLog(object.getUuid());
        DoitApp.refreshWidget();
    }

    //--------------------------------------------------------------------------------
    // Trash

    public void trash(Project object) {
        // Trashing only this row; tasks are not touched here, unlike trashByGoal.
        object.setTrashed(Calendar.getInstance());
        super.trash(object.getUuid(), object.getTrashed());
        saveTrashLog(object.getUuid());
        DoitApp.refreshWidget();
    }

    public void untrash(Project object) {
        clearSomethingBeforeUndo(object);
        object.setTrashed(null);
        super.untrash(object.getUuid());
        saveUntrashLog(object.getUuid());
        DoitApp.refreshWidget();
    }

    /**
     * Archive and delete log the change but, unlike complete and trash, do not refresh the widget.
     */
    public void archive(Project object) {
        object.setArchived(Calendar.getInstance());
        super.archive(object.getUuid(), object.getArchived());
        saveArchiveLog(object.getUuid());
    }

    public void delete(Project object) {
        // Soft delete: only the deleted timestamp is set and the row stays in the table.
        object.setDeleted(Calendar.getInstance());
        super.delete(object.getUuid(), object.getDeleted());
        saveDeleteLog(object.getUuid());
    }

    public void destroy(Project object) {
        // Hard removal of the row, with no op log written.
        SQLBuilder sb = new SQLBuilder();
        sb.append("uuid").eqWithArgs("?");
        db.delete(tableName, sb.toString(), new String[]{object.getUuid()});
    }


    public ArrayList<Project> findAllNotDeleted() {
        SQLBuilder sb = new SQLBuilder();
        // A deleted value of 0 selects rows with no deletion time recorded.
        sb.append("deleted").eq(0);
        return findList(sb.toString());
    }

    public ArrayList<Project> findAllNotDead() {
        return findList(mProjectDaoHelper.notDead().toString());
    }

    public ArrayList<Project> findTomorrow() {
        return findList(mProjectDaoHelper.tomorrow().toString());
    }

    public int countTomorrowTotal() {
        return count(mProjectDaoHelper.tomorrow().toString());
    }

    /**
     * When tomorrow has no box of its own, tomorrow's projects come first in the scheduled list.
     * countScheduledTotal applies the same rule, so the count matches this list.
     */
    public ArrayList<Project> findScheduled() {
        ArrayList<Project> projects = new ArrayList<>();
        if (!BoxUtils.isTomorrowShow()) {
            projects.addAll(findTomorrow());
        }
        projects.addAll(findList(mProjectDaoHelper.scheduled().toString()));
        return projects;
    }

    public int countScheduledTotal() {
        int total = 0;
        if (!BoxUtils.isTomorrowShow()) {
            total += countTomorrowTotal();
        }
        total += count(mProjectDaoHelper.scheduled().toString());
        return total;
    }

    public ArrayList<Project> findSomeday() {
        return findList(mProjectDaoHelper.someday().toString());
    }

    public ArrayList<Project> findCompleted() {
        return findList(mProjectDaoHelper.completed().toString());
    }

    public ArrayList<Project> findTrash() {
        return findList(mProjectDaoHelper.trash().toString());
    }

    /**
     * Collects just the uuids of the projects matched by the inactive clause.
     */
    public ArrayList<String> findInactiveProjectIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Project p : findInactiveProjects()) {
            ids.add(p.getUuid());
        }
        return ids;
    }

    public ArrayList<Project> findInactiveProjects() {
        return findList(mProjectDaoHelper.inactive().toString());
    }

    public ArrayList<Project> findByGoal(String goalId) {
        return findList(mProjectDaoHelper.byGoal(goalId).toString());
    }

    public int countByGoal(String goalId) {
        return count(mProjectDaoHelper.byGoal(goalId).toString());
    }

    /**
     * Unlike findByGoal, only the goal column is filtered, so projects in any state are returned.
     */
    public ArrayList<Project> findAllByGoal(String goalId) {
        SQLBuilder sb = new SQLBuilder();
        sb.append("goal").eq(goalId);
        return findList(sb.toString());
    }

    public ArrayList<Project> findCompletedByGoal(String goalId) {
        return findList(mProjectDaoHelper.completedByGoal(goalId).toString());
    }

    public int countCompletedByGoal(String goalId) {
        return count(mProjectDaoHelper.completedByGoal(goalId).toString());
    }

    public ArrayList<Project> findTrashedByGoal(String goalId) {
        return findList(mProjectDaoHelper.trashedByGoal(goalId).toString());
    }

    public int countTrashedByGoal(String goalId) {
        return count(mProjectDaoHelper.trashedByGoal(goalId).toString());
    }

    public int countLiveInGoal(String goalId) {
        return count(mProjectDaoHelper.notDeadByGoal(goalId).toString());
    }

    public void completeByGoal(String goalId) {
        // Each project's tasks are completed before the project itself, so both kinds of log are
        // written per project.
        ArrayList<Project> projects = findByGoal(goalId);
        for (Project p : projects) {
            DoitApp.persist().taskDao.completeByProject(p.getUuid());
            complete(p);
        }
    }

    public void trashByGoal(String goalId) {
        // Completed projects are detached from the goal and kept, not trashed. Their goal is
        // already null by the time findByGoal runs, so they cannot show up in the second list.
        ArrayList<Project> projects = findCompletedByGoal(goalId);
        for (Project p : projects) {
            p.setGoal(null);
            updateAndSaveLog(p);
        }
        projects = findByGoal(goalId);
        for (Project p : projects) {
            DoitApp.persist().taskDao.trashByProject(p.getUuid());
            trash(p);
        }
    }

    //------------------------------------------------------------------
    // Find by filter

    public ArrayList<Project> findByFilter(Filter filter) {
        // When the helper yields no clause for the filter, an empty list is returned without
        // querying.
        SQLBuilder sb = mProjectDaoHelper.getFilterClause(filter);
        if (sb == null) {
            return new ArrayList<>();
        }
        return findList(sb.toString());
    }

    //-------------------------------------------------------------
    // for search

    public Project findByName(String name) {
        SQLBuilder sb = new SQLBuilder();
        // Only live projects match: deleted, archived and trashed rows are excluded, and the name
        // must match exactly as a bound argument.
        sb.append("deleted").eq(0)
                .and("archived").eq(0)
                .and("trashed").eq(0);
        sb.and("name").eqWithArgs("?");
        return findOne(sb.toString(), new String[]{name});
    }

    public Project findByFromTask(String taskUUID) {
        SQLBuilder sb = new SQLBuilder();
        sb.append("from_task").eqWithArgs("?");
        return findOne(sb.toString(), new String[]{taskUUID});
    }

    public int countLiveInTaskContext(String taskContextId) {
        return count(mProjectDaoHelper.byTaskContext(taskContextId).toString());
    }

    public ArrayList<Project> findAllByContext(String contextId) {
        SQLBuilder sb = new SQLBuilder();
        sb.append("context").eq(contextId);
        return findList(sb.toString());
    }

    public void clearProjectContext(String contextId) {
        SQLBuilder sb = new SQLBuilder();
        sb.append("deleted").eq(0);
        sb.and("archived").eq(0);
        sb.and("context").eq(contextId);

        ArrayList<Project> projects = findList(sb.toString());
        for (Project project : projects) {
            project.setContext(null);
            updateAndSaveLog(project);
        }
    }

    public ArrayList<Project> findBySearch(String key) {
        // The key is lowercased and wrapped in % for a contains-match on name and notes, bound
        // once per column. For example, "Home" becomes "%home%". A null key throws here.
        key = key.toLowerCase(Locale.getDefault());
        String sql = mProjectDaoHelper.getSearchByKeyClause(new String[]{"name", "notes"});
        return findList(sql, new String[]{"%" + key + "%", "%" + key + "%"});
    }

    //---------------------------------------------------------------------------------------------
    // Batch work

    public boolean mergeTheSameName(Project object) {
        // Returns true only when a live project with the same name and a different uuid exists,
        // and after it has been merged.
        if (object == null) {
            return false;
        }

        Project same = findByName(object.getName());
        if (same != null && !same.isDead() && !object.getUuid().equals(same.getUuid())) {
            updateConflictProject(same, object);
            return true;
        } else {
            return false;
        }
    }

    public void updateConflictProject(Project originProject, Project newProject) {
        String oldUUID = originProject.getUuid();
        String newUUID = newProject.getUuid();
        // The existing project takes the incoming uuid and is written twice, plainly and then with
        // an update log. For example, with old "A" and new "B", tasks whose project is "A" get
        // "B", and log rows with item_id "A" become "B".
        originProject.setUuid(newUUID);
        update(originProject, false);
        updateAndSaveLog(originProject);

        // update task
        ArrayList<Task> tasks = DoitApp.persist().taskDao.findAllByProject(oldUUID);
        for (Task task : tasks) {
            task.setProject(newUUID);
            DoitApp.persist().taskDao.updateAndSaveLog(task);
        }

        // update op log
        DoitApp.persist().opLogDao.updateConflictUUID(OpLog.ItemType.project, oldUUID, newUUID);
    }

    // ---------------------------------------------------------------------------------------------
    // Private


    private void clearSomethingBeforeUndo(Project object) {
        // A context is dropped when it is missing or dead, a goal when it is missing or deleted. A
        // single updateAndSaveLog is written only if at least one link was cleared.
        boolean hasModified = false;
        if (StringUtils.isNotEmpty(object.getContext())) {
            TaskContext taskContext = DoitApp.persist().taskContextDao.findByUUID(object.getContext());
            if (taskContext == null || taskContext.isDead()) {
                object.setContext(null);
                hasModified = true;
            }
        }
        if (StringUtils.isNotEmpty(object.getGoal())) {
            Goal goal = DoitApp.persist().goalDao.findByUUID(object.getGoal());
            if (goal == null || goal.isDeleted()) {
                object.setGoal(null);
                hasModified = true;
            }
        }
        if (hasModified) {
            updateAndSaveLog(object);
        }
    }
}
