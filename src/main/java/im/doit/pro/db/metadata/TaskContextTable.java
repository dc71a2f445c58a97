/*
 * Defines the task_contexts table: name, group_by, pos and deleted columns after uuid, built for
 * the inherited create.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class TaskContextTable extends DBaseTable {
	public static final String T_NAME = "task_contexts";
	
	public static class Columns extends DBaseColumns {
		public static final String NAME = "name";
		public static final String GROUP_BY = "group_by";
		public static final String POS = "pos";
		public static final String DELETED = "deleted";
	}
	
	/**
	 * Declared public, which widens the inherited protected method, so code outside the table
	 * classes can read the name too.
	 */
	@Override
	public String getTableName(){
		return T_NAME;
	}
	
	public void create(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("uuid TEXT, ");
		sqlBuilder.append(Columns.NAME + " TEXT, ");
		sqlBuilder.append(Columns.GROUP_BY + " TEXT, ");
		sqlBuilder.append(Columns.POS + " NUMERIC, ");
		// The last definition has no trailing comma; keep it that way when appending.
		sqlBuilder.append(Columns.DELETED + " NUMERIC ");
		create(db, sqlBuilder);
	}
}
