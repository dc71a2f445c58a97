/*
 * Builds date and time format patterns from the user's 12/24-hour and date-format choices,
 * classifies the default locale by language, and reads and writes app preferences through
 * DoitApp.pref(). Each getter supplies its own default when the key is absent. Each setter writes
 * one key and calls apply(), which updates the in-memory value at once and writes to disk in the
 * background. A getter and its setter must use the same key string, or a saved value is never read
 * back.
 */
package im.doit.pro.utils;

import android.content.SharedPreferences;

import im.doit.pro.activity.DoitApp;

import java.util.Locale;

public class LocalSettings {

    /**
     * Example: with 12-hour time the pattern is "hh:mm a", so 14:05 formats as "02:05 PM";
     * otherwise it is "HH:mm", giving "14:05".
     */
    public static String getFormatHourMinute() {
        StringBuilder builder = new StringBuilder();
        // Time
        builder.append(UserUtils.is12Hour() ? "hh" : "HH");
        builder.append(":mm");
        builder.append(UserUtils.is12Hour() ? " a" : "");
        return builder.toString();
    }

    public static String getFormatDateHourMinute() {
        // Joins the user's date pattern and the hour-minute pattern with a single space.
        return UserUtils.getDateFormat() + " " + getFormatHourMinute();
    }

    /**
     * Like getFormatDateHourMinute but with seconds, e.g. "HH:mm:ss" after the date pattern in
     * 24-hour mode.
     */
    public static String getFormatDateTime() {
        StringBuilder builder = new StringBuilder();
        builder.append(UserUtils.getDateFormat());
        builder.append(" ");
        builder.append(UserUtils.is12Hour() ? "hh" : "HH");
        builder.append(":mm:ss");
        builder.append(UserUtils.is12Hour() ? " a" : "");
        return builder.toString();
    }

    public static String getLocalLang() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocaleInfo() {
        return Locale.getDefault().toString();
    }

    /**
     * getLanguage() yields only the language code, such as "zh". Of the two checks in
     * isCn(String), only the Locale.CHINESE one can match here; "zh_CN" matches only when a full
     * locale string is passed in.
     */
    public static boolean isCn() {
        return isCn(getLocalLang());
    }

    public static boolean isCn(String lang) {
        if (Locale.CHINA.toString().equals(lang))
            return true;
        if (Locale.CHINESE.toString().equals(lang))
            return true;
        return false;
    }

    /**
     * Passes the full locale string, because Taiwan differs only in its country part, "zh_TW". A
     * Taiwan locale also makes isCn() true, since its language is "zh", so check isTw first when
     * the two must be told apart.
     */
    public static boolean isTw() {
        return isTw(getLocaleInfo());
    }

    public static boolean isTw(String lang) {
        if (Locale.TAIWAN.toString().equals(lang))
            return true;
        return false;
    }

    /**
     * As with isCn, only the bare "en" form can match the language code; "en_US" and "en_GB" match
     * only when given explicitly.
     */
    public static boolean isEn() {
        return isEn(getLocalLang());
    }

    public static boolean isEn(String lang) {
        if (Locale.ENGLISH.toString().equals(lang))
            return true;
        if (Locale.US.toString().equals(lang))
            return true;
        if (Locale.UK.toString().equals(lang))
            return true;
        return false;
    }

    public static boolean isJa() {
        return isJa(getLocalLang());
    }

    public static boolean isJa(String lang) {
        if (Locale.JAPAN.toString().equals(lang))
            return true;
        if (Locale.JAPANESE.toString().equals(lang))
            return true;
        return false;
    }

    /**
     * Vibration is on when the user has never set it.
     */
    public static boolean isVibrate() {
        return DoitApp.pref().getBoolean("reminder_vibrate", true);
    }

    /**
     * Null when no ringtone was chosen, in which case PlayReminderPopRingtone plays no sound.
     */
    public static String getUrlRingtone() {
        return DoitApp.pref().getString("reminder_ringtone_uri", null);
    }

