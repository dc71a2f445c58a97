/*
 * Reads and writes app settings kept in three SharedPreferences stores: the main one returned by
 * DoitApp.pref(), a local-settings store, and a root store. Most values are plain get/save pairs,
 * and every save goes through an Editor finished with apply(). Some saves also push the change to
 * the API object from DoitApp.doitAPI(): server switches, login credentials and the current IP
 * host. clearPrefs wipes the main and local stores but leaves the root store, so guide flags and
 * saved IP addresses outlive a reset. The local and root stores are opened on first use and then
 * cached in static fields.
 */
package im.doit.pro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.api.utils.D;

import java.util.Calendar;

public class PrefUtils {
	// 首次安装
    public static boolean isInitInstall() {
        // Defaults to true, so a fresh install reads as a first install until
        // updateInitInstall(false) is stored.
        return DoitApp.pref().getBoolean("init_install", true);
    }
    public static void updateInitInstall(boolean isInstall) {
        Editor editor = DoitApp.pref().edit();
        editor.putBoolean("init_install", isInstall);
        editor.apply();
    }

    // 服务器位置
    public static String getServer() {
        // With no saved value the server is "japan".
        return DoitApp.pref().getString("pref_server", "japan");
    }
    /**
     * Flips between the two known servers: "japan" becomes "china" and "china" becomes "japan".
     * Any other stored value is saved back unchanged and passed on as is. The new value is stored
     * before the API is told, so a later getServer() agrees with the API.
     */
    public static void changeServer() {
        // 注意判断不同的现在是哪台服务器
        String type = getServer();
        if("japan".equals(type)) {
            type = "china";
        }
        else if("china".equals(type)) {
            type = "japan";
        }
        saveServer(type);
        DoitApp.doitAPI().changeServer(type);
    }
    public static void saveServer(String type) {
        Editor editor = DoitApp.pref().edit();
        editor.putString("pref_server", type);
        editor.apply();
    }

    // USN
    public static long getMaxUSN() {
        return DoitApp.pref().getLong("max_usn", 0);
    }
    /**
     * Writes only when the value from DoitApp.getMaxUSN() is not larger than usn. With 120 held,
     * 100 is dropped while 120 or 130 is written. The stored key and DoitApp are updated together,
     * so the two stay in step.
     */
    public static void saveMaxUSN(long usn) {
    	// 如果小于当前，说明已经更新过了。
    	if(DoitApp.getMaxUSN() > usn)
    		return;
        Editor editor = DoitApp.pref().edit();
        editor.putLong("max_usn", usn);
        editor.apply();
        DoitApp.updateMaxUSN(usn);
    }
    
    // Server Current Time
    public static void saveServerTime(long time){
    	Editor editor = DoitApp.pref().edit();
        editor.putLong("server_time",time);
        editor.apply();
    }
    public static long getServerTime(){
    	// 0 means no server time has been saved yet.
    	long longVale = DoitApp.pref().getLong("server_time",0);
    	return longVale;
    }

    // 用户名
    public static String getLoginUsername() {
        // Null when no user has logged in or after clearLoginInfoNotChangeServer.
        return DoitApp.pref().getString("login_username", null);
    }
    
    // 密码
    public static String getPassword() {
        return DoitApp.pref().getString("login_password", null);
    }
    
    public static void saveLoginInfo(String userName, String password) {
        saveLoginInfo(userName, password, null);
    }
    /**
     * Clears username, password and login type in the main store but keeps "pref_server". The API
     * credentials for the current server are cleared before the edit is applied.
     */
    public static void clearLoginInfoNotChangeServer(){
    	Editor editor = DoitApp.pref().edit();
        editor.putString("login_username", null);
        editor.putString("login_password", null);
        editor.putString("login_type", null);
        // 【清除 "Credentials"】
        DoitApp.doitAPI().clearCredentials(getServer());
        editor.apply();
    }
    // loginType 为null时不保存login_type
    public static boolean saveLoginInfo(String userName, String password, String loginType) {
        // 保存用户名和密码
        Editor editor = DoitApp.pref().edit();
        editor.putString("login_username", userName);
        editor.putString("login_password", password);
        if(loginType != null){
        	editor.putString("login_type", loginType);
        }
        editor.apply();
        // 【设置 "Credentials"】
        DoitApp.doitAPI().setCredentials(userName, password);
        
        return true;
    }
    /**
     * Always returns true. Only the stored password changes; this method does not touch the
     * username or the API credentials.
     */
    public static boolean savePassword(String password) {
        // 只保存密码
        Editor editor = DoitApp.pref().edit();
        editor.putString("login_password", password);
        editor.apply();
        
        return true;
    }

