/*
 * A background Service that runs server syncs on request and keeps a set of repeating alarms.
 * Callers start it with an Intent whose int extra SYNC_TYPE picks the job: a full sync, a calendar
 * pull, an avatar sync, an avatar upload, or rebuilding the alarms. Each network job runs in its
 * own DoitAsyncTask, guarded by a busy flag so only one of each kind is started at a time. Results
 * go out as package-scoped broadcasts, and an unauthorized response opens the login-again screen
 * instead. The static cancel helpers find the scheduled PendingIntents again by receiver, action
 * and request code, so they work from any Context.
 */
package im.doit.pro.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.LoginAgainActivity;
import im.doit.pro.api.Response;
import im.doit.pro.asynctask.DoitAsyncTask;
import im.doit.pro.model.ResponseErrorResult;
import im.doit.pro.receiver.DoitSyncReceiver;
import im.doit.pro.receiver.RefreshWidgetReceiver;
import im.doit.pro.receiver.SetTodayDailyPlanAlarmReceiver;
import im.doit.pro.receiver.SetTodayDailyReviewAlarmReceiver;
import im.doit.pro.utils.BroadcastUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.UserUtils;

public class DoitService extends Service {
    /**
     * Key with two meanings: in start Intents it holds one of the int TYPE_ codes, while in the
     * finish broadcast it holds the String passed to sendBroadcastAfterSync.
     */
    public static final String SYNC_TYPE = "sync_type";

    /**
     * Job codes read by onStartCommand. Any other value, including the -1 default for a missing
     * extra, matches no branch and does nothing.
     */
    public static final int TYPE_SYNC_MANY = 100;
    public static final int TYPE_PULL_GCAL = 200;
    public static final int TYPE_UPDATE_ALARM = 500;

    public static final int TYPE_SYNC_AVATARS = 300;
    public static final int TYPE_UPLOAD_AVATARS = 400;

    /**
     * 15 * 60 * 1000 = 900,000 ms. It is both the first delay and the repeat interval of the
     * background sync.
     */
    private static final long HOME_BG_SYNC_15_MIN = 15 * 60 * 1000L;
    /**
     * Each alarm has its own request code, so its PendingIntent stays separate from the others,
     * even where the same receiver and action are shared.
     */
    private static final int HOME_BG_SYNC_REQUEST_CODE = 232;
    private static final int MIDNIGHT_SYNC_REQUEST_CODE = 233;

    private static final int MIDNIGHT_WIDGET_REFRESH_REQUEST_CODE = 234;

    private static final int SET_TODAY_DAILY_PLAN_ALARM_REQUEST_CODE = 500;
    private static final int SET_TODAY_DAILY_REVIEW_ALARM_REQUEST_CODE = 600;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000. This is computed in int arithmetic and is still well below
     * Integer.MAX_VALUE, so it widens to long with no overflow.
     */
    private static final long START_PLAN_PER_24_HOUR = 24 * 60 * 60 * 1000;

    /**
     * Busy flags, one per job kind. Each is set at the start of its task's doInBackground and
     * cleared in onPostExecute. onStartCommand checks them to skip a request while the same kind
     * of job is still running.
     */
    private boolean syncManying = false;

    private boolean syncAvataring = false;
    private boolean syncGcaling = false;
    private boolean uploadAvataring = false;

