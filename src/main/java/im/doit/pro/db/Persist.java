/*
 * Gives the rest of the app one entry point to local storage. It opens doitim.db through
 * DSQLiteOpenHelper and hands the same writable connection to one DAO per table, exposed as public
 * fields. Construction opens the database at once, which triggers table creation or upgrade on
 * first use, so the first new Persist may do schema work. clear empties every table's rows while
 * keeping the schema and the DAOs usable.
 */
package im.doit.pro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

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
import im.doit.pro.db.persist.AgentErrorDao;
import im.doit.pro.db.persist.BoxDao;
import im.doit.pro.db.persist.ContactDao;
import im.doit.pro.db.persist.DailyReviewDao;
import im.doit.pro.db.persist.FilterDao;
import im.doit.pro.db.persist.GoalDao;
import im.doit.pro.db.persist.LastSyncLogDao;
import im.doit.pro.db.persist.NoticeDao;
import im.doit.pro.db.persist.OpLogDao;
import im.doit.pro.db.persist.ProjectDao;
import im.doit.pro.db.persist.PurchaseDao;
import im.doit.pro.db.persist.SubTaskDao;
import im.doit.pro.db.persist.TagDao;
import im.doit.pro.db.persist.TaskCommentDao;
import im.doit.pro.db.persist.TaskContextDao;
import im.doit.pro.db.persist.TaskDao;
import im.doit.pro.db.persist.TaskReviewInfoDao;
import im.doit.pro.db.persist.UserDao;

public class Persist {
	
	private Context mContext;
	
	/**
	 * Cached connection shared by every DAO built in the constructor; each Persist instance opens
	 * its own helper and connection.
	 */
	private SQLiteDatabase db;
	
	public UserDao userDao;
	public BoxDao boxDao;
	public FilterDao filterDao;
	public TaskContextDao taskContextDao;
	public GoalDao goalDao;
	public ProjectDao projectDao;
	public ContactDao contactDao;
	public TaskCommentDao taskCommentDao;
	public SubTaskDao subTaskDao;
	public OpLogDao opLogDao;
	public TaskDao taskDao;
	public TagDao tagDao;
	public DailyReviewDao dailyReviewDao;
	public TaskReviewInfoDao taskReviewInfoDao;
	public NoticeDao noticeDao;
	public AgentErrorDao agentErrorDao;
	public LastSyncLogDao lastSyncLogDao;
	public PurchaseDao purchaseDao;
	
	public Persist(Context context){
		mContext = context;
		// Must run before the DAO constructors below, since each of them receives this connection.
		db = db();
		userDao = new UserDao(db);
		boxDao = new BoxDao(db);
		filterDao = new FilterDao(db);
		taskContextDao = new TaskContextDao(db);
		goalDao = new GoalDao(db);
		projectDao = new ProjectDao(db);
		contactDao = new ContactDao(db);
		taskCommentDao = new TaskCommentDao(db);
		subTaskDao = new SubTaskDao(db);
		opLogDao = new OpLogDao(db);
		taskDao = new TaskDao(db);
		tagDao = new TagDao(db);
		dailyReviewDao = new DailyReviewDao(db);
		taskReviewInfoDao = new TaskReviewInfoDao(db);
		noticeDao = new NoticeDao(db);
		agentErrorDao = new AgentErrorDao(db);
		lastSyncLogDao = new LastSyncLogDao(db);
		purchaseDao = new PurchaseDao(db);
	}
	
	/**
	 * Lazily opens the writable database once per instance and returns the cached handle
	 * afterwards. getWritableDatabase throws if the file cannot be opened, created or upgraded.
	 */
	public SQLiteDatabase db(){
		if(db == null)
			db = new DSQLiteOpenHelper(mContext).getWritableDatabase();
		return db;
	}
	
	public void clear(){
		// A null where clause deletes every row. Tables are named by the same strings or T_NAME
		// constants used at creation, so renaming a table means updating both places.
		// AUTOINCREMENT counters for _id are not reset by a delete.
		db().delete("users", null, null);
		db().delete(BoxTable.T_NAME, null, null);
		db().delete(FilterTable.T_NAME, null, null);
		db().delete("task_contexts", null, null);
		db().delete(GoalTable.T_NAME, null, null);
		db().delete(ProjectTable.T_NAME, null, null);
		db().delete(ContactTable.T_NAME, null, null);
		db().delete("task_comments", null, null);
		db().delete("subtasks", null, null);
		db().delete(OpLogTable.T_NAME, null, null);
		db().delete("tasks", null, null);
		db().delete("tags", null, null);
		db().delete(DailyReviewTable.T_NAME, null, null);
		db().delete("task_review_info", null, null);
		db().delete(NoticeTable.T_NAME, null, null);
		db().delete(AgentErrorTable.T_NAME, null, null);
		db().delete(LastSyncLogTable.T_NAME, null, null);
		db().delete(PurchaseTable.T_NAME, null, null);
	}
}
