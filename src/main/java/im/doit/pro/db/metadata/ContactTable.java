/*
 * Declares the contacts table, whose create adds uuid and contact detail columns on top of the
 * _id, created, updated and usn columns that DBaseTable.create prepends. avatar is the only BLOB
 * column in these table definitions, so its raw bytes live in the row itself.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class ContactTable extends DBaseTable{

	public static final String T_NAME = "contacts";
	
	public static class Columns extends DBaseColumns{
		public static final String	NAME					= "name";
		public static final String NOTES					= "notes";
		public static final String EMAIL					= "email";
		public static final String USER_ID					= "user_id";
		public static final String AVATAR_ID				= "avatar_id";
		public static final String AVATAR					= "avatar";
		public static final String STATUS					= "status";
		public static final String PHONE					= "phone";
		public static final String	BIRTHDAY				= "birthday";
		public static final String	DELETED					= "deleted";
		public static final String	GROUP_BY				= "group_by";
		public static final String	POS						= "pos";
	}
	
	public void create(SQLiteDatabase db){
		StringBuilder sql = new StringBuilder();
		
		sql.append("uuid").append(SQL_TEXT);
		sql.append(Columns.NAME).append(SQL_TEXT);
		sql.append(Columns.NOTES).append(SQL_TEXT);
		sql.append(Columns.EMAIL).append(SQL_TEXT);
		sql.append(Columns.USER_ID).append(SQL_TEXT);
		sql.append(Columns.AVATAR_ID).append(SQL_TEXT);
		sql.append(Columns.AVATAR).append(SQL_BLOB);
		sql.append(Columns.STATUS).append(SQL_TEXT);
		sql.append(Columns.PHONE).append(SQL_TEXT);
		sql.append(Columns.BIRTHDAY).append(SQL_INTEGER);
		sql.append(Columns.DELETED).append(SQL_INTEGER);
		sql.append(Columns.GROUP_BY).append(SQL_TEXT);
		// pos closes the list with the no-comma suffix. Appending a column after it means
		// switching pos to SQL_INTEGER, and existing files also need a matching ALTER step in
		// DSQLiteOpenHelper.
		sql.append(Columns.POS).append(SQL_INTEGER_NO_COMMA);
		
		create(db, sql);
	}

	@Override
	protected String getTableName() {
		return T_NAME;
	}
}
