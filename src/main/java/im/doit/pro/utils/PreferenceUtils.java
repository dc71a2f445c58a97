/*
 * Static access to the app's preference store from DoitApp.pref() plus a separate, lazily opened
 * local-setting file, holding the server choice, sync counters, server time, login data, checkout
 * state, reminder options and daily plan and review times. Every write goes through an editor and
 * apply(). Login and server writes also push credentials or the server name into
 * DoitApp.doitAPI(), so the stored values and the API object stay in step.
 */
package im.doit.pro.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import im.doit.pro.activity.DoitApp;

import java.util.Calendar;

@SuppressLint("CommitPrefEdits")
public class PreferenceUtils {
	public static final String SP_NAME = "im.doit";
	
	public static final String LOCAL_SETTING = "im.doit.localsetting";
	
	/**
	 * Returns "japan" when no server has been saved yet.
	 */
	public static String getServer() {
		return DoitApp.pref().getString("pref_server", "japan");
	}

	/**
	 * Toggles between the two known names, e.g. "japan" becomes "china". Any other stored value is
	 * saved back unchanged. The preference is written even when the API object does not exist yet.
	 */
	public static void changeServer() {
		String server = getServer();
		if("japan".equals(server)) {
			server = "china";
		} else if("china".equals(server)) {
			server = "japan";
		}

		saveServer(server);
		if (DoitApp.doitAPI() != null) {
			DoitApp.doitAPI().changeServer(server);
		}
	}

	public static void saveServer(String server) {
		SharedPreferences.Editor editor = DoitApp.pref().edit();
		editor.putString("pref_server", server);
		editor.apply();
	}

	public static long getMaxUSN() {
		return DoitApp.pref().getLong("max_usn", 0);
	}

	/**
	 * Compares against the in-memory value from DoitApp, not the stored one. With 40 held in
	 * memory, 35 is ignored and 45 is stored and pushed to DoitApp. An equal value is rewritten.
	 */
	public static void saveMaxUSN(long maxUSN) {
		if(DoitApp.getMaxUSN() <= maxUSN) {
			SharedPreferences.Editor editor = DoitApp.pref().edit();
            editor.putLong("max_usn", maxUSN);
            editor.apply();
            DoitApp.updateMaxUSN(maxUSN);
        }
	}

	public static void saveServerTime(long serverTime) {
	    SharedPreferences.Editor editor = DoitApp.pref().edit();
	    editor.putLong("server_time", serverTime);
        editor.apply();
    }
	
	public static long getServerTime() {
		return DoitApp.pref().getLong("server_time", 0);
	}

	public static String getLoginUsername() {
		return DoitApp.pref().getString("login_username", null);
	}

	public static String getPassword() {
        return DoitApp.pref().getString("login_password", null);
    }

	public static void saveLoginInfo(String username, String password) {
		// Passing null leaves any stored login type untouched.
		saveLoginInfo(username, password, null);
	}

	/**
	 * Null values remove the three keys, and credentials are dropped for the current server, which
	 * itself stays saved.
	 */
	public static void clearLoginInfoNotChangeServer() {
		SharedPreferences.Editor editor = DoitApp.pref().edit();
		editor.putString("login_username", null);
		editor.putString("login_password", null);
		editor.putString("login_type", null);
		DoitApp.doitAPI().clearCredentials(getServer());
		editor.apply();
	}

	/**
	 * Always returns true. DoitApp.doitAPI() must be set before this runs, because credentials go
	 * to it right after the write.
	 */
	public static boolean saveLoginInfo(String username, String password, String loginType) {
		SharedPreferences.Editor editor = DoitApp.pref().edit();
		editor.putString("login_username", username);
		editor.putString("login_password", password);
		if(loginType != null) {
			editor.putString("login_type", loginType);
		}
		editor.apply();

		DoitApp.doitAPI().setCredentials(username, password);

		return true;
	}

    /**
     * Only the stored password changes; unlike saveLoginAgain(boolean, String), the API
     * credentials are not updated.
     */
    public static boolean savePassword(String password) {
        SharedPreferences.Editor editor = DoitApp.pref().edit();
        editor.putString("login_password", password);
        editor.apply();

        return true;
    }

	public static boolean isCheckoutFinish() {
		// Defaults to true when nothing has been saved.
		return DoitApp.pref().getBoolean("is_checkout_data_finish", true);
	}
	
	public static void saveCheckoutFinish(boolean value) {
		SharedPreferences.Editor editor = DoitApp.pref().edit();
		editor.putBoolean("is_checkout_data_finish", value);
		editor.apply();
	}

