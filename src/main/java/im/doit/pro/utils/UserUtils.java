/*
 * Static helpers over the current user held by DoitApp.user(). Setters change a preference on that
 * shared object and at once persist it through userDao.updateAndSaveLog. Getters read it back and
 * fall back to yyyy-MM-dd dates, 24-hour time or a Monday week start when the user or the value is
 * absent. Pro status is worked out from the payment dates, the language code comes from local
 * settings, and week-start strings become java.util.Calendar day constants.
 */
package im.doit.pro.utils;

import im.doit.pro.activity.DoitApp;

import java.util.Calendar;
import java.util.TimeZone;

public class UserUtils {

	/**
	 * 保存周起始
	 */
	public static void saveWeekStart(boolean isWeekStartSunday) {
		// Only these two strings are written here; getDayOfWeekStart also understands "Saturday",
		// but nothing in this class stores it.
		if (isWeekStartSunday) {
			DoitApp.user().setWeekStart("Sunday");
		} else {
			DoitApp.user().setWeekStart("Monday");
		}
		// The user object is changed in place first, so the persist call afterwards saves the new
		// value; the other save methods follow the same order.
		DoitApp.persist().userDao.updateAndSaveLog(DoitApp.user());
	}

	/**
	 * 保存date format
	 */
	public static void saveDateFormat(String dateFormat) {
		DoitApp.user().setDateFormat(dateFormat);
		DoitApp.persist().userDao.updateAndSaveLog(DoitApp.user());
	}

	/**
	 * 保存time format
	 */
	public static void saveTimeFormat(int timeFormat) {
		DoitApp.user().setTimeFormat(timeFormat);
		DoitApp.persist().userDao.updateAndSaveLog(DoitApp.user());
	}

	/**
	 * 返回date format
	 */
	public static String getDateFormat() {
		String dateFormat = null;
		if (DoitApp.user() != null) {
			dateFormat = DoitApp.user().getDateFormat();
		}

		// Stored formats use lowercase mm. They are rewritten with uppercase MM because in
		// java.text.SimpleDateFormat patterns mm means minutes and MM means months. A null user or
		// an unknown value falls through to yyyy-MM-dd.
		if ("yyyy-mm-dd".equals(dateFormat)) {
			return "yyyy-MM-dd";
		} else if ("mm/dd/yyyy".equals(dateFormat)) {
			return "MM/dd/yyyy";
		} else if ("dd/mm/yyyy".equals(dateFormat)) {
			return "dd/MM/yyyy";
		}

		return "yyyy-MM-dd";
	}

	/**
	 * 返回month day format
	 */
	public static String getMonthDayFormat() {
		String dateFormat = null;
		if (DoitApp.user() != null) {
			dateFormat = DoitApp.user().getDateFormat();
		}

		// Reads the same stored values as getDateFormat and keeps only month and day in the
		// matching order, e.g. dd/mm/yyyy gives dd/MM.
		if ("yyyy-mm-dd".equals(dateFormat)) {
			return "MM-dd";
		} else if ("mm/dd/yyyy".equals(dateFormat)) {
			return "MM/dd";
		} else if ("dd/mm/yyyy".equals(dateFormat)) {
			return "dd/MM";
		}

		return "MM-dd";
	}

	/**
	 * 返回time format，未设定时为24
	 */
	public static int getTimeFormat() {
		// Needs a non-null user. A stored 0 counts as unset and becomes 24, so is24Hour is true
		// for both 0 and 24, while is12Hour is true only for a stored 12.
		int timeFormat = DoitApp.user().getTimeFormat();
		return timeFormat == 0 ? 24 : timeFormat;
	}

	/**
	 * 是否12小时制
	 */
	public static boolean is12Hour() {
		return 12 == getTimeFormat();
	}

	/**
	 * 是否24小时制
	 */
	public static boolean is24Hour() {
		return 24 == getTimeFormat();
	}

	/**
	 * 返回用户id
	 *
	 * @return 用户id
	 */
	public static String getId() {
		// These three getters read DoitApp.user() with no null check, so they need a current user.
		return DoitApp.user().getUuid();
	}

	/**
	 * 返回用户账号
	 *
	 * @return 用户账号
	 */
	public static String getAccount() {
		return DoitApp.user().getAccount();
	}

	/**
	 * 返回用户名
	 *
	 * @return 用户名（email）
	 */
	public static String getUsername() {
		return DoitApp.user().getEmail();
	}

	public static boolean isEn(String selectLang) {
		// These four checks are exact, case-sensitive matches; null gives false.
		return "en".equals(selectLang);
	}

	public static boolean isCn(String selectLang) {
		return "cn".equals(selectLang);
	}

	public static boolean isTw(String selectLang) {
		return "tw".equals(selectLang);
	}

	public static boolean isJa(String selectLang) {
		return "ja".equals(selectLang);
	}

