/*
 * Holds process-wide state in static fields, most of them built lazily on first access: database
 * access, preferences, the JSON formatter, the API client, the current user, the selected box and
 * a queue of pending reminders. Startup sets _context first, because every lazy getter reads it,
 * and then loads config, runs first-install setup and restores the note session from the stored
 * user. A lifecycle callback tracks live activities and counts starts and stops, which gives a
 * foreground check. Logout clears preferences, credentials, alarms, services, the database and
 * every cached static, finishes the other activities and reopens the start-up screen.
 */
package im.doit.pro.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.client.android.SessionPreferences;

import im.doit.pro.api.DoitAPI;
import im.doit.pro.db.Persist;
import im.doit.pro.db.metadata.ReminderMessage;
import im.doit.pro.exception.DoitCrashException;
import im.doit.pro.model.Box;
import im.doit.pro.model.Evernote;
import im.doit.pro.model.User;
import im.doit.pro.receiver.ReminderComputeReceiver;
import im.doit.pro.service.DoitReminderService;
import im.doit.pro.service.DoitService;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.Config;
import im.doit.pro.utils.JsonFormat;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.NotificationUtils;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.SortUtils;
import im.doit.pro.v4.R;
import im.doit.pro.widget.WidgetAddProvider;
import im.doit.pro.widget.WidgetBadgeProvider;
import im.doit.pro.widget.WidgetCalendarProvider;
import im.doit.pro.widget.WidgetTaskList3x3Provider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DoitApp extends Application {

    /**
     * Settings passed to every EvernoteSession.getInstance call in this class.
     */
    private static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;
    private static final boolean EVERNOTE_SUPPORT_APP_LINKED_NOTEBOOKS = true;
    private static final String EVERNOTE_CONSUMER_KEY = "YOUR_EVERNOTE_CONSUMER_KEY";
    private static final String EVERNOTE_CONSUMER_SECRET = "YOUR_EVERNOTE_CONSUMER_SECRET";

    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * Set in init; the lazy getters and helpers here read it, so none of them may run before
     * onCreate.
     */
    private static Context _context;
    private static SharedPreferences _pref;
    private static EvernoteSession _evernoteSession;
    private static DoitAPI _doitAPI;
    private static Box _selectedBox;
    private static JsonFormat _jsonFormat;
    private static Persist _persist;
    private static User _user;
    private static String _smartAddLastInput;
    private static int _screenWidth;
    private static int _screenHeight;
    private static int _versionCode;
    private static String _versionName;
    private static long _maxUSN;
    /**
     * Process-wide flags read and written only through the static accessors below, with no other
     * logic attached.
     */
    private static boolean _isDailyPlaning = false;
    private static boolean _isDailyReviewing = false;

    /**
     * null means load on the next getLastReminder call; a list emptied by popping stays empty
     * until clearReminderQueue resets it to null.
     */
    private static ArrayList<ReminderMessage> _reminderQueue = null;

    /**
     * Instance state, unlike the static fields, read and written through isAppResumed and
     * saveAppResumed.
     */
    private boolean _isAppResumed = true;
    public static User user() {
        // Cached after the first lookup, and clearCache resets it; a null result is not cached, so
        // the lookup repeats on later calls.
        if (_user != null) return _user;
        _user = persist().userDao.findCurrentUser(PrefUtils.getLoginUsername());
        return _user;
    }
    public static void setUser(User user){_user = user;}
    public static Persist persist() {
        // After clearCache sets _persist to null, the next call builds a fresh Persist on the
        // current context.
        if (_persist != null) return _persist;
        _persist = new Persist(_context);
        return _persist;
    }
    public static SharedPreferences pref() {
        if (_pref != null) return _pref;
        _pref = _context.getSharedPreferences("im.doit", MODE_PRIVATE);
        return _pref;
    }
    public static Context context() {
        return _context;
    }
    public static JsonFormat json() {
        if (_jsonFormat != null) return _jsonFormat;
        _jsonFormat = new JsonFormat();
        return _jsonFormat;
    }
    public static String getSmartAddLastInput() {
        return _smartAddLastInput;
    }
    public static void setSmartAddLastInput(String smartAddLastInput) {
        _smartAddLastInput = smartAddLastInput;
    }
    public static boolean isDailyPlaning() {
        return _isDailyPlaning;
    }

    public static void setDailyPlaning(boolean isDailyPlaning) {
        DoitApp._isDailyPlaning = isDailyPlaning;
    }

    public static boolean isDailyReviewing() {
        return _isDailyReviewing;
    }

    public static void setDailyReviewing(boolean isDailyReviewing) {
        DoitApp._isDailyReviewing = isDailyReviewing;
    }

    /**
     * Activities between create and destroy, filled by MyLifecycleHandler and walked by
     * finishAllActivities on logout.
     */
    private Set<Activity> activites = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());

        init();
    }

    /**
     * Counters that only ever grow; the app counts as in the foreground while starts exceed stops,
     * e.g. A started (1), B started (2), A stopped (1) gives 2 > 1.
     */
    private static long started, stopped;

    /**
     * An inner, non-static class, so it can reach this instance's activites set.
     */
    public class MyLifecycleHandler implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activites.add(activity);
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activites.contains(activity)) {
                activites.remove(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            started++;
        }
        @Override
        public void onActivityStopped(Activity activity) {
            stopped++;
        }
        @Override
        public void onActivityResumed(Activity activity) {
        }
        @Override
        public void onActivityPaused(Activity activity) {
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so crash handling is in place for the rest of
        // startup.
        DoitCrashException.getInstance().init(this);
    }


    private void init() {
        // _context must be set before initEvernoteSession, whose calls to user(), persist() and
        // doitAPI() go through the lazy getters.
        _context = this;
        Config.getConfig().init(this);
        initWhenFirstOpen();
        initEvernoteSession();
    }

    private void initWhenFirstOpen() {
        // Runs once per install: it stores the configured addresses and then clears the flag.
        if (PrefUtils.isInitInstall()) {
            PrefUtils.saveIntelIPAddress(Config.getConfig().getIntelIPAddress());
            PrefUtils.saveChinaIPAddress(Config.getConfig().getChinaIPAddress());
            PrefUtils.updateInitInstall(false);
        }
    }

    public static int getScreenWidth() {
        // A zero size means not measured yet, so the first call to either getter measures both
        // dimensions.
        if (_screenWidth == 0)
            initScreenSize();
        return _screenWidth;
    }

    public static int getScreenHeight() {
        if (_screenHeight == 0)
            initScreenSize();
        return _screenHeight;
    }

    public static int getVersionCode() {
        // A failed lookup leaves 0, so the next call tries again; getVersionName does the same
        // with null.
        if (_versionCode == 0) {
            try {
                _versionCode = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return _versionCode;
    }

    public static String getVersionName() {
        if (_versionName == null) {
            try {
                _versionName = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return _versionName;
    }

    public static long getMaxUSN() {
        // 0 doubles as not loaded, so a stored value of 0 is re-read on every call; updateMaxUSN
        // changes only this cached copy and writes nothing to PrefUtils.
        if (_maxUSN == 0) {
            _maxUSN = PrefUtils.getMaxUSN();
        }
        return _maxUSN;
    }

    public static void updateMaxUSN(long usn) {
        _maxUSN = usn;
    }


    public static void clearDataExceptLoginInfo() {
        // Alarms, services and notifications are stopped before the database is cleared, and
        // clearCache runs last because it drops _persist, which persist().clear() still needs.
        clearAlarm();
        _context.stopService(new Intent(_context, DoitService.class));
        _context.stopService(new Intent(_context, DoitReminderService.class));

        NotificationUtils.cancelAll();
        DoitApp.persist().clear();
        DoitApp.refreshWidget();
        clearCache();
    }

    public void logout(Activity currentActivity) {
        // Logout order: stored preferences and API credentials go first, then local data and
        // cached objects, then the other activities, and the current activity finishes only after
        // the start-up screen is launched.
        PrefUtils.clearPrefs();
        DoitApp.doitAPI().clearCredentials("japan");
        clearDataExceptLoginInfo();
        finishAllActivities(currentActivity);
        Intent intent = new Intent(this, StartUpActivity.class);
        // NEW_TASK is required because the start comes from the Application context and not from
        // an activity; NO_HISTORY keeps the start-up screen out of the back stack once the user
        // leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        currentActivity.finish();
    }

    private void finishAllActivities(Activity currentActivity) {
        for (Activity activity : activites) {
            // The current activity is skipped here and finished by logout after the new screen is
            // started.
            if (!activity.isFinishing()&&activity!=currentActivity) {
                activity.finish();
            }
        }
    }

    private static void clearAlarm() {
        ReminderComputeReceiver.cancelAlarm(_context);
        DoitService.clearAlarms(_context);
    }

    public static Box currentBox() {
        // On first use the today box is loaded and given its label and icon; if none is found an
        // error is logged, null is returned, and the next call tries again.
        if (_selectedBox == null) {
            _selectedBox = persist().boxDao.findToday();
            if (_selectedBox == null) {
                Logger.e("cannot find today box");
            } else {
                _selectedBox.setNameResId(R.string.today);
                _selectedBox.setIconResId(R.drawable.icon_leftbox_today);
            }
        }
        return _selectedBox;
    }
    public static void setCurrentBox(Box selectedBox) {
        _selectedBox = selectedBox;
    }
    public static boolean isLogin() {
        // Both checks require credentials and a finished checkout and then split on the
        // login-again preference, so at most one of them is true.
        return isLoginFinish() && !PrefUtils.getLoginAgain();
    }

    public static boolean isLoginAgain() {
        return isLoginFinish() && PrefUtils.getLoginAgain();
    }

    private static boolean isLoginFinish() {
        return isAuth() && PrefUtils.isCheckoutFinish();
    }

    public static DoitAPI doitAPI() {
        if (_doitAPI != null)
            return _doitAPI;
        _doitAPI = new DoitAPI();
        return _doitAPI;
    }

    public static boolean isAuth() {
        return doitAPI().hasCredentials();
    }

    public static ReminderMessage getLastReminder() {
        // The queue is loaded once, sorted on each call, and its head is removed and returned; an
        // empty queue gives null and is not reloaded until clearReminderQueue runs.
        if (_reminderQueue == null) {
            _reminderQueue = persist().taskDao.findAllValidReminder();
        }

        if (CollectionUtils.isNotEmpty(_reminderQueue)) {
            SortUtils.sortReminders(_reminderQueue);
            ReminderMessage reminder = _reminderQueue.get(0);
            _reminderQueue.remove(0);
            return reminder;
        }
        return null;
    }

    public static void clearReminderQueue() {
        if (_reminderQueue != null) {
            _reminderQueue.clear();
            _reminderQueue = null;
        }
    }

    public static void refreshWidget() {
        Logger.d("refresh all widgets");
        // The same refresh action goes to each of the four widget providers; the explicit class
        // and setPackage keep each broadcast inside this app.
        _context.sendBroadcast(new Intent(_context, WidgetBadgeProvider.class).setAction(
                "im.doit.pro.widget.DoitBaseProvider.refresh").setPackage(_context.getPackageName()));
        _context.sendBroadcast(new Intent(_context, WidgetTaskList3x3Provider.class).setAction(
                "im.doit.pro.widget.DoitBaseProvider.refresh").setPackage(_context.getPackageName()));
        _context.sendBroadcast(new Intent(_context, WidgetCalendarProvider.class).setAction(
                "im.doit.pro.widget.DoitBaseProvider.refresh").setPackage(_context.getPackageName()));
        _context.sendBroadcast(new Intent(_context, WidgetAddProvider.class).setAction(
                "im.doit.pro.widget.DoitBaseProvider.refresh").setPackage(_context.getPackageName()));
    }

    public static boolean isApplicationInForeground() {
        return started > stopped;
    }

    public boolean isAppResumed() {
        return _isAppResumed;
    }

    public void saveAppResumed(boolean isResumed) {
        _isAppResumed = isResumed;
    }

    /**
     * The two public entry points differ only in the locale given to the session: Chinese or
     * English.
     */
    public static void initYinXiangBiJi(Context context) {
        initEvernote(context, Locale.CHINESE);
    }
    public static void initEvernote(Context context) {
        initEvernote(context, Locale.ENGLISH);
    }
    private static void initEvernote(Context context, Locale locale) {
        _evernoteSession = EvernoteSession.getInstance(context, EVERNOTE_CONSUMER_KEY, EVERNOTE_CONSUMER_SECRET,
                EVERNOTE_SERVICE, EVERNOTE_SUPPORT_APP_LINKED_NOTEBOOKS, locale);
    }
    public static EvernoteSession evernote() {
        return _evernoteSession;
    }

    private static void clearCache() {
        // clearCache logs out of the note session before dropping it, because logoutEvernote needs
        // the session object.
        _selectedBox = null;
        _maxUSN = 0L;
        _user = null;
        _smartAddLastInput = null;

        _reminderQueue = null;

        logoutEvernote();
        _evernoteSession = null;
        _doitAPI = null;
        _persist = null;
        _jsonFormat = null;
    }
    private static void logoutEvernote() {
        // With no session there is nothing to log out; an authentication failure during logout is
        // printed and ignored.
        if (_evernoteSession == null) {
            return;
        }
        try {
            _evernoteSession.logOut(_context);
        } catch (InvalidAuthenticationException e) {
            e.printStackTrace();
        }
    }

    public static void initEvernoteSession() {
        // Only for an authenticated user: when the user or its note data is missing, any session
        // is logged out; otherwise the stored token and endpoints are written into the SDK's
        // session preferences before the session is created with the device's default locale.
        if (isAuth()) {
            User user = user();
            if (user == null || user.getEvernote() == null) {
                logoutEvernote();
            } else {
                SharedPreferences.Editor preferences = SessionPreferences.getPreferences(_context).edit();
                Evernote evernote = user.getEvernote();
                preferences.putString("evernote.mAuthToken", evernote.getToken());
                preferences.putString("evernote.notestoreUrl", evernote.getNoteStoreUrl());
                preferences.putString("evernote.webApiUrlPrefix", evernote.getWebApiUrlPrefix());
                preferences.putString("evernote.mEvernoteHost", evernote.getServiceHost());
                preferences.putInt("evernote.userId", evernote.getUserId());
                preferences.putBoolean("evernote.isAppLinkedNotebook", true);
                preferences.apply();

                _evernoteSession = EvernoteSession.getInstance(_context, EVERNOTE_CONSUMER_KEY, EVERNOTE_CONSUMER_SECRET,
                        EVERNOTE_SERVICE, EVERNOTE_SUPPORT_APP_LINKED_NOTEBOOKS, Locale.getDefault());
            }
        }
    }

    private static void initScreenSize() {
        // getMetrics fills the sizes first as a fallback; getRealSize, found by reflection, then
        // replaces them with the full display size, and if the lookup or the call throws, the
        // getMetrics values remain.
        Display display = ((WindowManager)(_context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        _screenWidth = dm.widthPixels;
        _screenHeight = dm.heightPixels;
        try {
            Point size = new Point();
            Method realSize = Display.class.getMethod("getRealSize", Point.class);
            realSize.invoke(display, size);
            _screenWidth = size.x;
            _screenHeight = size.y;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