    /**
     * Snooze length in minutes, 5 when unset.
     */
    public static int getReminderSnoozeTime() {
        return DoitApp.pref().getInt("reminder_snooze_time", 5);
    }

    public static void saveReminderSnoozeTime(int minutes) {
        SharedPreferences.Editor editor = DoitApp.pref().edit();
        editor.putInt("reminder_snooze_time", minutes);
        editor.apply();
    }

    public static boolean isShowSmartaddOnNotification() {
        return DoitApp.pref().getBoolean("is_show_smartadd_on_notification", true);
    }

    public static void saveShowSmartaddOnNotification(boolean enable) {
        SharedPreferences.Editor editor = DoitApp.pref().edit();
        editor.putBoolean("is_show_smartadd_on_notification", enable);
        editor.apply();
    }

    public static long getLastCheckVersionTime() {
        // -1 marks that no check time has been stored yet.
        return DoitApp.pref().getLong("last_check_version_time", -1);
    }

    public static void updateCheckVersionTime(long time) {
        SharedPreferences.Editor editor = DoitApp.pref().edit();
        editor.putLong("last_check_version_time", time);
        editor.apply();
    }

    public static long getLastCheckTimezoneTime() {
        // -1 until updateCheckTimezoneTime has stored a time.
        return DoitApp.pref().getLong("last_check_timezone_time", -1);
    }

    public static void updateCheckTimezoneTime(long time) {
        SharedPreferences.Editor editor = DoitApp.pref().edit();
        editor.putLong("last_check_timezone_time", time);
        editor.apply();
    }

    public static boolean isReminderShowInNotification() {
        return DoitApp.pref().getBoolean("reminder_is_show_in_notification", true);
    }

    public static String getReminderPopupStyle() {
        return DoitApp.pref().getString("reminder_popup_style", null);
    }

    public static boolean isShowGenstureLock() {
        // The gesture lock is off unless saveIsShowGenstureLock enabled it.
        return DoitApp.pref().getBoolean("is_show_gensture_lock", false);
    }

    public static void saveIsShowGenstureLock(boolean showLock) {
        SharedPreferences.Editor editor = DoitApp.pref().edit();
        editor.putBoolean("is_show_gensture_lock", showLock);
        editor.apply();
    }

    public static String getGenstureLockKey() {
        // Null until saveGenstureLockKey stores a key.
        return DoitApp.pref().getString("gensture_lock_key", null);
    }

    public static void saveGenstureLockKey(String lockkey) {
        SharedPreferences.Editor editor = DoitApp.pref().edit();
        editor.putString("gensture_lock_key", lockkey);
        editor.apply();
    }

    public static void saveWidgetFontScale(float scale) {
        SharedPreferences.Editor editor = DoitApp.pref().edit();
        editor.putFloat("widget_font_scale", scale);
        editor.apply();
    }

    public static float getWidgetFontScale() {
        // Scale factor for widget text, 1.0 when unset.
        return DoitApp.pref().getFloat("widget_font_scale", 1.f);
    }

    public static void saveWidgetBGColor(String color) {
        SharedPreferences.Editor editor = DoitApp.pref().edit();
        editor.putString("widget_bg_color", color);
        editor.apply();
    }

    public static String getWidgetBGColor() {
        // Defaults to black as a "#RRGGBB" string.
        return DoitApp.pref().getString("widget_bg_color", "#000000");
    }

    public static void saveWidgetBGAlpha(int alpha) {
        SharedPreferences.Editor editor = DoitApp.pref().edit();
        editor.putInt("widget_bg_alpha", alpha);
        editor.apply();
    }

    public static int getWidgetBGAlpha() {
        // Alpha value stored by saveWidgetBGAlpha, 100 when unset.
        return DoitApp.pref().getInt("widget_bg_alpha", 100);
    }
}
