/*
 * Declares the filters table. It has TEXT columns for name, tags, projects, contexts, priorities,
 * start and end, assignee, senders, status, ordering and grouping, with hidden, deleted and pos as
 * NUMERIC. DBaseTable.create adds _id, created, updated and usn ahead of them.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class FilterTable extends DBaseTable{

	public static final String T_NAME = "filters";
	
	public static class Columns extends DBaseColumns{
		
		public static final String	NAME					= "name";
		public static final String	HIDDEN					= "hidden";
		public static final String	DELETED					= "deleted";
		public static final String	TAGS					= "tags";
		public static final String	PROJECTS				= "projects";
		public static final String	CONTEXTS				= "contexts";
		public static final String	PRIORITIES				= "priorities";
		public static final String	END_AT					= "end_at";
		public static final String	START_AT				= "start_at";
		public static final String	ASSIGN_TO				= "assign_to";
		public static final String	SENDERS				= "senders";
		public static final String	STATUS					= "status";
		public static final String	ORDER_BY				= "order_by";
		public static final String	GROUP_BY				= "group_by";
		public static final String	POS						= "pos";
	}
	
	public void create(SQLiteDatabase db){
		StringBuilder sql = new StringBuilder();
		
		sql.append("uuid").append(SQL_TEXT);
		sql.append(Columns.NAME).append(SQL_TEXT);
		sql.append(Columns.HIDDEN).append(SQL_INTEGER);
		sql.append(Columns.DELETED).append(SQL_INTEGER);
		sql.append(Columns.TAGS).append(SQL_TEXT);
		sql.append(Columns.PROJECTS).append(SQL_TEXT);
		sql.append(Columns.CONTEXTS).append(SQL_TEXT);
		sql.append(Columns.PRIORITIES).append(SQL_TEXT);
		// end_at and start_at are TEXT here, whereas ProjectTable declares its start_at and end_at
		// NUMERIC, so the two tables store these values differently.
		sql.append(Columns.END_AT).append(SQL_TEXT);
		sql.append(Columns.START_AT).append(SQL_TEXT);
		sql.append(Columns.ASSIGN_TO).append(SQL_TEXT);
		sql.append(Columns.SENDERS).append(SQL_TEXT);
		sql.append(Columns.STATUS).append(SQL_TEXT);
		sql.append(Columns.ORDER_BY).append(SQL_TEXT);
		sql.append(Columns.GROUP_BY).append(SQL_TEXT);
		// pos closes the list, so it is the one column without a trailing comma.
		sql.append(Columns.POS).append(SQL_INTEGER_NO_COMMA);
		
		create(db, sql);
	}

	@Override
	protected String getTableName() {
		return T_NAME;
	}
}
