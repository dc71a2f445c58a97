/*
 * Persists task comments in the "task_comments" table via DBaseDao, and logs creation, archiving
 * and deletion to the operation log. Comments hang off a task and an optional repeat number.
 * findByTask returns the live comments of one such pair, and archiveByTask and deleteByTask stamp
 * each comment with the current time, store it through the base class, then log it. Stored
 * comments cannot be edited here: updateAndSaveLog and the update log hook both throw
 * RuntimeException. Column order in colunms() drives the index-based reads in cursorToObject.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.TaskComment;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskCommentDao extends DBaseDao<TaskComment> {
	public TaskCommentDao(SQLiteDatabase aDb) {
		super("task_comments", aDb);
	}

	@Override
	public void createAndSaveLog(TaskComment object) {
		super.createAndSaveLog(object);
	}
	

	@Override
	@Deprecated
	public void updateAndSaveLog(TaskComment object) {
		// Fails before anything is written, so no caller can change a stored comment through this
		// DAO.
		throw new RuntimeException("don't use this method.");
	}

	public void archiveByTask(String task_uuid, String task_repeat_no) {
		// The list is loaded before the loop, and each comment is archived and logged on its own;
		// an empty list does nothing.
		ArrayList<TaskComment> list = findByTask(task_uuid, task_repeat_no);
		for (TaskComment comment : list) {
			archive(comment);
		}
	}

	public void deleteByTask(String task_uuid, String task_repeat_no) {
		ArrayList<TaskComment> list = findByTask(task_uuid, task_repeat_no);
		for (TaskComment comment : list) {
			delete(comment);
		}
	}

	public ArrayList<TaskComment> findByTask(String task_uuid,
			String task_repeat_no) {
		SQLBuilder cond = new SQLBuilder();
		cond.append("task").eq(task_uuid);
		// A null or empty repeat number selects non-repeating comments via IS NULL, since
		// repeat_no = NULL would match no rows in SQL.
		if (StringUtils.isEmpty(task_repeat_no)) {
			cond.and("repeat_no").isNull();
		} else {
			cond.and("repeat_no").eq(task_repeat_no);
		}
		cond.and("deleted").eq(0);
		return findList(cond.toString());
	}	
	

	@Override
	protected TaskComment cursorToObject(Cursor cursor) {
		TaskComment task = new TaskComment();
		task.setUuid(cursor.getString(0));
		task.setCreated(DateUtils.convertToDate(cursor.getLong(1)));
		task.setUpdated(DateUtils.convertToDate(cursor.getLong(2)));
		task.setUsn(cursor.getLong(3));
		task.setContent(cursor.getString(4));
		task.setTask(cursor.getString(5));
		task.setRepeatNo(cursor.getString(6));
		task.setAuthor(cursor.getString(7));
		task.setAuthorEmail(cursor.getString(8));
		task.setCompleted(DateUtils.convertToDate(cursor.getLong(9)));
		task.setTrashed(DateUtils.convertToDate(cursor.getLong(10)));
		task.setArchived(DateUtils.convertToDate(cursor.getLong(11)));
		task.setHidden(DateUtils.convertToDate(cursor.getLong(12)));
		task.setDeleted(DateUtils.convertToDate(cursor.getLong(13)));
		return task;
	}

	@Override
	protected ContentValues objectToContentValues(TaskComment object,
			boolean insertUsn) {
		ContentValues values = new ContentValues();
		values.put("uuid", object.getUuid());
		values.put("created",
				DateUtils.convertToLong(object.getCreated()));
		values.put("updated",
				DateUtils.convertToLong(object.getUpdated()));
		values.put("content",
				object.getContent());
		values.put("task", object.getTask());
		values.put("repeat_no", object.getRepeatNo());
		values.put("author", object.getAuthor());
		// The email is stored under the column auther_email, the same spelling colunms() reads
		// back, so a rename has to change both places.
		values.put("auther_email", object.getAuthorEmail());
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
		
		// usn is included only for inserts that ask for it; otherwise the column is absent from
		// the values.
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
				"content", 
				"task",
				"repeat_no", 
				"author",
				"auther_email",
				"completed",
				"trashed",
				"archived", 
				"hidden",
				"deleted" 
		};
	}

	@Override
	protected String order() {
		// Oldest comments come first.
		return asc("created");
	}

	@Override
	protected void saveDeleteLog(String uuid) {
		DoitApp.persist().opLogDao.saveTaskCommentLog(uuid, OpLog.OpType.delete);
	}

	@Override
	@Deprecated
	protected void saveUpdateLog(String uuid) {
		throw new RuntimeException("don't use this method.");
	}

	@Override
	protected void saveCreateLog(String uuid) {
		DoitApp.persist().opLogDao.saveTaskCommentLog(uuid, OpLog.OpType.create);
	}


	private void saveArchiveLog(String uuid) {
		DoitApp.persist().opLogDao.saveTaskCommentLog(uuid, OpLog.OpType.archive);
	}
	
	private void archive(TaskComment object) {
		// The archive time is set on the caller's object before the base call, so object and row
		// share one timestamp; the log entry comes last.
		object.setArchived(Calendar.getInstance());
		super.archive(object.getUuid(), object.getArchived());
		saveArchiveLog(object.getUuid());
	}

	private void delete(TaskComment object) {
		// Same pattern as archive: stamp the object, store the deletion time, then log the delete.
		object.setDeleted(Calendar.getInstance());
		super.delete(object.getUuid(), object.getDeleted());
		saveDeleteLog(object.getUuid());
	}
}
