/*
 * Declares the daily_review table with uuid, date (TEXT), notes and rate (NUMERIC), on top of the
 * columns DBaseTable.create prepends.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class DailyReviewTable extends DBaseTable{

	public static final String T_NAME = "daily_review";
	
	public static class Columns extends DBaseColumns{
		
		public static final String	DATE					= "date";
		public static final String NOTES					= "notes";
		public static final String RATE						= "rate";
	}
	
	public void create(SQLiteDatabase db){
		StringBuilder sql = new StringBuilder();
		
		// Files created before version 2 lack this column; DSQLiteOpenHelper adds it with ALTER
		// TABLE during upgrade.
		sql.append("uuid").append(SQL_TEXT);
		sql.append(Columns.DATE).append(SQL_TEXT);
		sql.append(Columns.NOTES).append(SQL_TEXT);
		sql.append(Columns.RATE).append(SQL_INTEGER_NO_COMMA);
		
		create(db, sql);
	}

	@Override
	protected String getTableName() {
		return T_NAME;
	}
}
