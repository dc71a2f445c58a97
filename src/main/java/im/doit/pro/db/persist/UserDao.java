/*
 * Stores user accounts in the users table and keeps the current user held by DoitApp in step with
 * edits. Writes go through batchCreateOrUpdate, which upserts one user by uuid inside a
 * transaction, or through updateAndSaveLog and the avatar methods. Those methods also record an
 * entry in the OpLogDao taken from DoitApp.persist(). Reads look a user up by lowercased email or
 * account, map columns by name and decode the stored avatar blob into a bitmap. Only update logs
 * are written; the list upsert and the create and delete log hooks throw RuntimeException.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.User;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class UserDao extends DBaseDao<User> {

	public UserDao(SQLiteDatabase db) {
		super("users", db);
	}

	// ------------------------------------------------------------ Write
	//

	@Override
	@Deprecated
	public void batchCreateOrUpdate(ArrayList<User> obj) {
		// Always throws; callers must use the single-user overload below.
		throw new RuntimeException("don't user this method.");
	}

	/**
	 * Null is ignored. The existence check and the write run in one transaction, so the
	 * insert-or-update decision and the write commit together; the update passes true here, unlike
	 * updateAndSaveLog, which passes false.
	 */
	public void batchCreateOrUpdate(User obj) {
		if (obj == null) {
			return;
		}
		try {
			db.beginTransaction();

			if (isExistedByUUID(obj.getUuid())) {
				update(obj, uuidClause(obj.getUuid()).toString(), true);
			} else {
				this.create(obj, true);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// ------------------------------------------------------------ Read
	//

	public User findCurrentUser(String emailOrAccount) {
		// Null or empty input returns null without touching the database.
		if (StringUtils.isEmpty(emailOrAccount)) {
			return null;
		}

		emailOrAccount = emailOrAccount.toLowerCase();
		SQLBuilder sb = new SQLBuilder();
		sb.append("lower_email").eq(emailOrAccount);
		User user = findOne(sb.toString());
		// Email is tried first, and the same string is looked up as an account name only when no
		// row matches. An email match therefore wins if both could match.
		if (user == null) {
			sb = new SQLBuilder();
			sb.append("lower_account").eq(emailOrAccount);
			user = findOne(sb.toString());
		}
		return user;
	}

	/**
	 * Writes only the avatar blob for the row matching userId. objectToContentValues never
	 * includes avatar, so ordinary creates and updates leave this column alone.
	 */
	public void updateAvatar(String userId, byte[] data) {
		ContentValues cv = new ContentValues();
		cv.put("avatar", data);
		db.update(tableName, cv, uuidClause(userId).toString(), null);
		// The decoded bitmap is set on whichever user DoitApp currently holds. With null data the
		// column is cleared, but the in-memory bitmap is kept.
		if (DoitApp.user() != null && data != null) {
			DoitApp.user().setAvatar(
					BitmapFactory.decodeByteArray(data, 0, data.length));
		}
	}

	// ------------------------------------------------------------ Update
	//

	public void updataAvatarAndSaveLog(String userId, byte[] data) {
		// The blob is saved first, then an avatar-type op log entry is recorded for userId.
		updateAvatar(userId, data);
		OpLogDao opLogDao = DoitApp.persist().opLogDao;
		opLogDao.saveUser(userId, OpLog.OpType.avatar);
	}

	@Override
	public void updateAndSaveLog(User obj) {
		// Stamps the update time, writes with usn false, then makes obj the app's current user
		// before logging, so the in-memory user matches the row just written.
		obj.setUpdated(Calendar.getInstance());
		update(obj, false);
		DoitApp.setUser(obj);

		saveUpdateLog(obj.getUuid());
	}

	/**
	 * Clearing goes through updateAndSaveLog, so it also logs an update and replaces DoitApp's
	 * current user with this object.
	 */
	public void clearEvernote(User user) {
		user.setEvernote(null);
		updateAndSaveLog(user);
	}

	// ------------------------------------------------------------ Override
	//

	@Deprecated
	@Override
	protected void saveDeleteLog(String uuid) {
		// User deletes are not logged from this class; the call always throws.
		throw new RuntimeException("don't user this method.");
	}

	@Override
	protected void saveUpdateLog(String uuid) {
		// Records an update-type op log for the user through the shared OpLogDao.
		OpLogDao opLogDao = DoitApp.persist().opLogDao;
		opLogDao.saveUser(uuid, OpLog.OpType.update);
	}

	@Deprecated
	@Override
	protected void saveCreateLog(String uuid) {
		// User creates are not logged from this class; the call always throws.
		throw new RuntimeException("don't user this method.");
	}

	@Override
	@Deprecated
	protected String order() {
		return null;
	}

	@Override
	protected String[] colunms() {
		// cursorToObject looks columns up by name, so this order need not match it. avatar is
		// listed here although objectToContentValues does not write it.
		return new String[] { "uuid", "created", "updated", "usn",
				"email", "lower_email", "account", "lower_account",
				"nickname", "gender", "language", "week_start",
				"time_zone", "offset", "pay_type", "pay_start_at",
				"pay_end_at", "email_to_task_address", "time_format",
				"date_format", "google_calendar", "doit_token",
				"provider", "deleted", "birthday",
				"remind_daily_plan", "remind_daily_review",
				"daily_planning_time", "daily_review_time",
				"weekly_review_time", "weekly_review_day",
				"working_start_time", "working_end_time",
				"lunch_break_start_time", "lunch_break_end_time",
				"plan_review_remind_on_weekends", "avatar_id",
				"avatar", "remind", "setting", "evernote" };
	}

	@Override
	protected User cursorToObject(Cursor cursor) {
		User obj = new User();
		// getColumnIndex returns -1 for a column missing from the query, so every name read here
		// must appear in the fetched projection.
		obj.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
		obj.setCreated(DateUtils.convertToDate(cursor.getLong(cursor
				.getColumnIndex("created"))));
		obj.setUpdated(DateUtils.convertToDate(cursor.getLong(cursor
				.getColumnIndex("updated"))));
		obj.setUsn(cursor.getLong(cursor.getColumnIndex("usn")));
		obj.setEmail(cursor.getString(cursor.getColumnIndex("email")));
		obj.setLowerEmail(cursor.getString(cursor
				.getColumnIndex("lower_email")));
		obj.setAccount(cursor.getString(cursor.getColumnIndex("account")));
		obj.setLowerAccount(cursor.getString(cursor
				.getColumnIndex("lower_account")));
		obj.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
		obj.setGender(cursor.getString(cursor.getColumnIndex("gender")));
		obj.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
		obj.setWeekStart(cursor.getString(cursor
				.getColumnIndex("week_start")));
		obj.setTimezone(cursor.getString(cursor.getColumnIndex("time_zone")));
		obj.setOffset(cursor.getDouble(cursor.getColumnIndex("offset")));
		obj.setPayType(cursor.getString(cursor.getColumnIndex("pay_type")));
		obj.setPayStartAt(DateUtils.convertToDate(cursor.getLong(cursor
				.getColumnIndex("pay_start_at"))));
		obj.setPayEndAt(DateUtils.convertToDate(cursor.getLong(cursor
				.getColumnIndex("pay_end_at"))));
		obj.setEmailToTaskAddress(cursor.getString(cursor
				.getColumnIndex("email_to_task_address")));
		obj.setTimeFormat(cursor.getInt(cursor.getColumnIndex("time_format")));
		obj.setDateFormat(cursor.getString(cursor
				.getColumnIndex("date_format")));
		obj.setGoogleCalendar(cursor.getString(cursor
				.getColumnIndex("google_calendar")));
		obj.setDoitToken(cursor.getString(cursor
				.getColumnIndex("doit_token")));
		obj.setProvider(cursor.getString(cursor.getColumnIndex("provider")));
		obj.setDeleted(DateUtils.convertToDate(cursor.getLong(cursor
				.getColumnIndex("deleted"))));
		obj.setBirthday(DateUtils.convertToDate(cursor.getLong(cursor
				.getColumnIndex("birthday"))));

		// Flags stored as integers are turned back into booleans through intToBoolean.
		obj.setRemindDailyPlan(intToBoolean(cursor.getInt(cursor
				.getColumnIndex("remind_daily_plan"))));
		obj.setRemindDailyReview(intToBoolean(cursor.getInt(cursor
				.getColumnIndex("remind_daily_review"))));
		obj.setDailyPlanningTime(cursor.getString(cursor
				.getColumnIndex("daily_planning_time")));
		obj.setDailyReviewTime(cursor.getString(cursor
				.getColumnIndex("daily_review_time")));
		obj.setWeeklyReviewTime(cursor.getString(cursor
				.getColumnIndex("weekly_review_time")));
		obj.setWeeklyReviewDay(cursor.getInt(cursor
				.getColumnIndex("weekly_review_day")));
		obj.setWorkingStartTime(cursor.getString(cursor
				.getColumnIndex("working_start_time")));
		obj.setWorkingEndTime(cursor.getString(cursor
				.getColumnIndex("working_end_time")));
		obj.setLunchBreakStartTime(cursor.getString(cursor
				.getColumnIndex("lunch_break_start_time")));
		obj.setLunchBreakEndTime(cursor.getString(cursor
				.getColumnIndex("lunch_break_end_time")));
		obj.setPlanReviewRemindOnWeekends(intToBoolean(cursor.getInt(cursor
				.getColumnIndex("plan_review_remind_on_weekends"))));

		obj.setAvatarId(cursor.getString(cursor.getColumnIndex("avatar_id")));
		// A NULL blob leaves the avatar unset instead of decoding an empty array.
		byte[] cursorBlob = cursor.getBlob(cursor.getColumnIndex("avatar"));
		if (cursorBlob != null) {
			obj.setAvatar(BitmapFactory.decodeByteArray(cursorBlob, 0,
					cursorBlob.length));
		}
		obj.setRemind(cursor.getString(cursor.getColumnIndex("remind")));
		obj.setSetting(cursor.getString(cursor.getColumnIndex("setting")));
		// Evernote data is read as the raw string in the evernote column and passed to
		// setJsonEvernote.
		obj.setJsonEvernote(cursor.getString(cursor
				.getColumnIndex("evernote")));
		return obj;
	}

	@Override
	protected ContentValues objectToContentValues(User obj, boolean syn) {
		ContentValues values = new ContentValues();
		values.put("uuid", obj.getUuid());
		values.put("created", DateUtils.convertToLong(obj.getCreated()));
		values.put("updated", DateUtils.convertToLong(obj.getUpdated()));
		values.put("email", obj.getEmail());
		values.put("lower_email", obj.getLowerEmail());
		values.put("account", obj.getAccount());
		values.put("lower_account", obj.getLowerAccount());
		values.put("nickname", obj.getNickname());
		values.put("gender", obj.getGender());
		values.put("language", obj.getLanguage());
		values.put("week_start", obj.getWeekStart());
		values.put("time_zone", obj.getTimezone());
		values.put("offset", obj.getOffset());
		values.put("pay_type", obj.getPayType());
		values.put("pay_start_at", DateUtils.convertToLong(obj.getPayStartAt()));
		values.put("pay_end_at", DateUtils.convertToLong(obj.getPayEndAt()));
		values.put("email_to_task_address", obj.getEmailToTaskAddress());
		values.put("time_format", obj.getTimeFormat());
		values.put("date_format", obj.getDateFormat());
		values.put("google_calendar", obj.getGoogleCalendar());
		values.put("doit_token", obj.getDoitToken());
		values.put("provider", obj.getProvider());
		values.put("deleted", DateUtils.convertToLong(obj.getDeleted()));
		values.put("birthday", DateUtils.convertToLong(obj.getBirthday()));

		// SQLite binds the booleans as integers 1 or 0, matching the getInt reads in
		// cursorToObject.
		values.put("remind_daily_plan", obj.isRemindDailyPlan());
		values.put("remind_daily_review", obj.isRemindDailyReview());
		values.put("daily_planning_time", obj.getDailyPlanningTime());
		values.put("daily_review_time", obj.getDailyReviewTime());
		values.put("weekly_review_time", obj.getWeeklyReviewTime());
		values.put("weekly_review_day", obj.getWeeklyReviewDay());
		values.put("working_start_time", obj.getWorkingStartTime());
		values.put("working_end_time", obj.getWorkingEndTime());
		values.put("lunch_break_start_time", obj.getLunchBreakStartTime());
		values.put("lunch_break_end_time", obj.getLunchBreakEndTime());
		values.put("plan_review_remind_on_weekends",
				obj.isPlanReviewRemindOnWeekends());

		values.put("avatar_id", obj.getAvatarId());
		values.put("remind", obj.getRemind());
		values.put("setting", obj.getSetting());
		values.put("evernote", obj.getJsonEvernote());

		// usn is written only when syn is true. Otherwise the key is absent, so an update keeps
		// the stored usn.
		if (syn) {
			values.put("usn", obj.getUsn());
		}
		return values;
	}

}
