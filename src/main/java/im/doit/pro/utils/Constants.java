/*
 * Holds shared constant values: string codes for servers, login and account types, filters,
 * project status, boxes and dialog tags. It also holds integer priorities, date format patterns,
 * position bounds for ordering, and arrays of string resource ids indexed by day, month or week.
 * Several defaults are defined by pointing at another constant, so changing the target changes the
 * default too.
 */
package im.doit.pro.utils;

import im.doit.pro.v4.R;

public class Constants {
	
	public static final String SERVER_CHINA = "china";
	public static final String SERVER_JAPAN  = "japan";

	public static final String SERVER_DEFAULT  = SERVER_JAPAN;
	
	public static final String LOGIN_TYPE_DOIT = "DOIT";
	public static final String LOGIN_TYPE_GOOGLE = "GOOGLE";
	
	public static final String FEEDBACK_TYPE_BUG = "bug";
	public static final String FEEDBACK_TYPE_FEATURE = "feature";
	
	public static final String ACCOUNT_TYPE_TRY_PRO = "trypro";
	public static final String ACCOUNT_TYPE_PRO = "pro";
	public static final String ACCOUNT_TYPE_STANDARD = "standard";

    /**
     * Position bounds stay just inside the long range: MAX_POS is Long.MAX_VALUE minus 1 and
     * MIN_POS is Long.MIN_VALUE plus 2.
     */
    public static final long INIT_POS = 0l;
    public static final long MAX_POS = Long.MAX_VALUE - 1;
    public static final long MIN_POS = Long.MIN_VALUE + 2;
    /**
     * Math.pow returns a double; 2 to the 20th is exact in a double, so the cast gives 1048576.
     */
    public static final long GAP = (long)Math.pow(2, 20);
    public static final long MAX_DELTA = 80l;
    public static final long MIN_DELTA = 20l;
    public static final long MIN_GAP = 100l;

	/**
	 * Priorities rise with the number, from 0 for none to 3 for high.
	 */
	public static final int PRI_NONE = 0;
	public static final int PRI_LOW = 1;
	public static final int PRI_MEDIUM = 2;
	public static final int PRI_HIGH = 3;

	public static final String MEDIA_TYPE_EVERNOTE = "evernote";
	
	public static final int HOUR_TIME_12 = 12;
	public static final int HOUR_TIME_24 = 24;
	
	public static final String WEEK_START_MONDAY = "Monday";
	public static final String WEEK_START_SATURDAY = "Saturday";
	public static final String WEEK_START_SUNDAY = "Sunday";
	public static final String WEEK_START_DEFAULT = WEEK_START_MONDAY;
	
	public static final int HOUR_TIME_DEFAULT = HOUR_TIME_24;
	
	public static final int EVERNOTE_MAX_COUNT = 5;
	/**
	 * In SimpleDateFormat pattern syntax, the Z here writes a numeric zone offset such as +0900,
	 * and FORMAT_REPEAT_NO gives eight digits: year, then month, then day.
	 */
	public static final String FORMAT_DATE_TIME_Z= "yyyy-MM-dd HH:mm:ss Z";
	public static final String FORMAT_DATE= "yyyy/MM/dd";
	public static final String FORMAT_WORKING_HOURS= "HH:mm";
	public static final String FORMAT_REPEAT_NO= "yyyyMMdd";
	public static final String FORMAT_DAILY_PLAN= "HH:mm";
	public static final String FORMAT_DAILY_REVIEW= "HH:mm";
	
	public static final String FILTER_IN = "in";
	public static final String FILTER_NIN = "nin";
	public static final String FILTER_COMPLETED = "completed";
	
	public static final String FITLER_UNCOMPLETD= "uncompleted";
	
	public static final String PROJECT_STATUS_INACTIVE = "inactive";
	public static final String PROJECT_STATUS_ACTIVE= "active";
	
	public static final String REMINDER_POPUP_STYLE_DETAIL_POP= "detail_pop";
	public static final String REMINDER_POPUP_STYLE_TITLE_POP= "title_pop";
	
	public static final String REMINDER_POPUP_STYLE_DEFAULT= REMINDER_POPUP_STYLE_TITLE_POP;

