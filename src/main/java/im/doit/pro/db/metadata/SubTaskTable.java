/*
 * Declares the subtasks table: column-name constants, and a create method that builds the column
 * definitions and passes them to the inherited create.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class SubTaskTable extends DBaseTable {
	public static final String T_NAME = "subtasks";

	public static class Columns extends DCommonColumns {
		public static final String TITLE = "title";
		public static final String TASK = "task";
		public static final String REPEAT_NO = "repeat_no";
		public static final String HIDDEN = "hidden";
		public static final String POS = "pos";
	}

	@Override
	protected String getTableName() {
		return T_NAME;
	}

	/**
	 * Every fragment ends in ", " except the last, which ends in a space only, so a column added
	 * at the end must also move the comma or the list is malformed. uuid and the four status flags
	 * are written as literals here, so renaming them elsewhere does not reach this table.
	 */
	public void create(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("uuid TEXT, ");
		sqlBuilder.append(Columns.TITLE + " TEXT, ");
		sqlBuilder.append(Columns.TASK + " TEXT, ");
		sqlBuilder.append(Columns.REPEAT_NO + " TEXT, ");
		sqlBuilder.append(Columns.POS + " NUMERIC, ");
		sqlBuilder.append("deleted NUMERIC, ");
		sqlBuilder.append("archived NUMERIC, ");
		sqlBuilder.append("trashed NUMERIC, ");
		sqlBuilder.append("completed NUMERIC, ");
		sqlBuilder.append(Columns.HIDDEN + " NUMERIC ");
		create(db, sqlBuilder);
	}
}
