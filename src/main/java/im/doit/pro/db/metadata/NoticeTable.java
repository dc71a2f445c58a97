/*
 * Declares the notice table named by T_NAME. Notice type, target and repeat identifiers, comment,
 * result, sender details, title and body are TEXT, while force_popup, read and deleted are
 * NUMERIC. DBaseTable.create prepends _id, created, updated and usn.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class NoticeTable extends DBaseTable{

	/**
	 * Persist.clear and DSQLiteOpenHelper reach this table only through T_NAME or create, so this
	 * string is its single name source.
	 */
	public static final String T_NAME = "agent_errors";
	
	public static class Columns extends DBaseColumns{
		
		public static final String NOTICE_TYPE				= "notice_type";
		public static final String TARGET_ID				= "target_id";
		public static final String REPEAT_NO				= "repeat_no";
		public static final String COMMENT					= "comment";
		public static final String FORCE_POPUP				= "force_popup";
		public static final String RESULT					= "result";
		public static final String SENDER					= "sender";
		public static final String SENDER_EMAIL				= "sender_email";
		public static final String SENDER_NICKNAME			= "sender_nickname";
		public static final String TITLE					= "title";
		public static final String BODY						= "body";
		public static final String READ						= "read";
		public static final String	DELETED					= "deleted";
	}
	
	public void create(SQLiteDatabase db){
		StringBuilder sql = new StringBuilder();
		
		sql.append("uuid").append(SQL_TEXT);
		sql.append(Columns.NOTICE_TYPE).append(SQL_TEXT);
		sql.append(Columns.TARGET_ID).append(SQL_TEXT);
		sql.append(Columns.REPEAT_NO).append(SQL_TEXT);
		sql.append(Columns.COMMENT).append(SQL_TEXT);
		sql.append(Columns.FORCE_POPUP).append(SQL_INTEGER);
		sql.append(Columns.RESULT).append(SQL_TEXT);
		sql.append(Columns.SENDER).append(SQL_TEXT);
		sql.append(Columns.SENDER_EMAIL).append(SQL_TEXT);
		sql.append(Columns.SENDER_NICKNAME).append(SQL_TEXT);
		sql.append(Columns.TITLE).append(SQL_TEXT);
		sql.append(Columns.BODY).append(SQL_TEXT);
		sql.append(Columns.READ).append(SQL_INTEGER);
		// deleted closes the list without a comma.
		sql.append(Columns.DELETED).append(SQL_INTEGER_NO_COMMA);
		
		create(db, sql);
	}

	@Override
	protected String getTableName() {
		return T_NAME;
	}
}