	public static final String BOX_TODAY = "today";
	public static final String BOX_TOMORROW = "tomorrow";
	public static final String BOX_THIS_MONTH = "this_month";
	public static final String BOX_NEXT_MONTH = "next_month";
	public static final String BOX_THIS_WEEK = "this_week";
	public static final String BOX_NEXT_WEEK = "next_week";
	public static final String BOX_THIS_WORKDAY = "this_workday";
	public static final String BOX_NEXT_WORKDAY = "next_workday";
	
	public static final String DIALOG_TAG_TRANSPARENT_PROGRESS = "DIALOG_TAG_TRANSPARENT_PROGRESS";
	public static final String DIALOG_TAG_GCAL_NOT_GOOGLE_TOKEN = "DIALOG_TAG_GCAL_NOT_GOOGLE_TOKEN";
	public static final String DIALOG_TAG_GCAL_RESULT = "DIALOG_TAG_GCAL_RESULT";
	public static final String DIALOG_TAG_EMPTY_TASKS = "DIALOG_TAG_EMPTY_TASKS";
	public static final String DIALOG_TAG_TIMEZONE_DIFF = "DIALOG_TAG_TIMEZONE_DIFF";
	public static final String DIALOG_TAG_ARCHIVE_TASKS = "DIALOG_TAG_ARCHIVE_TASKS";

	/**
	 * Index 0 is Sunday, so a java.util.Calendar DAY_OF_WEEK value, where SUNDAY is 1, needs one
	 * subtracted before indexing; DAY_OF_WEEK_SHORT and its widget form use the same order.
	 */
	public static final int[] DAY_OF_WEEK_FORMAT = {R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday};
	/**
	 * Index 0 is January, which matches the zero-based Calendar.MONTH value directly.
	 */
	public static final int[] MONTH_FORMAT = {R.string.jan_formatter, R.string.feb_formatter, R.string.mar_formatter, R.string.apr_formatter, R.string.may_formatter, R.string.jun_formatter, R.string.jul_formatter, R.string.aug_formatter,
			R.string.sep_formatter, R.string.oct_formatter, R.string.nov_formatter, R.string.dec_formatter};
	/**
	 * Index 0 is last, and indexes 1 to 4 are first to fourth; REPEATER_MONTHLY_WEEKS keeps the
	 * same order.
	 */
	public static final int[] RPEATER_MONTHLY_WEEK_FORMAT = {R.string.last_formatter, R.string.first_formatter, R.string.second_formatter, R.string.third_formatter, R.string.fourth_formatter};
	/**
	 * Holds three entries, last1 to last3, at indexes 0 to 2.
	 */
	public static final int[] REPEATER_MONTHLY_LAST_DAYS_FORMAT = {R.string.last1, R.string.last2, R.string.last3};
	public static final int[] REPEATER_MONTHLY_WEEKS = {R.string.week_last, R.string.week_first, R.string.week_second, R.string.week_third, R.string.week_fouth};
	
	/**
	 * Colors are written as hex RGB text in the form android.graphics.Color.parseColor accepts.
	 */
	public static final String WIDGET_BG_BLACK = "#000000";
	public static final String WIDGET_BG_WHITE = "#ffffff";
	public static int[] DAY_OF_WEEK_SHORT = new int[] {R.string.sun, R.string.mon, R.string.tue, R.string.wed,
		R.string.thu, R.string.fri, R.string.sat};
	public static int[] DAY_OF_WEEK_SHORT_FOR_WIDGET = new int[] {R.string.sun_widget, R.string.mon_widget, R.string.tue_widget, R.string.wed_widget,
		R.string.thu_widget, R.string.fri_widget, R.string.sat_widget};

	public static final String NOTIFICATION_CHANNEL_REMINDER = "DOITIM-REMINDER";
	public static final String NOTIFICATION_CHANNEL_MESSAGE = "DOITIM-MESSAGE";
	public static final String NOTIFICATION_CHANNEL_SMARTADD = "DOITIM-SMARTADD";

	/**
	 * A format string with two %s slots, filled in order with a subscription SKU and then a
	 * package name.
	 */
	public static final String PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL = "https://play.google.com/store/account/subscriptions?sku=%s&package=%s";
}
