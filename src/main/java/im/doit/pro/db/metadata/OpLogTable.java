/*
 * Declares op_logs, holding an operation type, item type, item id and extra id with a created
 * time. Like LastSyncLogTable, its create writes the full CREATE TABLE itself rather than going
 * through DBaseTable.create, so it has no updated or usn columns.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import im.doit.pro.utils.Logger;

public class OpLogTable extends DBaseTable{
	
	public static class Columns{
		public static final String	CREATED		= "created";
		public static final String	OP_TYPE		= "op_type";
		public static final String	ITEM_TYPE		= "item_type";
		public static final String	ITEM_ID		= "item_id";
		public static final String	EXTRA_ID		= "extra_id";
	}
	
	public static final String T_NAME = "op_logs";
	
	public void create(SQLiteDatabase db){
		StringBuilder sql = new StringBuilder();
		
		sql.append("CREATE TABLE ");
		sql.append(getTableName());
		sql.append(" (");
		sql.append(BaseColumns._ID)
				.append(SQL_INTEGER_PRIMARY_KEY);
		sql.append(Columns.CREATED).append(SQL_INTEGER);
		sql.append(Columns.OP_TYPE).append(SQL_TEXT);
		sql.append(Columns.ITEM_TYPE).append(SQL_TEXT);
		sql.append(Columns.ITEM_ID).append(SQL_TEXT);
		// extra_id closes the list, so it takes the no-comma suffix.
		sql.append(Columns.EXTRA_ID).append(SQL_TEXT_NO_COMMA);
		
		sql.append(");");
		
		db.execSQL(sql.toString());
		
		Logger.d(sql);
	}

	@Override
	protected String getTableName() {
		return T_NAME;
	}
}
