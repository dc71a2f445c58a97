/*
 * Defines the tasks table, the widest task schema here: status flags, title and notes, scheduling
 * times, links to context, goal and project by TEXT value, sender details, reminders, tags, media
 * and time tracking. create appends each definition in order and hands the list to the inherited
 * create. The Columns constants give callers the same names used in the schema.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class TaskTable extends DBaseTable {
	public static final String T_NAME = "tasks";
	
	/**
	 * uuid, repeat_no and deleted are written as literals in create rather than taken from this
	 * class, so renaming any of them means editing create as well.
	 */
	public static class Columns extends DBaseColumns {
		public static final String COMPLETED = "completed";

		public static final String TRASHED = "trashed";

		public static final String ARCHIVED = "archived";

		public static final String HIDDEN = "hidden";

		/**
		 * Task 的标题
		 */
		public static final String TITLE = "title";

		public static final String NOTES = "notes";

		public static final String ATTRIBUTE = "attribute";

		/**
		 * Task 是否是全天
		 */
		public static final String ALL_DAY = "all_day";

		/**
		 * Task 计划开始时间
		 */
		public static final String START_AT = "start_at";

		/**
		 * Task 计划结束时间
		 */
		public static final String END_AT = "end_at";

		public static final String CONTEXT = "context";

		public static final String GOAL = "goal";

		public static final String PROJECT = "project";

		public static final String PRIORITY = "priority";

		public static final String POS = "pos";

		public static final String NOW = "now";

		public static final String SENDER = "sender";

		public static final String SENDER_EMAIL = "sender_email";

		public static final String FROM_SUBTASK = "from_subtask";

		/**
		 * Task 的来源
		 */
		public static final String SOURCE = "source";

		public static final String LOCAL_ATTACHMENTS = "local_attachments";

		public static final String REPEATER = "repeater";

		public static final String ASSIGNMENT = "assignment";

		public static final String SENT_AT = "sent_at";

		public static final String REMINDERS = "reminders";
		
		public static final String TAGS = "tags";

		public static final String MEDIAS = "medias";

		public static final String SEND_ORIGIN = "send_origin";

		public static final String ESTIMATED_TIME = "estimated_time";

		public static final String SPENT_TIME = "spent_time";

	}
	
	@Override
	protected String getTableName(){
		return T_NAME;
	}
	
	/**
	 * SQLite creates the columns in the order appended here. Every fragment ends in ", " except
	 * the last.
	 */
	public void create(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("uuid TEXT, ");
		sqlBuilder.append("repeat_no TEXT, ");
		sqlBuilder.append("deleted NUMERIC, ");
		sqlBuilder.append(Columns.HIDDEN + " NUMERIC, ");
		sqlBuilder.append(Columns.ARCHIVED + " NUMERIC, ");
		sqlBuilder.append(Columns.TRASHED + " NUMERIC, ");
		sqlBuilder.append(Columns.COMPLETED + " NUMERIC, ");
		sqlBuilder.append(Columns.TITLE + " TEXT, ");
		sqlBuilder.append(Columns.NOTES + " TEXT, ");
		sqlBuilder.append(Columns.ATTRIBUTE + " TEXT, ");
		// all_day, start_at and end_at are NUMERIC, so a boolean flag and times stored as numbers
		// keep numeric affinity and compare as numbers in queries.
		sqlBuilder.append(Columns.ALL_DAY + " NUMERIC, ");
		sqlBuilder.append(Columns.START_AT + " NUMERIC, ");
		sqlBuilder.append(Columns.END_AT + " NUMERIC, ");
		// context, goal and project are TEXT, so a task refers to them by a string value, not by
		// an integer row id.
		sqlBuilder.append(Columns.CONTEXT + " TEXT, ");
		sqlBuilder.append(Columns.GOAL + " TEXT, ");
		sqlBuilder.append(Columns.PROJECT + " TEXT, ");
		sqlBuilder.append(Columns.PRIORITY + " NUMERIC, ");
		sqlBuilder.append(Columns.POS + " NUMERIC, ");
		sqlBuilder.append(Columns.NOW + " NUMERIC, ");
		sqlBuilder.append(Columns.SENDER + " TEXT, ");
		sqlBuilder.append(Columns.SENDER_EMAIL + " TEXT, ");
		sqlBuilder.append(Columns.FROM_SUBTASK + " TEXT, ");
		sqlBuilder.append(Columns.SOURCE + " TEXT, ");
		sqlBuilder.append(Columns.LOCAL_ATTACHMENTS + " TEXT, ");
		sqlBuilder.append(Columns.REPEATER + " TEXT, ");
		sqlBuilder.append(Columns.ASSIGNMENT + " TEXT, ");
		sqlBuilder.append(Columns.SENT_AT + " NUMERIC, ");
		// reminders, tags and medias are each one TEXT column per row, so any multiple values a
		// task carries must be packed into a single string by the code that writes them.
		sqlBuilder.append(Columns.REMINDERS + " TEXT, ");
		sqlBuilder.append(Columns.TAGS + " TEXT, ");
		sqlBuilder.append(Columns.MEDIAS + " TEXT, ");
		sqlBuilder.append(Columns.SEND_ORIGIN + " TEXT, ");
		sqlBuilder.append(Columns.ESTIMATED_TIME + " NUMERIC, ");
		// The final definition has no trailing comma; a column appended after it must add one
		// here, or the statement fails to parse.
		sqlBuilder.append(Columns.SPENT_TIME + " NUMERIC ");
		create(db, sqlBuilder);
	}
}
