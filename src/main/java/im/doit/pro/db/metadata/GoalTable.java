/*
 * Declares the goals table: uuid, name, notes, four NUMERIC columns (deleted, archived, trashed,
 * completed), group_by and pos, after DBaseTable.create's _id, created, updated and usn.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class GoalTable extends DBaseTable{
	
	public static final String T_NAME = "goals";
	
	public static class Columns extends DCommonColumns{
		
		public static final String	GROUP_BY					= "group_by";
		public static final String	POS					= "pos";
	}
	
	public void create(SQLiteDatabase db){
		StringBuilder sql = new StringBuilder();
		
		sql.append("uuid").append(SQL_TEXT);
		// These names are literal strings rather than Columns constants, so changing a constant in
		// the shared column class would not change this statement.
		sql.append("name").append(SQL_TEXT);
		sql.append("notes").append(SQL_TEXT);
		sql.append("deleted").append(SQL_INTEGER);
		sql.append("archived").append(SQL_INTEGER);
		sql.append("trashed").append(SQL_INTEGER);
		sql.append("completed").append(SQL_INTEGER);
		sql.append(Columns.GROUP_BY).append(SQL_TEXT);
		sql.append(Columns.POS).append(SQL_INTEGER_NO_COMMA);
		
		create(db, sql);
	}

	@Override
	protected String getTableName() {
		return T_NAME;
	}
}
