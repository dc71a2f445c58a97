/*
 * Declares the table named by T_NAME, holding an exception text alongside resource, user and
 * client agent details (agent, system, language, type, version). Unlike most table classes it
 * calls createWithoutNormalColumns, so it lists its own created and updated columns and gets no
 * usn column.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class AgentErrorTable extends DBaseTable{

	public static final String T_NAME = "notices";
	
	/**
	 * Columns extends no shared base class, so every column name this table uses is declared here.
	 */
	public static class Columns{
		public static final String	UUID					= "uuid";
		public static final String	CREATED					= "created";
		public static final String	UPDATED					= "updated";
		public static final String USER_ID					= "user_id";
		public static final String RES_ID					= "res_id";
		public static final String RES_TYPE					= "res_type";
		public static final String AGENT					= "agent";
		public static final String AGENT_SYS				= "agent_sys";
		public static final String AGENT_LANG				= "agent_lang";
		public static final String AGENT_TYPE				= "agent_type";
		public static final String VERSION					= "version";
		public static final String EXCEPTION				= "exception";
		public static final String NOTES					= "notes";
	}
	
	public void create(SQLiteDatabase db){
		StringBuilder sql = new StringBuilder();
		
		sql.append(Columns.UUID).append(SQL_TEXT);
		sql.append(Columns.CREATED).append(SQL_INTEGER);
		sql.append(Columns.UPDATED).append(SQL_INTEGER);
		sql.append(Columns.USER_ID).append(SQL_TEXT);
		sql.append(Columns.RES_ID).append(SQL_TEXT);
		sql.append(Columns.RES_TYPE).append(SQL_TEXT);
		sql.append(Columns.AGENT).append(SQL_TEXT);
		sql.append(Columns.AGENT_SYS).append(SQL_TEXT);
		sql.append(Columns.AGENT_LANG).append(SQL_TEXT);
		sql.append(Columns.AGENT_TYPE).append(SQL_TEXT);
		sql.append(Columns.VERSION).append(SQL_TEXT);
		sql.append(Columns.EXCEPTION).append(SQL_TEXT);
		// The last column takes the no-comma suffix so the statement closes as "... notes TEXT
		// );".
		sql.append(Columns.NOTES).append(SQL_TEXT_NO_COMMA);
		
		createWithoutNormalColumns(db, sql);
	}

	@Override
	protected String getTableName() {
		return T_NAME;
	}
}
