/*
 * Handles a reminder intent under a wake lock. It plays the reminder ringtone, then opens either a
 * title popup or the task detail screen, depending on the popup-style setting. It posts a
 * notification if that setting is on, and builds repeat instances when the message carries a check
 * date. Every intent, with or without a reminder, ends with a reminder broadcast. The notification
 * and detail paths both load the task by uuid and repeat number into the "task" extra.
 */
package im.doit.pro.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.RemindPopupActivity;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.activity.utils.TaskUIHelper;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.db.metadata.ReminderMessage;
import im.doit.pro.utils.BroadcastUtils;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.PlayReminderPopRingtone;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;

public class DoitReminderService extends WakefulIntentService{

	private static final String TAG = "im.doit.pro.service.DoitReminderService";
	private final String ACTION_REMINDER = "ACTION_REMINDER";

	public DoitReminderService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
    
	@Override
	protected void doWakefulWork(Intent intent) {
		// An intent with no extras, or without a "REMINDER" extra, skips all display work but
		// still reaches the broadcast below.
		if (intent.getExtras() != null) {
            ReminderMessage reminderMessage = (ReminderMessage) intent.getSerializableExtra("REMINDER");

            if (reminderMessage != null) {
                PlayReminderPopRingtone.getInstance(this).play();

                String reminderPopupStyle = LocalSettings.getReminderPopupStyle();
                // Only these two style values open a screen; any other value, including null,
                // shows no popup.
                if ("title_pop".equals(reminderPopupStyle)) {
                    popupReminderDialog(reminderMessage);
                } else if ("detail_pop".equals(reminderPopupStyle)) {
                    popupReminderDetail(reminderMessage);
                }

                if (LocalSettings.isReminderShowInNotification()) {
                    sendReminderNotification(reminderMessage);
                }
                // Only a positive checkDate triggers building and saving repeat instances for the
                // task's uuid.
                if(reminderMessage.checkDate>0){
                	TaskUtils.buildAndSaveRepeatInstances(reminderMessage.uuid,reminderMessage.checkDate);
                }
            }

		}
		
        BroadcastUtils.sendReminder(this);

	}

	private void sendReminderNotification(ReminderMessage reminderMessage){
		Intent intent = new Intent(this, TaskDetailActivity.class);
		// The current millisecond (0–999) is appended to the action; at 12:00:00.347 it becomes
		// ACTION_REMINDER347. Intents that differ in action map to separate PendingIntents even
		// with request code 0. An intent equal to an earlier one has its earlier PendingIntent
		// cancelled by FLAG_CANCEL_CURRENT.
		intent.setAction(ACTION_REMINDER + Calendar.getInstance().get(Calendar.MILLISECOND));
		intent.putExtra("task", DoitApp.persist().taskDao.findByUUIDAndRepeatNo(reminderMessage.uuid, reminderMessage.repeatNo));
		intent.putExtra("is_reminder_view", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		PendingIntent pendingIntent;
		// From API 31 (S), a PendingIntent must state its mutability; older versions get only the
		// cancel flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
		}else {
			pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
		}

		// API 26 and up deliver through a channel, which also holds the light settings. Creating
		// it again with the same id on each reminder does not fail.
		if(Build.VERSION.SDK_INT >= 26){
			String notificationChannelId = "DOITIM-REMINDER";
			NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId,
					"Doit.IM Reminder", NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.BLUE);

			Notification notification = new NotificationCompat.Builder(this,notificationChannelId)
					.setTicker(ViewUtils.getText(R.string.app_name))
					.setSmallIcon(R.drawable.logo_notification)
					.setContentTitle(reminderMessage.title)
					.setContentText(TaskUIHelper.formatReminderForNotice(reminderMessage.startAt, reminderMessage.endAt, reminderMessage.allDay))
					.setContentIntent(pendingIntent)
					.build();
			// Assigning flags replaces whatever the builder set and leaves only auto-cancel, so
			// tapping dismisses the notification.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
			// A later notification with the same notifyId replaces this one.
			notificationManager.notify(reminderMessage.notifyId,notification);
		}else{
			Notification notification = new NotificationCompat.Builder(this,"DOITIM-REMINDER")
					.setTicker(ViewUtils.getText(R.string.app_name))
					.setSmallIcon(R.drawable.logo_notification)
					.setContentTitle(reminderMessage.title)
					.setContentText(TaskUIHelper.formatReminderForNotice(reminderMessage.startAt, reminderMessage.endAt, reminderMessage.allDay))
					.setContentIntent(pendingIntent)
					.build();
			// Without channels, the light is set on the notification itself: blue, on for 1000 ms
			// and off for 2000 ms, enabled by FLAG_SHOW_LIGHTS.
			notification.ledARGB = Color.BLUE;
			notification.ledOffMS = 2000;
			notification.ledOnMS = 1000;
			notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(reminderMessage.notifyId,notification);
		}

	}

	private void popupReminderDialog(ReminderMessage reminderMessage) {
		Intent dialog = new Intent(DoitReminderService.this, RemindPopupActivity.class);
		// A service has no activity task, so NEW_TASK is required; EXCLUDE_FROM_RECENTS keeps the
		// popup out of the recent apps list.
		dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		dialog.putExtras(reminderMessage.toBundle());
		startActivity(dialog);
	}

    private void popupReminderDetail(ReminderMessage reminderMessage) {
        Intent dialog = new Intent(DoitReminderService.this, TaskDetailActivity.class);
        dialog.putExtra("task", DoitApp.persist().taskDao.findByUUIDAndRepeatNo(reminderMessage.uuid, reminderMessage.repeatNo));
        dialog.putExtra("is_reminder_view", true);
        dialog.putExtra("is_detail_popup", true);
        dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialog.putExtras(reminderMessage.toBundle());
        startActivity(dialog);
    }
	

}