	/**
	 * 和系统语言保持一致，中文、繁体、日文以外的都设置成英文
	 */
	public static String getDoitLanguage() {
		// Returns one of exactly four codes; any language that LocalSettings does not class as cn,
		// tw or ja yields en.
		String lang = LocalSettings.getLocalLang();
		if (LocalSettings.isCn(lang)) {
			return "cn";
		} else if (LocalSettings.isTw(lang)) {
			return "tw";
		} else if (LocalSettings.isJa(lang)) {
			return "ja";
		} else {
			return "en";
		}
	}

	/**
	 * 是否不提醒Daily plan
	 */
	public static boolean isNotReminderDailyPlan() {
		// Reminders count as off for anyone without a currently valid paid plan, whatever the
		// user's own reminder flag says.
		return isNotPro() || !DoitApp.user().isRemindDailyPlan();
	}

	/**
	 * 是否不提醒Daily review
	 */
	public static boolean isNotReminderDailyReview() {
		return isNotPro() || !DoitApp.user().isRemindDailyReview();
	}

	/**
	 * 非付费和已过期账号都算 非付费账号
	 */
	public static boolean isNotPro() {
		// isValidPro already returns false whenever isPro is false, so this comes down to
		// !isValidPro().
		return !isPro() || !isValidPro();
	}

	/**
	 * 是标准账号
	 */
	public static boolean isStandardAccount() {
		// Depends only on whether a pay end date exists, so an expired paid account is not
		// standard; isOverduePro covers it instead.
		return !isPro();
	}

	/**
	 * 是过期的专业版
	 */
	public static boolean isOverduePro() {
		return isPro() && !isValidPro();
	}

	/**
	 * 有效的专业版
	 */
	public static boolean isValidPro() {
		if (isPro()) {
			Calendar startAt = DoitApp.user().getPayStartAt();
			Calendar endAt = DoitApp.user().getPayEndAt();
			// Now is taken in UTC and must lie within payStartAt..payEndAt, as judged by
			// DateUtils.afterOrEq and DateUtils.beforeOrEq.
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

			return (DateUtils.afterOrEq(now, startAt, true) && DateUtils.beforeOrEq(now, endAt, true));
		}
		return false;
	}

	/**
	 * 付费账号
	 */
	private static boolean isPro() {
		if (DoitApp.user() == null) {
			return false;
		}

		// A pay end date being present is the only marker of a paid account; payStartAt is not
		// checked here.
		return DoitApp.user().getPayEndAt() != null;
	}

	/**
	 * 取得时区id
	 */
	public static String getTimeZone() {

		if (DoitApp.user() == null) {
			return null;
		}
		String timezone = DoitApp.user().getTimezone();
		if (StringUtils.isNotEmpty(timezone)) {
			// Keeps only the text between the first ( and the first ), e.g. "GMT+08:00
			// (Asia/Shanghai)" gives "Asia/Shanghai".
			return timezone.substring(timezone.indexOf("(") + 1, timezone.indexOf(")"));
		}

		Logger.e("get user timezone is null.");

		// Reached only for a null or empty timezone, which is returned unchanged after logging.
		return timezone;
	}

	/**
	 * 取得google calendar绑定 token
	 */
	public static String getGoogleToken() {

		if (DoitApp.user() == null) {
			return null;
		}
		String google = DoitApp.user().getGoogleCalendar();
		return google;
	}

	/**
	 * 用户设定的周起始，未设定时为Monday
	 */
	public static String getUserWeekStart() {
		String weekStart = null;
		if (DoitApp.user() != null) {
			weekStart = DoitApp.user().getWeekStart();
		}

		// A missing user and an empty stored value both default to Monday.
		if (StringUtils.isEmpty(weekStart)) {
			weekStart = "Monday";
		}

		return weekStart;
	}

	/**
	 * 返回周起始
	 * Calendar.SUNDAY=1;
	 * Calendar.MONDAY=2;
	 * Calendar.SATURDAY=7
	 *
	 * @return 周起始
	 */
	public static int getDayOfWeekStart() {
		int startDay = Calendar.SUNDAY;

		String weekStart = getUserWeekStart();
		// Any string other than these three keeps the Sunday default.
		if ("Sunday".equals(weekStart)) {
			startDay = Calendar.SUNDAY;
		} else if ("Monday".equals(weekStart)) {
			startDay = Calendar.MONDAY;
		} else if ("Saturday".equals(weekStart)) {
			startDay = Calendar.SATURDAY;
		}
		return startDay;
	}

	/**
	 * 返回周停止
	 *
	 * @return 周停止
	 */
	public static int getDayOfWeekEnd(int dayOfWeekStart) {
		// Gives the day before the start in Calendar's 1..7 numbering: Sunday(1) -> (1+5)%7+1 = 7,
		// Saturday; Monday(2) -> 7%7+1 = 1, Sunday; Saturday(7) -> 12%7+1 = 6, Friday.
		return (dayOfWeekStart + 5) % 7 + 1;
	}

	/**
	 * 返回周停止  0 ~ 6
	 *
	 * @return 周停止
	 */
	public static int getWeekEnd() {
		// Shifts the start down by one into the range 0..6: Sunday(1) -> 0, Monday(2) -> 1,
		// Saturday(7) -> 13%7 = 6.
		return (getDayOfWeekStart() + 6) % 7;
	}
}
