/*
 * Declares the projects table. It holds uuid, name, notes and four NUMERIC state columns, then
 * status, NUMERIC start_at and end_at, context and goal, group_by, active_notice, pos, from_task,
 * repeat_no and medias. These sit on top of the _id, created, updated and usn columns from
 * DBaseTable.create.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class ProjectTable extends DBaseTable{

	public static final String T_NAME = "projects";
	
	public static class Columns extends DCommonColumns{
		
		public static final String ACTIVE_NOTICE			= "active_notice";
		public static final String STATUS					= "status";
		public static final String START_AT					= "start_at";
		public static final String END_AT					= "end_at";
		public static final String FROM_TASK				= "from_task";
		public static final String REPEAT_NO				= "repeat_no";
		public static final String CONTEXT					= "context";
		public static final String	GOAL					= "goal";
		public static final String	GROUP_BY					= "group_by";
		public static final String	POS						= "pos";
		public static final String	MEDIAS					= "medias";
	}
	
	public void create(SQLiteDatabase db){
		StringBuilder sql = new StringBuilder();
		
		sql.append("uuid").append(SQL_TEXT);
		sql.append("name").append(SQL_TEXT);
		sql.append("notes").append(SQL_TEXT);
		sql.append("deleted").append(SQL_INTEGER);
		sql.append("archived").append(SQL_INTEGER);
		sql.append("trashed").append(SQL_INTEGER);
		sql.append("completed").append(SQL_INTEGER);
		sql.append(Columns.STATUS).append(SQL_TEXT);
		sql.append(Columns.START_AT).append(SQL_INTEGER);
		sql.append(Columns.END_AT).append(SQL_INTEGER);
		sql.append(Columns.CONTEXT).append(SQL_TEXT);
		sql.append(Columns.GOAL).append(SQL_TEXT);
		sql.append(Columns.GROUP_BY).append(SQL_TEXT);
		sql.append(Columns.ACTIVE_NOTICE).append(SQL_INTEGER);
		// pos is not last here, so it takes the comma suffix.
		sql.append(Columns.POS).append(SQL_INTEGER);
		sql.append(Columns.FROM_TASK).append(SQL_TEXT);
		sql.append(Columns.REPEAT_NO).append(SQL_TEXT);
		// medias is also added to older files by DSQLiteOpenHelper's version 5 step through
		// Columns.MEDIAS, so fresh and upgraded files both end with this column.
		sql.append(Columns.MEDIAS).append(SQL_TEXT_NO_COMMA);
		
		create(db, sql);
	}

	@Override
	protected String getTableName() {
		return T_NAME;
	}
}
