/*
 * Declares the boxes table: DBaseTable.create puts _id, created, updated and usn before the uuid,
 * type, group_by, hidden and show_one columns built here.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class BoxTable extends DBaseTable{

	public static final String T_NAME = "boxes";
	
	public static class Columns extends DBaseColumns{
		
		public static final String	TYPE					= "type";
		public static final String	GROUP_BY				= "group_by";
		public static final String	HIDDEN					= "hidden";
		public static final String SHOW_ONE					= "show_one";
	}
	
	public void create(SQLiteDatabase db){
		StringBuilder sql = new StringBuilder();
		
		// uuid is appended as a literal rather than through Columns. hidden and show_one are
		// NUMERIC, so their values are stored as numbers.
		sql.append("uuid").append(SQL_TEXT);
		sql.append(Columns.TYPE).append(SQL_TEXT);
		sql.append(Columns.GROUP_BY).append(SQL_TEXT);
		sql.append(Columns.HIDDEN).append(SQL_INTEGER);
		sql.append(Columns.SHOW_ONE).append(SQL_INTEGER_NO_COMMA);
		
		create(db, sql);
	}
	
	@Override
	public String getTableName() {
		return T_NAME;
	}
}
