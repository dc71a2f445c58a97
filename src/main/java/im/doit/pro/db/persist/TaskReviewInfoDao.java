/*
 * Persists per-task review entries in the task_review_info table. Each row is keyed by extra_uuid
 * (the daily review's uuid), uuid and repeat_no. batchCreateOrUpdate replaces a daily review's
 * whole set inside one transaction, while saveOrUpdate upserts each entry and stamps its created
 * and updated times. Both decide between insert and update through isExistedByUUID, which uses the
 * same WHERE clause from uuidClause as the update override. The operation-log hooks inherited from
 * DBaseDao are overridden with bodies that write no log.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.TaskReviewInfo;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskReviewInfoDao extends DBaseDao<TaskReviewInfo> {

	public TaskReviewInfoDao(SQLiteDatabase db) {
		super("task_review_info", db);
	}

	// ------------------------------------------------------------ Override
	//

	@Override
	protected String order() {
		return null;
	}

	@Override
	protected String[] colunms() {
		// cursorToObject reads columns 0 to 9 by position, so this order must stay in step with
		// it: index 2 is extra_uuid and index 9 is deferred.
		return new String[] { "uuid", "repeat_no",
				"extra_uuid", "completed", "trashed",
				"archived", "deleted", "spent_time",
				"estimated_time", "deferred" };
	}

	@Override
	protected ContentValues objectToContentValues(TaskReviewInfo obj,
			boolean syn) {
		ContentValues values = new ContentValues();
		values.put("uuid", obj.getUuid());
		values.put("repeat_no", obj.getRepeatNo());
		// The daily review's uuid is stored under the extra_uuid column, which every lookup in
		// this class filters on.
		values.put("extra_uuid", obj.getDailyReviewUuid());
		values.put("completed", DateUtils.convertToLong(obj.getCompleted()));
		values.put("trashed", DateUtils.convertToLong(obj.getTrashed()));
		values.put("archived", DateUtils.convertToLong(obj.getArchived()));
		values.put("deleted", DateUtils.convertToLong(obj.getDeleted()));
		values.put("spent_time", obj.getSpentTime());
		values.put("estimated_time", obj.getEstimatedTime());
		// SQLite stores the boolean as an integer, which is why cursorToObject reads column 9 with
		// getInt and intToBoolean.
		values.put("deferred", obj.isDeferred());
		return values;
	}

	@Override
	protected TaskReviewInfo cursorToObject(Cursor cursor) {
		TaskReviewInfo obj = new TaskReviewInfo();
		obj.setUuid(cursor.getString(0));
		obj.setRepeatNo(cursor.getString(1));
		obj.setDailyReviewUuid(cursor.getString(2));
		obj.setCompleted(DateUtils.convertToDate(cursor.getLong(3)));
		obj.setTrashed(DateUtils.convertToDate(cursor.getLong(4)));
		obj.setArchived(DateUtils.convertToDate(cursor.getLong(5)));
		obj.setDeleted(DateUtils.convertToDate(cursor.getLong(6)));
		obj.setSpentTime(cursor.getInt(7));
		obj.setEstimatedTime(cursor.getInt(8));
		obj.setDeferred(intToBoolean(cursor.getInt(9)));
		return obj;
	}

	// ------------------------------------------------------------ Save
	//

	public void batchCreateOrUpdate(String dailyReviewUuid,
			ArrayList<TaskReviewInfo> list) {
		// An empty or null list returns before the delete below, so the review's existing rows are
		// left in place rather than cleared.
		if (CollectionUtils.isEmpty(list)) {
			return;
		}

		try {
			db.beginTransaction();

			SQLBuilder sb = new SQLBuilder();
			sb.append("extra_uuid").eq(dailyReviewUuid);
			String uuidClause = sb.toString();
			// Every row of this daily review is removed first, so entries missing from the list
			// disappear. The delete and the inserts share one transaction, so a failure rolls back
			// to the old set.
			db.delete(tableName, uuidClause, null);

			for (TaskReviewInfo obj : list) {
				if (obj == null) {
					continue;
				}
				// Each entry is pointed at dailyReviewUuid before the lookup, so the existence
				// check and the stored extra_uuid both use the argument, not the value the object
				// carried.
				obj.setDailyReviewUuid(dailyReviewUuid);
				// After the delete, this finds only rows inserted earlier in this loop. A second
				// entry with the same uuid and repeat number updates that row instead of adding
				// another.
				if (isExistedByUUID(dailyReviewUuid, obj.getUuid(),
						obj.getRepeatNo())) {
					update(obj, uuidClause(dailyReviewUuid,
							obj.getUuid(), obj.getRepeatNo()).toString(), true);
				} else {
					this.create(obj, true);
				}
			}
			// Without this call, endTransaction rolls everything back, including the delete.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void saveOrUpdate(ArrayList<TaskReviewInfo> list) {
		if (CollectionUtils.isEmpty(list)) {
			return;
		}
		for (TaskReviewInfo review : list) {
			// Unlike batchCreateOrUpdate, this uses each entry's own daily review uuid, deletes
			// nothing and runs without a transaction.
			if (isExistedByUUID(review.getDailyReviewUuid(), review.getUuid(),
					review.getRepeatNo())) {
				review.setUpdated(Calendar.getInstance());
				this.update(review, false);
			} else {
				review.setCreated(Calendar.getInstance());
				review.setUpdated(Calendar.getInstance());
				this.create(review, false);
			}
		}
	}

	// ------------------------------------------------------------ Update
	//

	@Override
	protected void update(TaskReviewInfo review, boolean usn) {
		// Routes every update through the three-part key, so only the row for this daily review,
		// task and repeat number changes.
		super.update(
				review,
				uuidClause(review.getDailyReviewUuid(), review.getUuid(),
						review.getRepeatNo()).toString().toString(), usn);
	}

	@Override
	protected void createAndSaveLog(TaskReviewInfo obj) {
		new Thread("Don't use this method");
	}

	@Override
	public void updateAndSaveLog(TaskReviewInfo obj) {
		new Thread("Don't use this method");
	}

	// ------------------------------------------------------------ Read
	//

	public ArrayList<TaskReviewInfo> findByDailyReview(
			String dailyReviewUuid) {
		SQLBuilder sb = new SQLBuilder();
		sb.append("extra_uuid").eq(dailyReviewUuid);
		return findList(sb.toString());
	}

	// ------------------------------------------------------------ Private
	//

	private boolean isExistedByUUID(String dailyReviewUuid, String uuid,
			String repeatNo) {
		boolean result = false;
		String where = uuidClause(dailyReviewUuid, uuid, repeatNo).toString();
		// Only the uuid column is fetched; a row count above zero means the key exists.
		Cursor query = db.query(tableName, new String[] { "uuid" }, where,
				null, null, null, null);
		if (query.getCount() > 0) {
			result = true;
		}
		query.close();
		return result;
	}

	/**
	 * Builds the key filter. A null or empty repeatNo becomes repeat_no IS NULL, so uuid "a" with
	 * repeatNo "" matches only the row whose repeat_no is NULL, while repeatNo "2" matches
	 * repeat_no equal to "2".
	 */
	private SQLBuilder uuidClause(String dailyReviewUuid, String uuid,
			String repeatNo) {
		SQLBuilder sb = new SQLBuilder();
		sb.append("extra_uuid").eq(dailyReviewUuid);
		sb.and("uuid").eq(uuid);
		if (StringUtils.isEmpty(repeatNo)) {
			sb.and("repeat_no").isNull();
		} else {
			sb.and("repeat_no").eq(repeatNo);
		}
		return sb;
	}

	// ------------------------------------------------------------ Disable
	//
	@Override
	protected void saveDeleteLog(String uuid) {
		new Thread("Don't use this method");
	}

	@Override
	protected void saveUpdateLog(String uuid) {
		new Thread("Don't use this method");
	}

	@Override
	protected void saveCreateLog(String uuid) {
		new Thread("Don't use this method");
	}
}
