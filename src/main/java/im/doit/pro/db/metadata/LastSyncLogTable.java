/*
 * Declares last_sync_logs, holding an item id, extra id, type and error code with a created time.
 * Its create writes the complete CREATE TABLE itself instead of going through DBaseTable.create,
 * so the table has no updated or usn columns.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import im.doit.pro.utils.Logger;

public class LastSyncLogTable extends DBaseTable{
	
	public static class Columns{
		public static final String	CREATED		= "created";
		public static final String	ITEM_ID		= "item_id";
		public static final String	EXTRA_ID		= "extra_id";
		public static final String	TYPE		= "type";
		public static final String	ERROR_CODE		= "error_code";
	}
	
	public static final String T_NAME = "last_sync_logs";
	
	public void create(SQLiteDatabase db){
		StringBuilder sql = new StringBuilder();
		
		sql.append("CREATE TABLE ");
		sql.append(getTableName());
		sql.append(" (");
		sql.append(BaseColumns._ID)
				.append(SQL_INTEGER_PRIMARY_KEY);
		// created is the only timestamp column here, declared NUMERIC like the shared ones.
		sql.append(Columns.CREATED).append(SQL_INTEGER);
		sql.append(Columns.ITEM_ID).append(SQL_TEXT);
		sql.append(Columns.EXTRA_ID).append(SQL_TEXT);
		sql.append(Columns.TYPE).append(SQL_TEXT);
		// error_code closes the list, so it takes the no-comma suffix.
		sql.append(Columns.ERROR_CODE).append(SQL_TEXT_NO_COMMA);
		
		sql.append(");");
		
		db.execSQL(sql.toString());
		
		Logger.d(sql);
	}

	@Override
	protected String getTableName() {
		return T_NAME;
	}
}
