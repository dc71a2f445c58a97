/*
 * Persists task contexts in the "task_contexts" table via DBaseDao, logs create, update and delete
 * to the operation log, and calls DoitApp.refreshWidget after most changes. New contexts are
 * placed past the largest known position. mergeTheSameName handles a live context with the same
 * name but another uuid. The stored context takes the incoming uuid, then tasks, projects and log
 * entries are moved from the old uuid to the new one, each through its own DAO.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.utils.Constants;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskContextDao extends DBaseDao<TaskContext> {

	public TaskContextDao(SQLiteDatabase aDb) {
		super("task_contexts", aDb);
	}

	@Override
	public void createAndSaveLog(TaskContext object) {
		// The position is PrefUtils.getMaxPosition() plus Constants.GAP, capped at
		// 9223372036854775806, which is Long.MAX_VALUE minus one.
		long pos = PrefUtils.getMaxPosition() + Constants.GAP;
		object.setPos(pos > 9223372036854775806L ? 9223372036854775806L
				: pos);
		super.createAndSaveLog(object);
	}

	@Override
	public void updateAndSaveLog(TaskContext object) {
		super.updateAndSaveLog(object);
	}

	public void updatePos(TaskContext object) {
		// Only the position changes; afterUpdate runs with insertUsn and refreshUi both false, so
		// a reorder does not refresh the widget.
		super.updatePos(object.getUuid(), object.getPos());
		afterUpdate(object, false, false);
	}

	@Override
	protected void afterUpdate(TaskContext object, boolean insertUsn) {
		// Base-class updates arrive here with refreshUi true.
		afterUpdate(object, insertUsn, true);
	}

	private void afterUpdate(TaskContext object, boolean insertUsn,
			boolean refreshUi) {
		super.afterUpdate(object, insertUsn);
		// The widget refreshes only when insertUsn is false and refreshUi is true, so an update
		// that writes usn, or a reorder from updatePos, skips it.
		if (!insertUsn && refreshUi) {
			DoitApp.refreshWidget();
		}
	}

	public void delete(TaskContext object) {
		// The deletion time is stamped on the object and stored, then logged, and the widget
		// refresh comes last.
		object.setDeleted(Calendar.getInstance());
		super.delete(object.getUuid(), object.getDeleted());
		saveDeleteLog(object.getUuid());
		DoitApp.refreshWidget();
	}
	
	public ArrayList<TaskContext> findAllNotDeleted() {
		SQLBuilder cond = new SQLBuilder();
		cond.append("deleted").eq(0);
		return findList(cond.toString());
	}
	
	public TaskContext findByName(String name) {
		SQLBuilder where = new SQLBuilder();
		where.append("deleted").eq(0);
		where.and("name").eqWithArgs("?");
		String[] arguments = new String[]{name};
		return findOne(where.toString(), arguments);
	}
	
	/**
	 * 检查是否有同名不同ID的Context对象，有则更新旧Context对象与其相关的日志记录，老context设为新的context uuid
	 * 
	 * @param object
	 */
	public boolean mergeTheSameName(TaskContext object) {
		if (object == null) {
			return false;
		}
		// 更新名称相同的Context ID
		TaskContext oldTaskContext = findByName(object.getName());
		// Requires a live match with a different uuid; a match on the same uuid is the same
		// context, so nothing is merged.
		if (oldTaskContext != null && !oldTaskContext.isDeleted()
				&& !object.getUuid().equals(oldTaskContext.getUuid())) {
			updateConflictTaskContext(oldTaskContext, object);
			return true;
		}
		return false;
	}
	
	/**
	 * 更新某个同名但UUID不一致的Context，包括其所有关联数据的对应UUID
	 * 
	 * @param oldTaskContext
	 * @param object
	 */
	public void updateConflictTaskContext(TaskContext oldTaskContext,
			TaskContext object) {
		
		// The old uuid is kept before setUuid overwrites it, because the task, project and log
		// lookups below still need it.
		String oldUuid = oldTaskContext.getUuid();
		String newUuid = object.getUuid();
		oldTaskContext.setUuid(newUuid);
		update(oldTaskContext, false); // 更新Context信息
		updateAndSaveLog(oldTaskContext);

		// update tasks
		ArrayList<Task> taskList = DoitApp.persist().taskDao.findAllByTaskContext(oldUuid);
		for (Task task : taskList) {
			task.setContext(newUuid);
			DoitApp.persist().taskDao.updateAndSaveLog(task);
		}

		// Update Projects
		ArrayList<Project> projectList = DoitApp.persist().projectDao.findAllByContext(oldUuid);
		for (Project project : projectList) {
			project.setContext(newUuid);
			DoitApp.persist().projectDao.updateAndSaveLog(project);
		}
		DoitApp.persist().opLogDao.updateConflictUUID(OpLog.ItemType.context, oldUuid, newUuid); // 更新OpLog中的关联数据
	}	

	@Override
	protected TaskContext cursorToObject(Cursor cursor) {
		TaskContext project = new TaskContext();
		project.setUuid(cursor.getString(0));
		project.setCreated(DateUtils.convertToDate(cursor.getLong(1)));
		project.setUpdated(DateUtils.convertToDate(cursor.getLong(2)));
		project.setUsn(cursor.getLong(3));
		project.setName(cursor.getString(4));
		// group_by is stored as a string and mapped back through GroupByType, matching
		// GroupByType.toString on write.
		project.setGroupBy(GroupByType.getValue(cursor.getString(5)));
		project.setPos(cursor.getLong(6));
		project.setDeleted(DateUtils.convertToDate(cursor.getLong(7)));
		return project;
	}

	@Override
	protected ContentValues objectToContentValues(TaskContext object,
			boolean insertUsn) {
		ContentValues values = new ContentValues();
		values.put("uuid", object.getUuid());
		values.put("created",
				DateUtils.convertToLong(object.getCreated()));
		values.put("updated",
				DateUtils.convertToLong(object.getUpdated()));
		values.put("name", object.getName());
		values.put("group_by",
				GroupByType.toString(object.getGroupBy()));
		values.put("pos", object.getPos());
		values.put("deleted",
				DateUtils.convertToLong(object.getDeleted()));
		
		// usn is written only when insertUsn is true.
		if (insertUsn) {
			values.put("usn", object.getUsn());
		}
		return values;
	}

	@Override
	protected String[] colunms() {
		return new String[] { 
				"uuid", 
				"created",
				"updated", 
				"usn",
				"name", 
				"group_by",
				"pos",
				"deleted" 
		};
	}

	@Override
	protected String order() {
		// Ascending position, with ties broken by creation time.
		return asc("pos") + ", " + asc("created");
	}

	@Override
	protected void saveDeleteLog(String uuid) {
		DoitApp.persist().opLogDao.saveTaskContextLog(uuid, OpLog.OpType.delete);
	}

	@Override
	protected void saveUpdateLog(String uuid) {
		DoitApp.persist().opLogDao.saveTaskContextLog(uuid, OpLog.OpType.update);
	}
	
	@Override
	protected void saveCreateLog(String uuid) {
		DoitApp.persist().opLogDao.saveTaskContextLog(uuid, OpLog.OpType.create);
	}
}