    // 本地数据是否全部加载
    public static boolean isCheckoutFinish() {
        // Defaults to true, so a store that has never recorded a checkout counts as finished.
        return DoitApp.pref().getBoolean("is_checkout_data_finish", true);
    }
    public static void saveCheckoutFinish(boolean isFinish) {
        Editor editor = DoitApp.pref().edit();
        editor.putBoolean("is_checkout_data_finish", isFinish);
        editor.apply();
    }
    
    // 最大Pos
    public static long getMaxPosition() {
        return DoitApp.pref().getLong("max_position", 0);
    }
    /**
     * Only ever raises the stored value. With 10 stored, 7 and 10 are ignored and 12 is written.
     */
    public static void updateMaxPosition(long position) {
        if(position > getMaxPosition()) {
            Editor editor = DoitApp.pref().edit();
            editor.putLong("max_position", position);
            editor.apply();
        }
    }
    
    public static int getTooOldVersion() {
        // 0 when the key has never been written.
        return DoitApp.pref().getInt("too_old_version", 0);
    }
    
    // 重新登录
    public static boolean getLoginAgain() {
        return DoitApp.pref().getBoolean("login_again", false);
    }
    /**
     * Runs three steps in order: it stores the password, stores the flag in a second edit, then
     * resets the API credentials with the stored username. If no username is stored, the
     * credentials get a null username.
     */
    public static void saveLoginAgain(boolean loginAgain, String password) {
    	// 更新密码
        Editor editor = DoitApp.pref().edit();
        editor.putString("login_password", password);
        editor.apply();
        
        // 更改值。
        saveLoginAgain(loginAgain);
        
        // 【设置 "Credentials"】
        DoitApp.doitAPI().setCredentials(getLoginUsername(), password);
    }
    public static void saveLoginAgain(boolean loginAgain) {
        Editor editor = DoitApp.pref().edit();
        editor.putBoolean("login_again", loginAgain);
        editor.apply();
    }
    
    // Reminder - 通知栏显示
    public static void saveReminderIsShowInNotification(boolean isShow){
    	Editor editor = DoitApp.pref().edit();
        editor.putBoolean("reminder_is_show_in_notification", isShow);
        editor.apply();
    }
    
    public static void saveReminderPopupStyle(String popupStyle){
    	Editor editor = DoitApp.pref().edit();
        editor.putString("reminder_popup_style", popupStyle);
        editor.apply();
    }
    
    public static void downloadAllAfterDBUpgrade(boolean downAllAfterUpgrade){
    	// Goes to the local-settings store, so clearPrefs resets it to the default false.
    	Editor editor = localPrefs().edit();
    	editor.putBoolean("pref_local_setting_download_all", downAllAfterUpgrade);
    	editor.apply();
    }
    public static boolean isDownloadAllAfterDBUpgrade(){
    	return localPrefs().getBoolean("pref_local_setting_download_all", false);
    }
    
    
    public static void saveDownloadAvatars(boolean isDownload){
    	Editor editor = localPrefs().edit();
    	editor.putBoolean("pref_local_setting_download_aratars", isDownload);
    	editor.apply();
    }
    public static boolean isDownloadAvatars(){
    	return localPrefs().getBoolean("pref_local_setting_download_aratars", false);
    }

    public static final String SP_NAME = "im.doit";
    public static final String LOCAL_SETTING = "im.doit" + "." + "localsetting";
    public static final String SP_ROOT_NAME = "im.doit" + "." + "root";
    
    private static SharedPreferences _localPrefs;
    /**
     * Opened on first call and cached in _localPrefs. Later calls reuse the same instance.
     */
    private static SharedPreferences localPrefs(){
    	if(_localPrefs == null){
    		_localPrefs = DoitApp.context().getSharedPreferences(LOCAL_SETTING,
    				Context.MODE_PRIVATE);
    	}
    	return _localPrefs;
    }
    