	public static long getMaxPosition() {
		return DoitApp.pref().getLong("max_position", 0);
	}

	/**
	 * Only a strictly larger value is stored, checked against the stored value. With 10 stored, 12
	 * is written, while 10 or 9 is ignored.
	 */
	public static void updateMaxPosition(long newPosition) {
		long currentMaxPosition = getMaxPosition();
		if(newPosition > currentMaxPosition) {
			SharedPreferences.Editor editor = DoitApp.pref().edit();
			editor.putLong("max_position", newPosition);
			editor.apply();
		}
	}

	public static int getTooOldVersion() {
		// Returns 0 when nothing has been saved.
		return DoitApp.pref().getInt("too_old_version", 0);
	}

	public static boolean getLoginAgain() {
		return DoitApp.pref().getBoolean("login_again", false);
	}

	/**
	 * Password and flag are saved in two separate apply() calls. The API then gets the username
	 * already stored, so only the password changes.
	 */
	public static void saveLoginAgain(boolean isLoginAgain, String password) {
		SharedPreferences.Editor editor = DoitApp.pref().edit();
		editor.putString("login_password", password);
		editor.apply();
		
		saveLoginAgain(isLoginAgain);
		DoitApp.doitAPI().setCredentials(getLoginUsername(), password);
	}

	public static void saveLoginAgain(boolean isLoginAgain) {
		SharedPreferences.Editor editor = DoitApp.pref().edit();
		editor.putBoolean("login_again", isLoginAgain);
		editor.apply();
	}
	
	public static void saveReminderIsShowInNotification(boolean isShowNotification) {
		SharedPreferences.Editor editor = DoitApp.pref().edit();
		editor.putBoolean("reminder_is_show_in_notification", isShowNotification);
		editor.apply();
	}
	
	public static void saveReminderPopupStyle(String popupStyle) {
		SharedPreferences.Editor editor = DoitApp.pref().edit();
		editor.putString("reminder_popup_style", popupStyle);
		editor.apply();
	}

	/**
	 * save LocalSetting
	 */
	public static void downloadDataAfterDBUpgrade(Context context, boolean value) {
		// Written to the local-setting file, not to DoitApp.pref().
		SharedPreferences.Editor editor = getLocalSettingPrefs(context).edit();
		editor.putBoolean("pref_local_setting_download_all", value);
		editor.apply();
	}

	/**
	 * get if need to download data after db upgrade
	 */
	public static boolean isDownloadDataAfterDBUpgrade(Context context) {
		SharedPreferences prefs = getLocalSettingPrefs(context);
		return prefs.getBoolean("pref_local_setting_download_all", false);
	}

	/**
	 * Cached after the first call, so only the first caller's context opens the file.
	 */
	private static SharedPreferences localSettingPrefs = null;
	private static SharedPreferences getLocalSettingPrefs(Context context) {
		if(localSettingPrefs == null) {
			localSettingPrefs = context.getSharedPreferences(LOCAL_SETTING, Context.MODE_PRIVATE);
		}
		return localSettingPrefs;
	}
	
	/**
	 * The local-setting file is cleared only if it has already been opened in this process;
	 * otherwise its contents stay.
	 */
	public static void clearPrefs() {
		SharedPreferences.Editor editor;

		if(DoitApp.pref() != null) {
			editor = DoitApp.pref().edit();
			editor.clear();
			editor.apply();
		}
		
		if (localSettingPrefs != null) {
			editor = localSettingPrefs.edit();
			editor.clear();
			editor.apply();
		}
	}

    public static void saveLastDailyPlanDoneTime(Calendar calendar) {
        SharedPreferences.Editor editor = DoitApp.pref().edit();
        // Stored as epoch milliseconds.
        editor.putLong("last_daily_plan_done_time", calendar.getTimeInMillis());
        editor.apply();
    }
    
    public static Calendar getLastDailyPlanDoneTime() {
    	// Returns 0 when nothing has been saved, and that value is still passed to
    	// DateUtils.convertToDate.
    	long time = DoitApp.pref().getLong("last_daily_plan_done_time", 0);
    	return DateUtils.convertToDate(time);
    }
    
    public static void saveLastDailyReviewDoneTime(Calendar calendar) {
    	SharedPreferences.Editor editor = DoitApp.pref().edit();
        editor.putLong("last_daily_review_done_time", calendar.getTimeInMillis());
        editor.apply();
    }

    public static Calendar getLastDailyReviewDoneTime() {
    	long time = DoitApp.pref().getLong("last_daily_review_done_time", 0);
    	return DateUtils.convertToDate(time);
    }
}
