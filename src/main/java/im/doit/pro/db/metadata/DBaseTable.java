/*
 * Base for the table classes. A subclass builds its column list as text, and create or
 * createWithoutNormalColumns wraps it in a CREATE TABLE named by getTableName and runs it on the
 * given database. The suffix constants carry both the type and the separating comma, so the final
 * column of any list must use a NO_COMMA variant.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import im.doit.pro.utils.Logger;

abstract public class DBaseTable{
	
	
	protected static final String SQL_INTEGER_PRIMARY_KEY = " INTEGER PRIMARY KEY AUTOINCREMENT, ";
	public static final String SQL_TEXT = " TEXT, ";
	/**
	 * Named INTEGER but declares NUMERIC affinity; SQLite still stores whole numbers as integers
	 * under it.
	 */
	public static final String SQL_INTEGER = " NUMERIC, ";
	public static final String SQL_INTEGER_NO_COMMA = " NUMERIC ";
	public static final String SQL_TEXT_NO_COMMA = " TEXT ";
	public static final String SQL_BLOB = " BLOB, ";
	
	abstract protected String getTableName();
	
	/**
	 * Prepends created, updated and usn. For example, BoxTable yields "CREATE TABLE boxes (_id
	 * INTEGER PRIMARY KEY AUTOINCREMENT, created NUMERIC, updated NUMERIC, usn NUMERIC, uuid TEXT,
	 * ... show_one NUMERIC );".
	 */
	protected void create(SQLiteDatabase db, StringBuilder normalColumns){
		
		StringBuilder otherColumns = new StringBuilder();
		otherColumns.append("created").append(SQL_INTEGER);
		otherColumns.append("updated").append(SQL_INTEGER);
		otherColumns.append("usn").append(SQL_INTEGER);
		otherColumns.append(normalColumns);
		
		createWithoutNormalColumns(db, otherColumns);
		
		// Logs only the column text; createWithoutNormalColumns has already logged the full
		// statement.
		Logger.d(otherColumns);
	}
	
	/**
	 * Adds only _id, so the passed text must supply every other column and end without a trailing
	 * comma.
	 */
	protected void createWithoutNormalColumns(SQLiteDatabase db, StringBuilder otherColumns){
		
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ");
		sql.append(getTableName());
		sql.append(" (");
		sql.append(BaseColumns._ID)
				.append(SQL_INTEGER_PRIMARY_KEY);
		
		sql.append(otherColumns);
		
		sql.append(");");
		
		db.execSQL(sql.toString());
		
		Logger.d(sql);
	}
}
