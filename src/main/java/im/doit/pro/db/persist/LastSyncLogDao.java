/*
 * Keeps the outcome of recent syncs in last_sync_logs as either success rows or error rows,
 * because each save first deletes the rows of the other kind and then inserts its own. The query
 * methods read back the success state and the error entries, newest first by created.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.LastSyncLog;
import im.doit.pro.model.enums.SyncLogType;

import java.util.ArrayList;
import java.util.Calendar;

public class LastSyncLogDao extends BaseDao<LastSyncLog> {

	public LastSyncLogDao(SQLiteDatabase database) {
		super("last_sync_logs", database);
	}

	@Override
	protected String[] colunms() {
		return new String[] {
			"_id", "created",
			"item_id", "extra_id", "type", "error_code"
		};
	}

	@Override
	protected String order() {
		return desc("created");
	}

	/**
	 * True when at least one success row exists. After saveErrorLog this stays false until the
	 * next saveSuccessLog.
	 */
	public boolean isSuccess() {
		SQLBuilder builder = new SQLBuilder();
		builder.append("type").eq(SyncLogType.toString(SyncLogType.SUCCESS));
		return count(builder.toString()) > 0;
	}

	public LastSyncLog findSuccessLog() {
		SQLBuilder builder = new SQLBuilder();
		builder.append("type").eq(SyncLogType.toString(SyncLogType.SUCCESS));
		return findOne(builder.toString());
	}

	/**
	 * Any row whose type is not SUCCESS counts as an error.
	 */
	public LastSyncLog findLastErrorLog() {
		SQLBuilder builder = new SQLBuilder();
		builder.append("type").neq(SyncLogType.toString(SyncLogType.SUCCESS));
		return findOne(builder.toString());
	}

	public ArrayList<LastSyncLog> findAllErrorLogs() {
		SQLBuilder builder = new SQLBuilder();
		builder.append("type").neq(SyncLogType.toString(SyncLogType.SUCCESS));
		return findList(builder.toString());
	}

	public void saveSuccessLog() {
		SQLBuilder builder = new SQLBuilder();
		// Clears every error row, so a success wipes out the previous failures; older success rows
		// are not removed here.
		builder.append("type").neq(SyncLogType.toString(SyncLogType.SUCCESS));
		db.delete(tableName, builder.toString(), null);

		LastSyncLog log = new LastSyncLog();
		log.setCreated(Calendar.getInstance().getTimeInMillis());
		log.setType(SyncLogType.SUCCESS);
		create(log, false);
	}

	public void saveErrorLog(String itemId, String extraId, SyncLogType type, String error) {
		SQLBuilder builder = new SQLBuilder();
		// Success rows are removed before the error is recorded, so isSuccess turns false as soon
		// as an error is saved; earlier error rows are kept and accumulate.
		builder.append("type").eq(SyncLogType.toString(SyncLogType.SUCCESS));
		db.delete(tableName, builder.toString(), null);

		LastSyncLog log = new LastSyncLog();
		log.setCreated(Calendar.getInstance().getTimeInMillis());
		log.setItemId(itemId);
		log.setExtraId(extraId);
		log.setType(type);
		log.setErrorCode(error);
		create(log, false);
	}

	@Override
	protected LastSyncLog cursorToObject(Cursor c) {
		LastSyncLog log = new LastSyncLog();
		log.setId(c.getInt(0));
		log.setCreated(c.getLong(1));
		log.setItemId(c.getString(2));
		log.setExtraId(c.getString(3));
		log.setType(SyncLogType.getValue(c.getString(4)));
		log.setErrorCode(c.getString(5));
		return log;
	}

	@Override
	protected ContentValues objectToContentValues(LastSyncLog object, boolean usn) {
		ContentValues values = new ContentValues();
		values.put("created", object.getCreated());
		values.put("item_id", object.getItemId());
		values.put("extra_id", object.getExtraId());
		// _id is never written here; only the read path sets it. type is stored through the enum's
		// toString.
		values.put("type", object.getType().toString());
		values.put("error_code", object.getErrorCode());
		return values;
	}

}
