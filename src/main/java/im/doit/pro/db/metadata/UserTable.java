/*
 * Defines the users table, the largest schema here: identity and login fields, locale and time
 * settings, payment period, planning and review reminders, working and lunch hours, avatar, and
 * several free TEXT fields. create appends one definition per constant and passes the list to the
 * inherited create. Most values are TEXT, with NUMERIC for flags and a few numbers and BLOB for
 * the avatar.
 */
package im.doit.pro.db.metadata;

import android.database.sqlite.SQLiteDatabase;

public class UserTable extends DBaseTable {
	public static final String T_NAME = "users";
	
	/**
	 * Every constant listed here has a matching definition in create, in the same order; a new
	 * constant needs an entry there too, or the column is not created.
	 */
	public static class Columns extends DBaseColumns {
		public static final String EMAIL = "email";

		/**
		 * email and account each have a separate lower_ column, and create defines all four as
		 * TEXT, so code writing one of a pair must write its partner itself.
		 */
		public static final String LOWER_EMAIL = "lower_email";

		public static final String ACCOUNT = "account";

		public static final String LOWER_ACCOUNT = "lower_account";

		public static final String NICKNAME = "nickname";

		public static final String GENDER = "gender";

		public static final String LANGUAGE = "language";

		public static final String WEEK_START = "week_start";

		public static final String TIME_ZONE = "time_zone";

		/**
		 * offset is NUMERIC while time_zone is TEXT, so the two are read with different cursor
		 * getters.
		 */
		public static final String OFFSET = "offset";

		public static final String PAY_TYPE = "pay_type";

		public static final String PAY_START_AT = "pay_start_at";

		public static final String PAY_END_AT = "pay_end_at";

		public static final String EMAIL_TO_TASK_ADDRESS = "email_to_task_address";

		public static final String TIME_FORMAT = "time_format";

		public static final String DATE_FORMAT = "date_format";

		public static final String GOOGLE_CALENDAR = "google_calendar";

		public static final String DOIT_TOKEN = "doit_token";

		public static final String PROVIDER = "provider";

		public static final String DELETED = "deleted";

		/**
		 * 用户生日
		 */
		public static final String BIRTHDAY = "birthday";

		/**
		 * 是否需要提醒待办计划
		 */
		public static final String REMIND_DAILY_PLAN = "remind_daily_plan";

		/**
		 * 是否需要提醒每日回顾
		 */
		public static final String REMIND_DAILY_REVIEW = "remind_daily_review";

		/**
		 * 每日计划的时间
		 */
		public static final String DAILY_PLANNING_TIME = "daily_planning_time";

		/**
		 * 每日回顾的时间
		 */
		public static final String DAILY_REVIEW_TIME = "daily_review_time";

		/**
		 * 每周回顾时间
		 */
		public static final String WEEKLY_REVIEW_TIME = "weekly_review_time";

		/**
		 * 每周回顾日
		 */
		public static final String WEEKLY_REVIEW_DAY = "weekly_review_day";

		/**
		 * 工作开始时间
		 */
		public static final String WORKING_START_TIME = "working_start_time";

		/**
		 * 工作结束时间
		 */
		public static final String WORKING_END_TIME = "working_end_time";

		/**
		 * 午休开始时间
		 */
		public static final String LUNCH_BREAK_START_TIME = "lunch_break_start_time";

		/**
		 * 午休结束时间
		 */
		public static final String LUNCH_BREAK_END_TIME = "lunch_break_end_time";

		/**
		 * 周末是否需要提醒计划和回顾
		 */
		public static final String PLAN_REVIEW_REMIND_ON_WEEKENDS = "plan_review_remind_on_weekends";
		/**
		 * 用户头像ID
		 */
		public static final String AVATAR_ID = "avatar_id";
		/*
		 * 用户头像
		 */
		public static final String AVATAR = "avatar";
		
		/**
		 * remind, setting and evernote are TEXT columns with no fixed structure in this schema;
		 * their format is decided by the code that writes them.
		 */
		public static final String REMIND = "remind";
		
		public static final String SETTING = "setting";
		
		public static final String EVERNOTE = "evernote";
	}
	
	@Override
	protected String getTableName(){
		return T_NAME;
	}
	