    /**
     * Binder for callers in the same process. getService is package-private and hands back this
     * running service instance.
     */
    public class LocalBinder extends Binder {
        DoitService getService() {
            return DoitService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    public DoitService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * At creation a logged-in user gets the reminder broadcast and a fresh set of alarms.
     * Otherwise the service stops itself right away.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (DoitApp.isLogin()) {
            sendComputeReminder();
            createAlarms();
        } else {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null Intent carries no job type, so nothing runs and the method just returns.
        if (intent == null) {
            return START_REDELIVER_INTENT;
        }
        int type = intent.getIntExtra(SYNC_TYPE, -1);
        // Without a login no job runs. A full-sync request still gets its SYNC_FINISH broadcast,
        // with a null response, so anyone waiting on that broadcast is not left hanging.
        if (!DoitApp.isLogin()) {
            if (TYPE_SYNC_MANY == type) {
                sendBroadcastAfterSync("im.doit.pro.service.DoitSyncService.SYNC_FINISH", null);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        Logger.d("****start DoitSyncService****" + type);
        // When a full sync is already running, the new request is not queued. The caller gets an
        // immediate finish broadcast with no response code. The other job kinds only log when
        // busy.
        if (TYPE_SYNC_MANY == type) {
            if (!syncManying) {
                new StartSyncMany().execute();
            } else {
                sendBroadcastAfterSync("im.doit.pro.service.DoitSyncService.SYNC_FINISH", null);
                Logger.d("**last sync many not finish, please wait.**");
            }
        } else if (TYPE_PULL_GCAL == type) {
            if (!syncGcaling) {
                new StartPullGcal().execute();
            } else {
                Logger.d("**last sync gcal not finish, please wait.**");
            }
        } else if (TYPE_SYNC_AVATARS == type) {
            if (!syncAvataring) {
                new StartSyncAvatars().execute();
            } else {
                Logger.d("**last sync avatars not finish, please wait.**");
            }
        } else if (TYPE_UPLOAD_AVATARS == type) {
            if (!uploadAvataring) {
                new StartUploadAvatars().execute();
            } else {
                Logger.d("**last upload avatars not finish, please wait.**");
            }
        } else if (TYPE_UPDATE_ALARM == type) {
            // Runs on the calling thread with no busy check. createAlarms cancels each alarm
            // before scheduling it, so repeated calls do not stack alarms.
            createAlarms();
        }

        // Returned for every logged-in request, whichever branch ran.
        return START_REDELIVER_INTENT;
    }

    /**
     * Full sync job. isAfterDBUpgrade is written in doInBackground and read in onPostExecute, so
     * it tells the result step whether the second sync was tried.
     */
    private class StartSyncMany extends DoitAsyncTask<Void, Void, Response> {
        private boolean isAfterDBUpgrade = false;
        @Override
        protected Response doInBackground(Void... params) {
            syncManying = true;
            // A null or failed first sync is returned as it is, and the second sync is skipped.
            Response response = DoitApp.doitAPI().sync();
            if (response != null && response.isSucces()) {
                isAfterDBUpgrade = PrefUtils.isDownloadAllAfterDBUpgrade();
                // When the download-all preference is set, max_usn is reset to 0 in both
                // SharedPreferences and DoitApp's in-memory value, and then a second sync runs.
                // The response returned is the second one's.
                if (isAfterDBUpgrade) {
                    SharedPreferences.Editor editor = DoitApp.pref().edit();
                    editor.putLong("max_usn", 0L);
                    editor.apply();
                    DoitApp.updateMaxUSN(0L);
                    response = DoitApp.doitAPI().sync();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);
            // The download-all flag is cleared only when the second sync succeeded. A failure
            // leaves it set, so the next full sync tries the reset again.
            if (isAfterDBUpgrade && response != null && response.isSucces()) {
                PrefUtils.downloadAllAfterDBUpgrade(false);
            }
            sendBroadcastAfterSync("im.doit.pro.service.DoitSyncService.SYNC_FINISH", response);
            // The avatar upload goes through startService and onStartCommand, so it gets the same
            // login check and busy guard as any outside request.
            sendUploadAvatar();
            // Cleared only after the broadcast and the upload request. A new full-sync request
            // arriving before this point is turned away as busy.
            syncManying = false;
        }
    }

    /**
     * Calendar pull job. Its result broadcast uses the SYNC_GCAL_FINISH string, and unlike the
     * full sync it clears its flag before broadcasting.
     */
    private class StartPullGcal extends DoitAsyncTask<Void, Void, Response> {
        @Override
        protected Response doInBackground(Void... params) {
            syncGcaling = true;
            return DoitApp.doitAPI().syncGcal();
        }

        @Override
        protected void onPostExecute(Response response) {
            syncGcaling = false;
            super.onPostExecute(response);
            sendBroadcastAfterSync("im.doit.pro.service.DoitSyncService.SYNC_GCAL_FINISH", response);
        }
    }

    /**
     * Avatar download job. It keeps no API result, so its broadcast carries a null response and
     * only the SYNC_TYPE extra.
     */
    private class StartSyncAvatars extends DoitAsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            syncAvataring = true;
            DoitApp.doitAPI().syncAvatars();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            syncAvataring = false;
            super.onPostExecute(result);
            sendBroadcastAfterSync("im.doit.pro.service.DoitSyncService.SYNC_FINISH", null);
        }
    }

    /**
     * Avatar upload job, started after each full sync. Like the download job, it broadcasts a null
     * response.
     */
    private class StartUploadAvatars extends DoitAsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            uploadAvataring = true;
            DoitApp.doitAPI().uploadAvatars();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            uploadAvataring = false;
            super.onPostExecute(result);
            sendBroadcastAfterSync("im.doit.pro.service.DoitSyncService.SYNC_FINISH", null);
        }
    }

