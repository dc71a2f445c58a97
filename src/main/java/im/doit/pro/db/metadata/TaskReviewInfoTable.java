/*
 * Defines the task_review_info table. Its Columns class extends no shared column class, so it
 * declares uuid, the status flags and the time fields itself. create builds every definition from
 * these constants.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class TaskReviewInfoTable extends DBaseTable {
	public static final String T_NAME = "task_review_info";
	
	public static class Columns {
		public static final String UUID = "uuid";
		public static final String REPEAT_NO = "repeat_no";
		public static final String EXTRA_UUID = "extra_uuid";
		public static final String COMPLETED = "completed";
		public static final String TRASHED = "trashed";
		public static final String ARCHIVED = "archived";
		public static final String DELETED = "deleted";
		public static final String SPENT_TIME = "spent_time";
		public static final String ESTIMATED_TIME = "estimated_time";
		public static final String DEFERRED = "deferred";
	}
	
	@Override
	protected String getTableName(){
		return T_NAME;
	}
	
	/**
	 * Passes the list to createWithoutNormalColumns rather than create, unlike the other tables
	 * here; switching to create would send it through a different inherited path. spent_time and
	 * estimated_time are NUMERIC, so SQLite stores numeric values in them with numeric affinity.
	 */
	public void create(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(Columns.UUID + " TEXT, ");
		sqlBuilder.append(Columns.REPEAT_NO + " TEXT, ");
		sqlBuilder.append(Columns.EXTRA_UUID + " TEXT, ");
		sqlBuilder.append(Columns.COMPLETED + " NUMERIC, ");
		sqlBuilder.append(Columns.TRASHED + " NUMERIC, ");
		sqlBuilder.append(Columns.ARCHIVED + " NUMERIC, ");
		sqlBuilder.append(Columns.DELETED + " NUMERIC, ");
		sqlBuilder.append(Columns.SPENT_TIME + " NUMERIC, ");
		sqlBuilder.append(Columns.ESTIMATED_TIME + " NUMERIC, ");
		sqlBuilder.append(Columns.DEFERRED + " NUMERIC ");
		createWithoutNormalColumns(db, sqlBuilder);
	}
}