	/**
	 * SQLite creates the columns in the order appended here. Every fragment ends in ", " except
	 * the last.
	 */
	public void create(SQLiteDatabase db) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("uuid TEXT, ");
		sqlBuilder.append(Columns.EMAIL + " TEXT, ");
		sqlBuilder.append(Columns.LOWER_EMAIL + " TEXT, ");
		sqlBuilder.append(Columns.ACCOUNT + " TEXT, ");
		sqlBuilder.append(Columns.LOWER_ACCOUNT + " TEXT, ");
		sqlBuilder.append(Columns.NICKNAME + " TEXT, ");
		sqlBuilder.append(Columns.GENDER + " TEXT, ");
		sqlBuilder.append(Columns.LANGUAGE + " TEXT, ");
		sqlBuilder.append(Columns.WEEK_START + " TEXT, ");
		sqlBuilder.append(Columns.TIME_ZONE + " TEXT, ");
		sqlBuilder.append(Columns.OFFSET + " NUMERIC, ");
		sqlBuilder.append(Columns.PAY_TYPE + " TEXT, ");
		// pay_start_at and pay_end_at are TEXT, unlike the NUMERIC birthday, so code reading them
		// must parse the string rather than take a number.
		sqlBuilder.append(Columns.PAY_START_AT + " TEXT, ");
		sqlBuilder.append(Columns.PAY_END_AT + " TEXT, ");
		sqlBuilder.append(Columns.EMAIL_TO_TASK_ADDRESS + " TEXT, ");
		// time_format is NUMERIC but date_format is TEXT, so the two settings are stored and read
		// differently.
		sqlBuilder.append(Columns.TIME_FORMAT + " NUMERIC, ");
		sqlBuilder.append(Columns.DATE_FORMAT + " TEXT, ");
		sqlBuilder.append(Columns.GOOGLE_CALENDAR + " TEXT, ");
		sqlBuilder.append(Columns.DOIT_TOKEN + " TEXT, ");
		sqlBuilder.append(Columns.PROVIDER + " TEXT, ");
		sqlBuilder.append(Columns.DELETED + " NUMERIC, ");
		sqlBuilder.append(Columns.BIRTHDAY + " NUMERIC, ");
		sqlBuilder.append(Columns.REMIND_DAILY_PLAN + " NUMERIC, ");
		sqlBuilder.append(Columns.REMIND_DAILY_REVIEW + " NUMERIC, ");
		// The daily, weekly, working and lunch times are all TEXT, so comparing them in SQL
		// compares strings rather than numbers.
		sqlBuilder.append(Columns.DAILY_PLANNING_TIME + " TEXT, ");
		sqlBuilder.append(Columns.DAILY_REVIEW_TIME + " TEXT, ");
		sqlBuilder.append(Columns.WEEKLY_REVIEW_TIME + " TEXT, ");
		sqlBuilder.append(Columns.WEEKLY_REVIEW_DAY + " TEXT, ");
		sqlBuilder.append(Columns.WORKING_START_TIME + " TEXT, ");
		sqlBuilder.append(Columns.WORKING_END_TIME + " TEXT, ");
		sqlBuilder.append(Columns.LUNCH_BREAK_START_TIME + " TEXT, ");
		sqlBuilder.append(Columns.LUNCH_BREAK_END_TIME + " TEXT, ");
		// A NUMERIC flag, like remind_daily_plan and remind_daily_review above it.
		sqlBuilder.append(Columns.PLAN_REVIEW_REMIND_ON_WEEKENDS + " NUMERIC, ");
		sqlBuilder.append(Columns.AVATAR_ID + " TEXT, ");
		// The only BLOB column in these tables; with BLOB affinity SQLite keeps the stored value
		// exactly as given, with no conversion.
		sqlBuilder.append(Columns.AVATAR + " BLOB, ");
		sqlBuilder.append(Columns.REMIND + " TEXT, ");
		sqlBuilder.append(Columns.SETTING + " TEXT, ");
		// The final definition has no trailing comma; appending a column means adding one here
		// first.
		sqlBuilder.append(Columns.EVERNOTE + " TEXT ");
		create(db, sqlBuilder);
	}
}