    /**
     * if the response is unauthorized, asks to login again instead of broadcasting;
     * otherwise the response code and error code are put into the intent extras
     */
    private void sendBroadcastAfterSync(String isAfterCheckUpdate, Response response) {
        // The broadcast action is always the SYNC_FINISH string. Receivers tell the job kinds
        // apart by the SYNC_TYPE extra, for example SYNC_GCAL_FINISH for a calendar pull.
        Intent intent = new Intent("im.doit.pro.service.DoitSyncService.SYNC_FINISH");
        intent.putExtra(SYNC_TYPE, isAfterCheckUpdate);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        // A null response, such as an avatar job or an early return, is broadcast with no
        // response_code or response_error_code extras.
        if (response != null) {
            if (response.isUnauthorized()) {
                // The login-again screen opens only when DoitApp.isAuth() and
                // PrefUtils.isCheckoutFinish() are both true. Either way, an unauthorized response
                // sends no broadcast.
                if (DoitApp.isAuth() && PrefUtils.isCheckoutFinish()) {
                    Logger.e("------to login again------");
                    toLoginAgain();
                }
                return;
            } else {
                intent.putExtra("response_code", response.code);
                // If the body cannot be deserialized into ResponseErrorResult, the exception is
                // printed and the broadcast still goes out with response_code only.
                try {
                    ResponseErrorResult errorResult = DoitApp.json().
                            deserialize(response.body, ResponseErrorResult.class);
                    intent.putExtra("response_error_code", errorResult.getCode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        sendBroadcast(intent);
    }

    /**
     * Rebuilds all four alarm groups. Each create method first cancels its own alarm, then checks
     * the user setting that decides whether it is scheduled again.
     */
    private void createAlarms() {
        createBgSync();
        createMidnightSync();
        createSetTodayStartPlanAlarm();
        createSetTodayStartReviewAlarm();
    }

    /**
     * The cancel runs before the pro check, so a user who is no longer pro loses the existing
     * background sync alarm.
     */
    private void createBgSync() {
        cancelBackgroundSyncAlarm(this);
        if (UserUtils.isNotPro()) {
            return;
        }
        Logger.d("create background sync");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, DoitSyncReceiver.class);
        intent.setAction("im.doit.pro.receiver.DoitSyncReceiver");
        intent.putExtra("im.doit.pro.service.DoitSyncService.SYNC",
                "im.doit.pro.service.DoitSyncService.SYNC_BACKGROUND");
        PendingIntent pendingIntent;
        // From Android 12 (API 31) a PendingIntent needs an explicit mutability flag. Older
        // versions reject FLAG_MUTABLE as unknown, so the flags are split by version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(this, HOME_BG_SYNC_REQUEST_CODE, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, HOME_BG_SYNC_REQUEST_CODE, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // FLAG_CANCEL_CURRENT has already dropped any matching PendingIntent. This cancel also
        // clears any alarm still tied to that intent before the new schedule is set.
        alarmManager.cancel(pendingIntent);
        // Example: created at time t, the alarm first fires at t + 900,000 ms and then every
        // 900,000 ms. AlarmManager.RTC does not wake a sleeping device, so a firing can wait until
        // the device wakes.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + HOME_BG_SYNC_15_MIN,
                HOME_BG_SYNC_15_MIN, pendingIntent);
    }

    /**
     * Both midnight alarms are cancelled first. The user's pro status then picks exactly one of
     * them: widget refresh for non-pro, midnight sync for pro.
     */
    private void createMidnightSync() {
        cancelMidnightSyncAlarm(this);
        cancelMidnightRefreshWidgetAlarm(this);
        // non-pro users only get the midnight widget refresh
        if (UserUtils.isNotPro()) {
            createMidnightRefreshWidgetReceiver();
            return;
        }

        Logger.d("create minight sync alarm");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, DoitSyncReceiver.class);
        intent.setAction("im.doit.pro.receiver.DoitSyncReceiver");
        intent.putExtra("im.doit.pro.service.DoitSyncService.SYNC",
                "im.doit.pro.service.DoitSyncService.SYNC_MIDNIGHT");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(this, MIDNIGHT_SYNC_REQUEST_CODE, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, MIDNIGHT_SYNC_REQUEST_CODE, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // First fire is 10,000 ms after the start of tomorrow as given by DateUtils, then once per
        // AlarmManager.INTERVAL_DAY. It uses the same receiver and action as the background sync,
        // but a different request code and SYNC extra.
        alarmManager.setRepeating(AlarmManager.RTC, DateUtils.startOfTomorrowMills() + 10 * 1000,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Same timing as the midnight sync, but it targets RefreshWidgetReceiver under its own request
     * code. It is scheduled only from the non-pro branch of createMidnightSync.
     */
    private void createMidnightRefreshWidgetReceiver() {
        Logger.e("create minight refresh widget alarm");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, RefreshWidgetReceiver.class);
        intent.setAction("im.doit.pro.receiver.RefreshWidgetReceiver");
        intent.putExtra("im.doit.pro.service.DoitSyncService.SYNC",
                "im.doit.pro.service.DoitSyncService.SYNC_MIDNIGHT");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(this, MIDNIGHT_WIDGET_REFRESH_REQUEST_CODE, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, MIDNIGHT_WIDGET_REFRESH_REQUEST_CODE, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        alarmManager.setRepeating(AlarmManager.RTC, DateUtils.startOfTomorrowMills() + 10 * 1000,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Scheduled only when the daily plan reminder is on. Turning it off and sending
     * TYPE_UPDATE_ALARM removes the alarm through the leading cancel.
     */
    private void createSetTodayStartPlanAlarm() {
        cancelSetTodayDailyPlanAlarm(this);
        if (UserUtils.isNotReminderDailyPlan()) {
            return;
        }
        Logger.d("create set today daily plan alarm");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, SetTodayDailyPlanAlarmReceiver.class);
        intent.setAction("im.doit.pro.receiver.SetTodayDailyPlanAlarmReceiver");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(this, SET_TODAY_DAILY_PLAN_ALARM_REQUEST_CODE, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, SET_TODAY_DAILY_PLAN_ALARM_REQUEST_CODE, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        alarmManager.cancel(pendingIntent);
        // The first trigger is the start of today, which is usually already past. AlarmManager
        // fires a past trigger immediately, so each rebuild delivers one broadcast at once and
        // then one every 86,400,000 ms.
        alarmManager.setRepeating(AlarmManager.RTC, DateUtils.startOfTodayMillis(),
                START_PLAN_PER_24_HOUR, pendingIntent);
    }

    /**
     * Mirrors the daily plan alarm, using the review reminder setting, its own receiver and
     * request code 600.
     */
    private void createSetTodayStartReviewAlarm() {
        cancelSetTodayDailyReviewAlarm(this);
        if (UserUtils.isNotReminderDailyReview()) {
            return;
        }
        Logger.d("create set today daily review alarm");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, SetTodayDailyReviewAlarmReceiver.class);
        intent.setAction("im.doit.pro.receiver.SetTodayDailyReviewAlarmReceiver");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(this, SET_TODAY_DAILY_REVIEW_ALARM_REQUEST_CODE, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, SET_TODAY_DAILY_REVIEW_ALARM_REQUEST_CODE, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        alarmManager.cancel(pendingIntent);
        alarmManager.setRepeating(AlarmManager.RTC, DateUtils.startOfTodayMillis(),
                START_PLAN_PER_24_HOUR, pendingIntent);
    }

    /**
     * Static so it can be called with any Context and no running service. It removes every alarm
     * group, including the start-today plan and review alarms that createAlarms never touches.
     */
    public static void clearAlarms(Context context) {
        cancelBackgroundSyncAlarm(context);
        cancelMidnightSyncAlarm(context);
        cancelMidnightRefreshWidgetAlarm(context);
        cancelDailyPlanAlarm(context);
        cancelDailyReviewAlarm(context);
    }

    /**
     * FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent when none
     * matches. In that case nothing is scheduled and the cancel is skipped.
     */
    private static void cancelBackgroundSyncAlarm(Context context) {
        Logger.d("cancel backgroun sync alarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // Matches the scheduled PendingIntent by component, action and request code.
        Intent intent = new Intent(context, DoitSyncReceiver.class).setAction("im.doit.pro.receiver.DoitSyncReceiver");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, HOME_BG_SYNC_REQUEST_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, HOME_BG_SYNC_REQUEST_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Matches the same receiver and action as the background sync. Only request code 233 tells the
     * two apart, so the codes must stay distinct.
     */
    private static void cancelMidnightSyncAlarm(Context context) {
        Logger.d("cancel midnight sync alarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context, DoitSyncReceiver.class).setAction("im.doit.pro.receiver.DoitSyncReceiver");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, MIDNIGHT_SYNC_REQUEST_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, MIDNIGHT_SYNC_REQUEST_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    private static void cancelMidnightRefreshWidgetAlarm(Context context) {
        Logger.d("cancel midnight refresh widget alarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context, RefreshWidgetReceiver.class).setAction("im.doit.pro.receiver.RefreshWidgetReceiver");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, MIDNIGHT_WIDGET_REFRESH_REQUEST_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, MIDNIGHT_WIDGET_REFRESH_REQUEST_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Clears both the repeating set-today plan alarm and the start-today plan alarm.
     */
    public static void cancelDailyPlanAlarm(Context context) {
        cancelSetTodayDailyPlanAlarm(context);
        cancelStartTodayDailyPlanAlarm(context);
    }

    private static void cancelSetTodayDailyPlanAlarm(Context context) {
        Logger.d("cancel set today daily plan alarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context, SetTodayDailyPlanAlarmReceiver.class).setAction("im.doit.pro.receiver.SetTodayDailyPlanAlarmReceiver");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, SET_TODAY_DAILY_PLAN_ALARM_REQUEST_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, SET_TODAY_DAILY_PLAN_ALARM_REQUEST_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    private static final int START_TODAY_DAILY_PLAN_REQUEST_CODE = 501;

    /**
     * Matches by implicit action, app package and request code 501. This alarm is not created
     * anywhere in this class, so it is cancelled only if a matching PendingIntent already exists.
     */
    private static void cancelStartTodayDailyPlanAlarm(Context context) {
        Logger.d("cancel start today daily plan alarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent("im.doit.pro.receiver.StartTodayDailyPlanReceiver").setPackage(context.getPackageName());
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, START_TODAY_DAILY_PLAN_REQUEST_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, START_TODAY_DAILY_PLAN_REQUEST_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    public static void cancelDailyReviewAlarm(Context context) {
        cancelSetTodayDailyReviewAlarm(context);
        cancelStartTodayDailyReviewAlarm(context);
    }

    private static void cancelSetTodayDailyReviewAlarm(Context context) {
        Logger.d("cancel set today daily review alarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context, SetTodayDailyReviewAlarmReceiver.class).setAction("im.doit.pro.receiver.SetTodayDailyReviewAlarmReceiver");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, SET_TODAY_DAILY_REVIEW_ALARM_REQUEST_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, SET_TODAY_DAILY_REVIEW_ALARM_REQUEST_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    private static final int START_TODAY_DAILY_REVIEW_REQUEST_CODE = 601;

    /**
     * Same lookup as the start-today plan cancel, using the review action and request code 601.
     */
    private static void cancelStartTodayDailyReviewAlarm(Context context) {
        Logger.d("cancel start today review plan alarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent("im.doit.pro.receiver.StartTodayDailyReviewReceiver").setPackage(context.getPackageName());
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, START_TODAY_DAILY_REVIEW_REQUEST_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, START_TODAY_DAILY_REVIEW_REQUEST_CODE, intent,
                    PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Hands the reminder broadcast to BroadcastUtils, using this service as the Context.
     */
    private void sendComputeReminder() {
        BroadcastUtils.sendReminder(this);
    }

    /**
     * The login-again preference is saved before the activity starts. FLAG_ACTIVITY_NEW_TASK is
     * required because the activity is started from a Service context rather than an Activity.
     */
    private void toLoginAgain() {
        PrefUtils.saveLoginAgain(true);
        Intent intent = new Intent(this, LoginAgainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Sends the upload back through onStartCommand instead of running StartUploadAvatars directly,
     * so a running upload is not started twice.
     */
    private void sendUploadAvatar() {
        Intent intent = new Intent(this, DoitService.class);
        intent.putExtra(DoitService.SYNC_TYPE, DoitService.TYPE_UPLOAD_AVATARS);
        startService(intent);
    }
}
