/*
 * Persists subtasks in the "subtasks" table on top of DBaseDao, and writes an operation-log entry
 * through DoitApp.persist().opLogDao after each create, complete, uncomplete, archive or delete.
 * Subtasks are tied to a task uuid plus an optional repeat number. findByTask selects the live
 * rows of one such pair, and archiveByTask and deleteByTask walk that list, changing and logging
 * one subtask at a time. cursorToObject reads columns by index in exactly the order colunms()
 * lists them, so the two must change together.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.SubTask;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SubTaskDao extends DBaseDao<SubTask> {

	public SubTaskDao(SQLiteDatabase aDb) {
		super("subtasks", aDb);
	}

	@Override
	public void createAndSaveLog(SubTask object) {
		// initPos runs before the base insert, so whatever position it sets is part of the written
		// row.
		object.initPos();
		super.createAndSaveLog(object);
	}

	@Override
	public void updateAndSaveLog(SubTask object) {
		super.updateAndSaveLog(object);
	}

	public void complete(SubTask object) {
		// The timestamp is set on the object first and then handed down, so the caller's object
		// and the stored row carry the same completion time; the log entry is written only after
		// the table change.
		object.setCompleted(Calendar.getInstance());
		super.complete(object.getUuid(), object.getCompleted());
		saveCompleteLog(object.getUuid());
	}

	public void uncomplete(SubTask object) {
		// Clearing the field keeps the in-memory object in step with the uncompleted row.
		object.setCompleted(null);
		super.uncomplete(object.getUuid());
		saveUncompleteLog(object.getUuid());
	}

	public void delete(String uuid) {
		// The current time goes to the base delete as the deletion time, and the delete log entry
		// follows.
		super.delete(uuid, Calendar.getInstance());
		saveDeleteLog(uuid);
	}

	private void saveArchiveLog(String uuid) {
		DoitApp.persist().opLogDao.saveSubTaskLog(uuid, OpLog.OpType.archive);
	}

	private void saveHideLog(String uuid) {
		DoitApp.persist().opLogDao.saveSubTaskLog(uuid, OpLog.OpType.hide);
	}

	/**
	 * Only reached from archiveByTask; stamps the object, stores the time, then logs, in that
	 * order.
	 */
	private void archive(SubTask object) {
		object.setArchived(Calendar.getInstance());
		super.archive(object.getUuid(), object.getArchived());
		saveArchiveLog(object.getUuid());
	}

	/**
	 * Each subtask of the task occurrence is archived separately, so n subtasks give n table
	 * updates and n archive log entries; an empty list does nothing.
	 */
	public void archiveByTask(String taskUuid, String taskRepeatNo) {
		ArrayList<SubTask> list = findByTask(taskUuid, taskRepeatNo);
		for(SubTask item:list) {
			archive(item);
		}
	}

	/**
	 * The whole list is read before the loop starts, so deleting rows does not disturb the
	 * iteration.
	 */
	public void deleteByTask(String taskUuid, String taskRepeatNo) {
		ArrayList<SubTask> list = findByTask(taskUuid, taskRepeatNo);
		for(SubTask item:list) {
			delete(item.getUuid());
		}
	}

	public ArrayList<SubTask> findByTask(String task_uuid,
			String task_repeat_no) {
		SQLBuilder cond = new SQLBuilder();
		cond.append("task").eq(task_uuid);
		// A repeat number for which StringUtils.isEmpty holds is matched with IS NULL, because
		// repeat_no = NULL never matches in SQL; e.g. task "t1" with repeat "" selects task = t1,
		// repeat_no IS NULL, deleted = 0.
		if (StringUtils.isEmpty(task_repeat_no)) {
			cond.and("repeat_no").isNull();
		} else {
			cond.and("repeat_no").eq(task_repeat_no);
		}
		cond.and("deleted").eq(0);
		return findList(cond.toString());
	}
	
	/**
	 * Writes only updated and pos, not the full objectToContentValues row, so other changed fields
	 * on the object are not saved; the object's own updated field is left untouched.
	 */
	public void updatePos(SubTask object) {
		ContentValues values = new ContentValues();
		values.put("updated", Calendar.getInstance()
				.getTimeInMillis());
		values.put("pos", object.getPos());
		db.update(tableName, values, uuidClause(object.getUuid()).toString(), null);
		afterUpdate(object, false, false);		
	}

	/**
	 * The filter is lower-cased with the default locale and wrapped in % wildcards, so "Milk"
	 * becomes the argument "%milk%" for the title condition; a null filter throws
	 * NullPointerException here.
	 */
	public ArrayList<SubTask> findBySearch(String filter) {
		String pattern = filter.toLowerCase(Locale.getDefault());

		String[] columns = new String[] { "title" };
		SQLBuilder conditions = new SQLBuilder();
		conditions.append("deleted").eq(0);
		conditions.append(" AND ");
		conditions.append("(");
		conditions.like(columns[0]);
		conditions.append(")");
		
		String[] args = new String[] { "%" + pattern + "%" };		

		String table = tableName;
		// Grouping by task and repeat_no returns one row per task occurrence that has a matching
		// live subtask.
		String groupBy = "task, repeat_no";
		String having = null;
		String orderBy = order();
		Cursor mCursor = db.query(table, colunms(), conditions.toString(), args, groupBy, having, orderBy);
		return cursorToList(mCursor);
	}
	
	@Override
	protected void afterUpdate(SubTask object, boolean insertUsn) {
		// Base-class updates come through here with refreshUi true; the private overload passes
		// only insertUsn on to the base class.
		afterUpdate(object, insertUsn, true);
	}

	private void afterUpdate(SubTask object, boolean insertUsn, boolean refreshUi) {
		super.afterUpdate(object, insertUsn);
	}	
	
	@Override
	protected SubTask cursorToObject(Cursor cursor) {
		SubTask task = new SubTask();
		task.setUuid(cursor.getString(0));
		task.setCreated(DateUtils.convertToDate(cursor.getLong(1)));
		task.setUpdated(DateUtils.convertToDate(cursor.getLong(2)));
		task.setUsn(cursor.getLong(3));
		task.setTitle(cursor.getString(4));
		task.setTask(cursor.getString(5));
		task.setRepeatNo(cursor.getString(6));
		task.setPos(cursor.getLong(7));
		task.setCompleted(DateUtils.convertToDate(cursor.getLong(8)));
		task.setTrashed(DateUtils.convertToDate(cursor.getLong(9)));
		task.setArchived(DateUtils.convertToDate(cursor.getLong(10)));
		task.setHidden(DateUtils.convertToDate(cursor.getLong(11)));
		task.setDeleted(DateUtils.convertToDate(cursor.getLong(12)));

		return task;
	}

	@Override
	protected ContentValues objectToContentValues(SubTask object,
			boolean insertUsn) {
		ContentValues values = new ContentValues();
		values.put("uuid", object.getUuid());
		values.put("created",
				DateUtils.convertToLong(object.getCreated()));
		values.put("updated",
				DateUtils.convertToLong(object.getUpdated()));
		values.put("title", object.getTitle());
		values.put("task", object.getTask());
		values.put("repeat_no", object.getRepeatNo());
		values.put("pos", object.getPos());
		values.put("completed",
				DateUtils.convertToLong(object.getCompleted()));
		values.put("trashed",
				DateUtils.convertToLong(object.getTrashed()));
		values.put("archived",
				DateUtils.convertToLong(object.getArchived()));
		values.put("hidden",
				DateUtils.convertToLong(object.getHidden()));
		values.put("deleted",
				DateUtils.convertToLong(object.getDeleted()));
		// usn is written only when insertUsn is true; otherwise the column is absent from the
		// values.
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
				"title", 
				"task",
				"repeat_no", 
				"pos",
				"completed", 
				"trashed",
				"archived", 
				"hidden",
				"deleted" 
		};
	}

	@Override
	protected String order() {
		// Ascending position, with ties broken by creation time.
		return asc("pos") + ", "
				+ asc("created");
	}
	
	/**
	 * Each log hook records the subtask uuid with one operation type.
	 */
	@Override
	protected void saveDeleteLog(String uuid) {
		DoitApp.persist().opLogDao.saveSubTaskLog(uuid, OpLog.OpType.delete);
	}

	@Override
	protected void saveUpdateLog(String uuid) {
		DoitApp.persist().opLogDao.saveSubTaskLog(uuid, OpLog.OpType.update);
	}

	@Override
	protected void saveCreateLog(String uuid) {
		DoitApp.persist().opLogDao.saveSubTaskLog(uuid, OpLog.OpType.create);
	}
	
	private void saveCompleteLog(String uuid) {
		DoitApp.persist().opLogDao.saveSubTaskLog(uuid, OpLog.OpType.complete);
	}
	
	private void saveUncompleteLog(String uuid) {
		DoitApp.persist().opLogDao.saveSubTaskLog(uuid, OpLog.OpType.uncomplete);
	}
	
}
