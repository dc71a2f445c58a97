/*
 * Defines the task_comments table: column constants and a create method that lists content, task
 * link, repeat number, author fields and status flags for the inherited create.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class TaskCommentTable extends DBaseTable {
	public static final String T_NAME = "task_comments";
	
	public static class Columns  extends DCommonColumns{
		public static final String CONTENT = "content";
		public static final String TASK = "task";
		public static final String HIDDEN = "hidden";
		public static final String REPEAT_NO = "repeat_no";
		public static final String AUTHOR = "author";
		public static final String AUTHOR_EMAIL = "auther_email";
	}
	
	@Override
	protected String getTableName(){
		return T_NAME;
	}
	
	/**
	 * Names come from the Columns constants where they exist, so this schema and code using those
	 * constants stay in step. The four status flags are literals and must be renamed by hand. Only
	 * the final hidden entry lacks a trailing comma.
	 */
	public void create(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("uuid TEXT, ");
		sqlBuilder.append(Columns.CONTENT + " TEXT, ");
		sqlBuilder.append(Columns.TASK + " TEXT, ");
		sqlBuilder.append(Columns.REPEAT_NO + " TEXT, ");
		sqlBuilder.append(Columns.AUTHOR + " TEXT, ");
		sqlBuilder.append(Columns.AUTHOR_EMAIL + " TEXT, ");
		sqlBuilder.append("deleted NUMERIC, ");
		sqlBuilder.append("archived NUMERIC, ");
		sqlBuilder.append("trashed NUMERIC, ");
		sqlBuilder.append("completed NUMERIC, ");
		sqlBuilder.append(Columns.HIDDEN + " NUMERIC ");
		create(db, sqlBuilder);
	}
}
