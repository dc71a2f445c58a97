/*
 * Declares the purchases table, with uuid, purchase_data, signature and out_trade_no as TEXT after
 * DBaseTable.create's _id, created, updated and usn.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class PurchaseTable extends DBaseTable {

	public static final String T_NAME = "purchases";
	
	public static class Columns extends DCommonColumns{
		public static final String	PURCHASE_DATA					= "purchase_data";
		public static final String	SIGNATURE					= "signature";
		public static final String OUT_TRADE_NO					= "out_trade_no";
	}
	
	/**
	 * Runs from onCreate for fresh files and from DSQLiteOpenHelper's step for files older than
	 * version 3, so both paths build the same table.
	 */
	public void create(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		
		sql.append("uuid").append(SQL_TEXT);
		sql.append(Columns.PURCHASE_DATA).append(SQL_TEXT);
		sql.append(Columns.SIGNATURE).append(SQL_TEXT);
		sql.append(Columns.OUT_TRADE_NO).append(SQL_TEXT_NO_COMMA);
		
		create(db, sql);
	}

	@Override
	protected String getTableName() {
		return T_NAME;
	}

}
