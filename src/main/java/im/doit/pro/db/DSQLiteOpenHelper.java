/*
 * Owns the on-device SQLite file doitim.db and its schema version, giving the framework's
 * SQLiteOpenHelper the two hooks it calls when a connection is first opened. A fresh file gets
 * every table at the current version through onCreate, which hands each CREATE TABLE to a table
 * class's create method. An older file is brought forward by onUpgrade, which runs version steps
 * in ascending order, each checking the stored version itself, so one open can apply several
 * steps. Column additions go through two helpers that issue ALTER TABLE with the same NUMERIC and
 * TEXT types the table classes use.
 */
package im.doit.pro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import im.doit.pro.db.metadata.AgentErrorTable;
import im.doit.pro.db.metadata.BoxTable;
import im.doit.pro.db.metadata.ContactTable;
import im.doit.pro.db.metadata.DailyReviewTable;
import im.doit.pro.db.metadata.FilterTable;
import im.doit.pro.db.metadata.GoalTable;
import im.doit.pro.db.metadata.LastSyncLogTable;
import im.doit.pro.db.metadata.NoticeTable;
import im.doit.pro.db.metadata.OpLogTable;
import im.doit.pro.db.metadata.ProjectTable;
import im.doit.pro.db.metadata.PurchaseTable;
import im.doit.pro.db.metadata.SubTaskTable;
import im.doit.pro.db.metadata.TagTable;
import im.doit.pro.db.metadata.TaskCommentTable;
import im.doit.pro.db.metadata.TaskContextTable;
import im.doit.pro.db.metadata.TaskReviewInfoTable;
import im.doit.pro.db.metadata.TaskTable;
import im.doit.pro.db.metadata.UserTable;
import im.doit.pro.utils.PrefUtils;

public class DSQLiteOpenHelper extends SQLiteOpenHelper{
	
	private static final String DATABASE_NAME = "doitim.db";
	/**
	 * Raising this makes the framework call onUpgrade on existing files, so a matching oldVersion
	 * < 6 step must then be added. onCreate must already build the new schema, since fresh files
	 * skip onUpgrade entirely.
	 */
	private static final int VERSION = 5;
	
	private Context mContext;
	
	/**
	 * Package-private, so only code in im.doit.pro.db, such as Persist, constructs it; the file is
	 * not opened until getWritableDatabase or getReadableDatabase is called.
	 */
	DSQLiteOpenHelper(Context context){
		super(context, DATABASE_NAME, null, VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		new UserTable().create(db);
		new BoxTable().create(db);
		new FilterTable().create(db);
		new TaskContextTable().create(db);
		new GoalTable().create(db);
		new ProjectTable().create(db);
		new ContactTable().create(db);
		new TaskCommentTable().create(db);
		new SubTaskTable().create(db);
		new OpLogTable().create(db);
		new TaskTable().create(db);
		new TagTable().create(db);
		new DailyReviewTable().create(db);
		new TaskReviewInfoTable().create(db);
		new NoticeTable().create(db);
		new AgentErrorTable().create(db);
		new LastSyncLogTable().create(db);
		new PurchaseTable().create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		upgradeOn1414014(db, oldVersion);
		upgradeOn1414300(db, oldVersion);
		upgradeOn1414400(db, oldVersion);
		upgradeOn1414401(db, oldVersion);
	}

	private void upgradeOn1414014(SQLiteDatabase db, int oldVersion) {
		if (oldVersion < 2) {
			// Version 1 files lack last_sync_logs, so it is created here; fresh files get it from
			// onCreate instead.
			createSyncLogTable(db, oldVersion);

			addEstimatedTimeAndSpentTimeOnTask(db, oldVersion);

			addUUIDOnDailyReview(db, oldVersion);
			addDeferredOnTaskReviewInfo(db, oldVersion);

			PrefUtils.downloadAllAfterDBUpgrade(true);
		}
	}

	private void createSyncLogTable(SQLiteDatabase db, int oldVersion) {
		LastSyncLogTable table = new LastSyncLogTable();
		table.create(db);
	}

	private void addEstimatedTimeAndSpentTimeOnTask(SQLiteDatabase db,
			int oldVersion) {
		addIntegerColumn(db, "tasks", "estimated_time");
		addIntegerColumn(db, "tasks", "spent_time");
	}

	private void addUUIDOnDailyReview(SQLiteDatabase db, int oldVersion) {
		addStringColumn(db, DailyReviewTable.T_NAME, "uuid");
	}

	private void addDeferredOnTaskReviewInfo(SQLiteDatabase db, int oldVersion) {
		addStringColumn(db, "task_review_info", "deferred");
	}

	private void upgradeOn1414300(SQLiteDatabase db, int oldVersion) {
		if (oldVersion < 3) {
			PurchaseTable table = new PurchaseTable();
			table.create(db);
		}
	}

	private void upgradeOn1414400(SQLiteDatabase db, int oldVersion) {
		if (oldVersion < 4) {
			addUserEvernoteInfo(db);
			addTaskMedias(db);

			PrefUtils.downloadAllAfterDBUpgrade(true);
		}
	}

	private void upgradeOn1414401(SQLiteDatabase db, int oldVersion) {
		if (oldVersion < 5) {
			addProjectMedias(db);

			PrefUtils.downloadAllAfterDBUpgrade(true);
		}
	}

	private void addUserEvernoteInfo(SQLiteDatabase db) {
		addStringColumn(db, "users", "evernote");
	}

	private void addTaskMedias(SQLiteDatabase db) {
		addStringColumn(db, "tasks", "medias");
	}

	private void addProjectMedias(SQLiteDatabase db) {
		addStringColumn(db, ProjectTable.T_NAME, ProjectTable.Columns.MEDIAS);
	}

	/**
	 * Declares the column NUMERIC, matching DBaseTable.SQL_INTEGER; existing rows read NULL in the
	 * new column. Names are concatenated straight into the SQL, so only fixed identifiers belong
	 * here.
	 */
	private void addIntegerColumn(SQLiteDatabase db, String tableName,
			String columnName) {
		db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName
					+ " NUMERIC ;");
	}

	/**
	 * Same as addIntegerColumn but with TEXT affinity.
	 */
	private void addStringColumn(SQLiteDatabase db, String tableName,
			String columnName) {
		db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName
					+ " TEXT ;");
	}
}
