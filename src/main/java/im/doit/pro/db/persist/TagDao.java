/*
 * Persists tags in the "tags" table through DBaseDao, and logs only creation; the delete and
 * update log hooks throw. mergeTheSameName resolves a clash between an incoming tag and a live
 * stored tag of the same name but another uuid. The stored row is physically deleted, the incoming
 * tag is inserted and logged, and log entries that point at the old uuid are moved to the new one.
 * cursorToObject reads columns in colunms() order.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.Tag;
import im.doit.pro.utils.DateUtils;

import java.util.ArrayList;

public class TagDao extends DBaseDao<Tag> {
	
	public TagDao(SQLiteDatabase aDb) {
		super("tags", aDb);
	}

	public ArrayList<Tag> findAll() {
		SQLBuilder cond = new SQLBuilder();
		cond.append("deleted").eq(0);
		return findList(cond.toString());
	}
	
	@Override	
	public void createAndSaveLog(Tag object) {
		super.createAndSaveLog(object);
	}
	
	/**
	 * 检查是否有同名不同ID的Tag对象，有则更新旧Tag对象与其相关的日志记录，老Tag设为新的Tag uuid
	 * 
	 * @param object
	 */
	public boolean mergeTheSameName(Tag object) {
		// A null tag cannot clash with anything, so no merge is reported.
		if (object == null) {
			return false;
		}
		// 更新名称相同的Tag ID
		Tag oldTag = findByName(object.getName());
		// A merge needs a live match with a different uuid; e.g. incoming {B, "work"} against
		// stored {A, "work"} calls updateConflictTag and returns true, while a match on uuid B
		// itself returns false and changes nothing.
		if (oldTag != null && oldTag.getDeleted() == null
				&& !object.getUuid().equals(oldTag.getUuid())) {
			updateConflictTag(oldTag, object);
			return true;
		}
		return false;
	}

	/**
	 * 更新Tag相关Log中老ID为新ID
	 * 
	 * @param oldObject
	 * @param newObject
	 */
	public void updateConflictTag(Tag oldObject, Tag newObject) {

		// The old row is removed before the new tag is inserted, and the log entries are rewritten
		// after both steps.
		destroy(oldObject.getUuid()); 					// 删除旧数据
		createAndSaveLog(newObject); 							// 建立新数据
		DoitApp.persist().opLogDao.updateConflictUUID(OpLog.ItemType.tag, oldObject.getUuid(),
				newObject.getUuid()); // 更新OpLog中的关联数据
	}

	/**
	 * Removes the row outright by uuid, with no deletion time and no log entry.
	 */
	private void destroy(String uuid) {
		SQLBuilder where = new SQLBuilder();
		where.append("uuid").eq(uuid);
		db.delete(tableName, where.toString(), null);
	}

	/**
	 * The name is bound through a ? placeholder rather than spliced into the SQL, so quotes in a
	 * tag name reach the query intact.
	 */
	public Tag findByName(String name) {
		SQLBuilder where = new SQLBuilder();
		where.append("deleted").eq(0);
		where.and("name").eqWithArgs("?");
		String[] arguments = new String[]{name};
		return findOne(where.toString(), arguments);
	}
	
	@Override
	protected Tag cursorToObject(Cursor cursor) {
		Tag tag = new Tag();
		tag.setUuid(cursor.getString(0));
		tag.setCreated(DateUtils.convertToDate(cursor.getLong(1)));
		tag.setUpdated(DateUtils.convertToDate(cursor.getLong(2)));
		tag.setUsn(cursor.getLong(3));
		tag.setName(cursor.getString(4));
		tag.setDeleted(DateUtils.convertToDate(cursor.getLong(5)));
		return tag;
	}

	@Override
	protected ContentValues objectToContentValues(Tag object, boolean insertUsn) {
		ContentValues values = new ContentValues();
		values.put("uuid", object.getUuid());
		values.put("created",
				DateUtils.convertToLong(object.getCreated()));
		values.put("updated",
				DateUtils.convertToLong(object.getUpdated()));
		values.put("name", object.getName());
		values.put("deleted",
				DateUtils.convertToLong(object.getDeleted()));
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
				"deleted" 
		};
	}

	/**
	 * Any base-class path that reaches the delete or update log hook for a tag ends in a
	 * RuntimeException.
	 */
	@Override
	@Deprecated
	protected void saveDeleteLog(String uuid) {
		throw new RuntimeException("don't use this method.");
	}

	@Override
	@Deprecated
	protected void saveUpdateLog(String uuid) {
		throw new RuntimeException("don't use this method.");
	}
	
	@Override
	protected String order() {
		return "name";
	}

	@Override
	protected void saveCreateLog(String uuid) {
		DoitApp.persist().opLogDao.saveTag(uuid, OpLog.OpType.create);
	}	
}
