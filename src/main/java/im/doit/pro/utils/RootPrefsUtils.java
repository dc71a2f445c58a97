package im.doit.pro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import im.doit.pro.activity.DoitApp;

/**
 * Saves and reads ROOT data, not user's information.
 */
public class RootPrefsUtils {
	
	/**
	 * A separate file from the user preferences, so these flags are not cleared by
	 * PreferenceUtils.clearPrefs().
	 */
	private static final String SP_ROOT_NAME = "im.doit.root";
	
	private static SharedPreferences _prefs = null;
	
	private static SharedPreferences getPrefs(Context context) {
		// Created on first use with the given context, then reused for the rest of the process.
		if (_prefs == null) {
			_prefs = context.getSharedPreferences(SP_ROOT_NAME, Context.MODE_PRIVATE);
		}
		return _prefs;
	}
	
	/**
	 * Save the Info about if we need to show Evernote guide or not.
	 */
	public static boolean isShowEvernoteGuide() {
		// Defaults to true, so every guide shows until its flag is saved as false.
		return getPrefs(DoitApp.context()).getBoolean("is_show_evernote_guide", true);
	}

	public static void saveShowEvernoteGuide(boolean value) {
		SharedPreferences.Editor editor = getPrefs(DoitApp.context()).edit();
		editor.putBoolean("is_show_evernote_guide", value);
		editor.apply();
	}
	
	/**
	 * Save the Info about if we need to show DailyPlan and DailyReview guide or not.
	 */
	public static boolean isShowDailyPlanReviewGuide() {
		return getPrefs(DoitApp.context()).getBoolean("is_show_daily_plan_review_guide", true);
	}

	public static void saveShowDailyPlanReviewGuide(boolean value) {
		SharedPreferences.Editor editor = getPrefs(DoitApp.context()).edit();
		editor.putBoolean("is_show_daily_plan_review_guide", value);
		editor.apply();
	}
	
	/**
	 * Save the Info about if we need to show DailyPlan and DailyReview guesture guide or not.
	 */
	public static boolean isShowDailyPlanOrReviewGuestureGuide() {
		return getPrefs(DoitApp.context()).getBoolean("is_show_daily_plan_or_review_guesture_guide", true);
	}

	public static void saveShowDailyPlanOrReviewGuestureGuide(boolean value) {
		SharedPreferences.Editor editor = getPrefs(DoitApp.context()).edit();
		editor.putBoolean("is_show_daily_plan_or_review_guesture_guide", value);
		editor.apply();
	}
}
