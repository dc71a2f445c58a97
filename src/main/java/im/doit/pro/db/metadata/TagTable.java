/*
 * Defines the tags table: its name, a name column and a deleted column, which create passes to the
 * inherited create.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

/**
 * Tag 表的信息
 */
public class TagTable extends DBaseTable {
	public static final String T_NAME = "tags";
	
	public static class Columns extends DBaseColumns {
		public static final String NAME = "name";
		public static final String DELETED = "deleted";
	}
	
	@Override
	protected String getTableName(){
		return T_NAME;
	}
	
	public void create(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("uuid TEXT, ");
		sqlBuilder.append(Columns.NAME + " TEXT, ");
		// The last definition has no trailing comma; deleted is NUMERIC, so SQLite stores flag
		// values with numeric affinity.
		sqlBuilder.append(Columns.DELETED + " NUMERIC ");
		create(db, sqlBuilder);
	}
}
