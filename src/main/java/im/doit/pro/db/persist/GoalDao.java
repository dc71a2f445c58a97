/*
 * Stores goals in the goals table and turns each state change into a column write followed by a
 * goal op log entry. The public state-change methods first set the field on the passed Goal, then
 * write it by uuid, then log it, and some then refresh the widget. GoalDaoHelper builds the WHERE
 * clauses for the completed, trash and not-dead lists and for search. Name conflicts are resolved
 * by merging: when an incoming goal matches a live goal by name, that goal's record takes the
 * incoming uuid, and its tasks, projects and op log entries move to the incoming uuid as well.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.persist.utils.GoalDaoHelper;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.Goal;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.utils.Constants;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class GoalDao extends DBaseDao<Goal> {

    /**
     * Supplies the WHERE clauses used by findCompleted, findTrash, findAllNotDead and
     * findBySearch.
     */
    private GoalDaoHelper mGoalDaoHelper = new GoalDaoHelper();

	public GoalDao(SQLiteDatabase database) {
		super("goals", database);
	}

	@Override
	public void createAndSaveLog(Goal object) {
		// A new goal goes one GAP past the stored maximum position, so under order() it sorts
		// after the goal holding that maximum.
		long pos = PrefUtils.getMaxPosition() + Constants.GAP;
		// The result is capped at one below Long.MAX_VALUE; a sum equal to Long.MAX_VALUE is
		// stored as Long.MAX_VALUE - 1.
		object.setPos(pos > 9223372036854775806L ? 9223372036854775806L : pos);
		super.createAndSaveLog(object);
	}

	@Override
	public void updateAndSaveLog(Goal object) {
		super.updateAndSaveLog(object);
	}

	/**
	 * Writes only the pos column and runs the after-update step without a widget refresh, so a run
	 * of reorder calls triggers no refresh.
	 */
	public void updatePos(Goal object) {
		super.updatePos(object.getUuid(), object.getPos());
		afterUpdate(object, false, false);
	}

	@Override
	protected void afterUpdate(Goal object, boolean isNew) {
		afterUpdate(object, isNew, true);
	}

	private void afterUpdate(Goal object, boolean isNew, boolean refreshWidget) {
		super.afterUpdate(object, isNew);
		if (!isNew && refreshWidget) {
			DoitApp.refreshWidget();
		}
	}

	/**
	 * The completion time is set on the object first, so the caller's copy matches the written
	 * column; the method then writes it, logs complete and refreshes the widget.
	 */
	public void complete(Goal object) {
		object.setCompleted(Calendar.getInstance());
		super.complete(object.getUuid(), object.getCompleted());
        saveCompleteLog(object.getUuid());
		DoitApp.refreshWidget();
	}

	public void uncomplete(Goal object) {
		object.setCompleted(null);
		super.uncomplete(object.getUuid());
        saveUncompleteLog(object.getUuid());
		DoitApp.refreshWidget();
	}

	public void trash(Goal object) {
		object.setTrashed(Calendar.getInstance());
		super.trash(object.getUuid(), object.getTrashed());
        saveTrashLog(object.getUuid());
		DoitApp.refreshWidget();
	}

	public void untrash(Goal object) {
		object.setTrashed(null);
		super.untrash(object.getUuid());
        saveUntrashLog(object.getUuid());
		DoitApp.refreshWidget();
	}

	/**
	 * Unlike complete, trash and their reversals, archive and delete do not refresh the widget.
	 */
	public void archive(Goal object) {
		object.setArchived(Calendar.getInstance());
		super.archive(object.getUuid(), object.getArchived());
        saveArchiveLog(object.getUuid());
	}

	public void delete(Goal object) {
		object.setDeleted(Calendar.getInstance());
		super.delete(object.getUuid(), object.getDeleted());
		saveDeleteLog(object.getUuid());
	}

	public ArrayList<Goal> findCompleted() {
		return findList(mGoalDaoHelper.completed().toString());
	}

	public ArrayList<Goal> findTrash() {
		return findList(mGoalDaoHelper.trash().toString());
    }

    public ArrayList<Goal> findAllNotDead() {
        return findList(mGoalDaoHelper.notDead().toString());
    }

    public Goal findByName(String name) {
        // A live goal here is one whose deleted, archived and trashed columns are all 0. The name
        // is bound as a ? argument rather than written into the clause.
        SQLBuilder builder = new SQLBuilder();
        builder.append("deleted").eq(0);
        builder.and("archived").eq(0);
        builder.and("trashed").eq(0);
        builder.and("name").eqWithArgs("?");
        return findOne(builder.toString(), new String[]{name});
    }

    /**
     * Returns true only when a different live goal already has this name, in which case the
     * existing record is merged into the incoming goal's uuid. Returns false for null, when there
     * is no match, or when the match is the goal itself.
     */
    public boolean mergeTheSameName(Goal object) {
        if (object == null) return false;
        Goal existed = findByName(object.getName());

        if (existed != null && !existed.isDead() &&
                        !object.getUuid().equals(existed.getUuid())) {
            updateConflictGoal(existed, object);
            return true;
        }

        return false;
    }

    public void updateConflictGoal(Goal old, Goal New) {
        // Both ids are read before setUuid below overwrites the old one, because the task, project
        // and op log lookups that follow need the old id.
        String oldGoalId = old.getUuid();
        String newGoalId = New.getUuid();

        // keep the existing record, but under the incoming goal's id
        old.setUuid(newGoalId);
        // The goal row is rewritten first; then tasks and projects that point at the old id are
        // moved, each one logged as an update; then the op log entries are moved.
        update(old, false);

        ArrayList<Task> tasks = DoitApp.persist().taskDao.findAllByGoal(oldGoalId);
        for (Task task : tasks) {
            task.setGoal(newGoalId);
            DoitApp.persist().taskDao.updateAndSaveLog(task);
        }
        ArrayList<Project> projects = DoitApp.persist().projectDao.findAllByGoal(oldGoalId);
        for (Project project : projects) {
            project.setGoal(newGoalId);
            DoitApp.persist().projectDao.updateAndSaveLog(project);
        }
        // Op log entries for the goal are rewritten from the old id to the new one, so they refer
        // to the uuid that survives the merge.
        DoitApp.persist().opLogDao.updateConflictUUID(OpLog.ItemType.goal, oldGoalId, newGoalId);
    }

	public ArrayList<Goal> findBySearch(String words) {
		// The words are lowercased with the device locale and wrapped in % on both sides, so "Run"
		// becomes "%run%". The same pattern is passed twice, once for name and once for notes.
		String value = words.toLowerCase(Locale.getDefault());
		return findList(mGoalDaoHelper.getSearchByKeyClause(new String[]{"name", "notes"}),
				new String[]{"%" + value + "%", "%" + value + "%"});
	}

    @Override
    protected Goal cursorToObject(Cursor c) {
        // Indices 0 to 11 follow the order of colunms(); the date columns come back through
        // DateUtils.convertToDate.
        Goal goal = new Goal();
        goal.setUuid(c.getString(0));
        goal.setCreated(DateUtils.convertToDate(c.getLong(1)));
        goal.setUpdated(DateUtils.convertToDate(c.getLong(2)));
        goal.setUsn(c.getLong(3));
        goal.setName(c.getString(4));
        goal.setNotes(c.getString(5));
        goal.setDeleted(DateUtils.convertToDate(c.getLong(6)));
        goal.setArchived(DateUtils.convertToDate(c.getLong(7)));
        goal.setTrashed(DateUtils.convertToDate(c.getLong(8)));
        goal.setCompleted(DateUtils.convertToDate(c.getLong(9)));
        goal.setGroupBy(GroupByType.getValue(c.getString(10)));
        goal.setPos(c.getLong(11));
        return goal;
    }

    @Override
    protected ContentValues objectToContentValues(Goal object, boolean usn) {
        ContentValues cv = new ContentValues();
        cv.put("uuid", object.getUuid());
        cv.put("created", DateUtils.convertToLong(object.getCreated()));
        cv.put("updated", DateUtils.convertToLong(object.getUpdated()));
        cv.put("name", object.getName());
        cv.put("notes", object.getNotes());
        cv.put("deleted", DateUtils.convertToLong(object.getDeleted()));
        cv.put("archived", DateUtils.convertToLong(object.getArchived()));
        cv.put("trashed", DateUtils.convertToLong(object.getTrashed()));
        cv.put("completed", DateUtils.convertToLong(object.getCompleted()));
        cv.put("group_by", GroupByType.toString(object.getGroupBy()));
        cv.put("pos", object.getPos());
        // usn is written only when the caller asks for it; otherwise these values carry no usn.
        if (usn) {
            cv.put("usn", object.getUsn());
        }
        return cv;
    }

	@Override
	protected String[] colunms() {
		return new String[] {
				"uuid", "created", "updated",
				"usn", "name", "notes", "deleted",
				"archived", "trashed", "completed",
				"group_by", "pos"
		};
	}

	@Override
	protected String order() {
		return asc("pos") + ", " + asc("created");
	}

	@Override
	protected void saveDeleteLog(String objectId) {
		DoitApp.persist().opLogDao.saveGoalLog(objectId, OpLog.OpType.delete);
	}

	@Override
	protected void saveUpdateLog(String objectId) {
		DoitApp.persist().opLogDao.saveGoalLog(objectId, OpLog.OpType.update);
	}

	@Override
	protected void saveCreateLog(String objectId) {
		DoitApp.persist().opLogDao.saveGoalLog(objectId, OpLog.OpType.create);
	}

	private void saveCompleteLog(String objectId) {
		DoitApp.persist().opLogDao.saveGoalLog(objectId, OpLog.OpType.complete);
	}

	private void saveUncompleteLog(String objectId) {
		DoitApp.persist().opLogDao.saveGoalLog(objectId, OpLog.OpType.uncomplete);
	}

	private void saveTrashLog(String objectId) {
		DoitApp.persist().opLogDao.saveGoalLog(objectId, OpLog.OpType.trash);
	}

	private void saveUntrashLog(String objectId) {
		DoitApp.persist().opLogDao.saveGoalLog(objectId, OpLog.OpType.untrash);
	}

	private void saveArchiveLog(String objectId) {
		DoitApp.persist().opLogDao.saveGoalLog(objectId, OpLog.OpType.archive);
	}

}