    private static SharedPreferences _rootPrefs;
    /**
     * Holds values that clearPrefs leaves alone: the guide flags and the per-region IP addresses.
     */
    private static SharedPreferences rootPrefs(){
    	if(_rootPrefs == null){
    		_rootPrefs = DoitApp.context().getSharedPreferences(SP_ROOT_NAME,
    				Context.MODE_PRIVATE);
    	}
    	return _rootPrefs;
    }
    
    
    // 清除SP（不包括root）
    public static void clearPrefs(){
    	// Both stores are cleared, each with its own apply().
    	if (DoitApp.pref() != null) {
			Editor editor = DoitApp.pref().edit();
			editor.clear();
			editor.apply();	
		}
		if (localPrefs() != null) {
			Editor editor = localPrefs().edit();
			editor.clear();
			editor.apply();
		}
    }
    
    public static void saveLastDailyPlanDoneTime(Calendar doneTime) {
        Editor editor = DoitApp.pref().edit();
        editor.putLong("last_daily_plan_done_time", doneTime.getTimeInMillis());
        editor.apply();
    }
    public static Calendar getLastDailyPlanDoneTime() {
        // Returns whatever DateUtils.convertToDate makes of 0 when no plan time has been saved.
        return DateUtils.convertToDate(DoitApp.pref().getLong("last_daily_plan_done_time", 0));
    }

    public static void saveLastDailyReviewDoneTime(Calendar doneTime) {
        Editor editor = DoitApp.pref().edit();
        editor.putLong("last_daily_review_done_time", doneTime.getTimeInMillis());
        editor.apply();
    }
    public static Calendar getLastDailyReviewDoneTime() {
        // Same default handling as the daily plan time: 0 goes to DateUtils.convertToDate when
        // unset.
        return DateUtils.convertToDate(DoitApp.pref().getLong("last_daily_review_done_time", 0));
    }
    
    public static boolean isShowEvernoteGuide() {
        // Kept in the root store, so a dismissed guide stays dismissed after clearPrefs. Defaults
        // to true.
        return rootPrefs().getBoolean("is_show_evernote_guide", true);
    }
    public static void saveShowEvernoteGuide(boolean isShow) {
        Editor editor = rootPrefs().edit();
        editor.putBoolean("is_show_evernote_guide", isShow);
        editor.apply();
    }
    
    public static boolean isShowDailyPlanReviewGuide() {
        return rootPrefs().getBoolean("is_show_daily_plan_review_guide", true);
    }
    public static void saveShowDailyPlanReviewGuide(boolean isShow) {
        Editor editor = rootPrefs().edit();
        editor.putBoolean("is_show_daily_plan_review_guide", isShow);
        editor.apply();
    }

    public static boolean isShowDailyPlanOrReviewGuestureGuide() {
        return rootPrefs().getBoolean("is_show_daily_plan_or_review_guesture_guide", true);
    }
    public static void saveShowDailyPlanOrReviewGuestureGuide(boolean isShow) {
        Editor editor = rootPrefs().edit();
        editor.putBoolean("is_show_daily_plan_or_review_guesture_guide", isShow);
        editor.apply();
    }

    
    // IP地址
    public static String getIPAddress(){
    	// D.isCn() picks the key, so only the address for the current region is returned. Null
    	// when none is saved.
    	if(D.isCn()){
    		return rootPrefs().getString("ip_china", null);
    	}
    	else{
    		return rootPrefs().getString("ip_japan", null);
    	}
    }
    public static void saveChinaIPAddress(String value){
    	Editor editor = rootPrefs().edit();
        editor.putString("ip_china", value);
        editor.apply();
    }
    /**
     * Despite the name, this writes the same "ip_japan" key that getIPAddress reads when D.isCn()
     * is false.
     */
    public static void saveIntelIPAddress(String value){
    	Editor editor = rootPrefs().edit();
        editor.putString("ip_japan", value);
        editor.apply();
    }
    
    public static void saveIPAddress(String value){
    	// Uses the same key choice as getIPAddress, so a saved value is read back under the same
    	// region.
    	final String key = D.isCn() ? "ip_china" : "ip_japan";
    	final String existIp = rootPrefs().getString(key, null);
    	// An unchanged address returns early, so the host is not updated again for the same value.
    	if (StringUtils.isEqual(existIp, value)){
    		return;
    	}
    	Editor editor = rootPrefs().edit();
    	editor.putString(key, value);
    	editor.apply();
    	
    	// 更新API的host
    	DoitApp.doitAPI().updateHost();
    }
    

}
