/*
 * Posts and cancels two notifications, each under a fixed id, so posting again replaces the
 * visible one. The first is an ongoing entry that opens SmartAddActivity; the second is an
 * unread-message notice that opens NoticeActivity. Both build their PendingIntent the same way. On
 * O and later each registers its channel before notifying, while older releases notify directly.
 * The smart-add entry is shown only while its LocalSettings preference is on, and cancelAll
 * removes both.
 */
package im.doit.pro.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.NoticeActivity;
import im.doit.pro.activity.SmartAddActivity;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.v4.R;

public class NotificationUtils {

	/**
	 * These ids are shared by notify and cancel. Posting again under the same id replaces the
	 * visible notification instead of adding another.
	 */
	private static final int NOTIFIACTION_SMARTADD_ID = 1;
	private static final int NOTIFIACTION_NEW_MESSAGE_ID = 2;

	/**
	 * These actions, together with the different target activities, keep the two PendingIntents
	 * distinct even though both use request code 0.
	 */
	private static final String ACTION_SMARTADD = "ACTION_SMARTADD";
	private static final String ACTION_NEW_MESSAGE = "ACTION_NEW_MESSAGE";

	public static void showSmartAddOnBar(Context context) {
		// With the preference off, this call removes any visible entry, so callers can use it to
		// refresh the bar after the setting changes.
		if (!LocalSettings.isShowSmartaddOnNotification()) {
			cancelSmartAddOnBar();
			return;
		}

		Intent intent = new Intent(context, SmartAddActivity.class);
		intent.setAction(ACTION_SMARTADD);
		// NEW_TASK lets the activity start from a non-activity context, such as a notification
		// tap.
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent;
		// From S on, every PendingIntent must state its mutability, so FLAG_MUTABLE is added
		// there. FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same intent before
		// making the new one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
		else
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// On O and later, a notification does not appear unless its channel exists, so the channel
		// is registered before notify.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "DOITIM-SMARTADD";
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Doit.IM SmartAdd", NotificationManager.IMPORTANCE_DEFAULT);
			// Lights are off for the smart-add channel, unlike the red light on the message
			// channel.
			channel.enableLights(false);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID) //
					.setSmallIcon(R.drawable.logo_notification) //
					.setContentTitle(ViewUtils.getText(R.string.app_name)) //
					.setContentText(ViewUtils.getText(R.string.smartadd_msg_on_bar));

			builder.setContentIntent(pendingIntent);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);

			Notification notification = builder.build();
			// This is applied to the built Notification, so it overrides the priority the builder
			// left on it.
			setPriorityMin(notification);

			// Assignment replaces every flag the builder set. ONGOING_EVENT with NO_CLEAR keeps
			// the entry in the shade through swipes and clear-all, so cancelSmartAddOnBar is what
			// removes it.
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			manager.notify(NOTIFIACTION_SMARTADD_ID, notification);

		} else {
			// Before O, NotificationCompat ignores the channel id, so no channel is created on
			// this path.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "DOITIM-SMARTADD") //
					.setSmallIcon(R.drawable.logo_notification) //
					.setContentTitle(ViewUtils.getText(R.string.app_name)) //
					.setContentText(ViewUtils.getText(R.string.smartadd_msg_on_bar));

			builder.setContentIntent(pendingIntent);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = builder.build();
			setPriorityMin(notification);

			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			manager.notify(NOTIFIACTION_SMARTADD_ID, notification);
		}
	}

	public static void cancelSmartAddOnBar() {
		NotificationManager manager = (NotificationManager) DoitApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFIACTION_SMARTADD_ID);
	}

	public static void notifyNewMessage(int unreadCount) {
		Context context = DoitApp.context();
		// The unread count is the single argument filled into the notice_n_message text.
		String msg = ViewUtils.format(ViewUtils.getText(R.string.notice_n_message), new Object[]{unreadCount});
		Intent intent = new Intent(context, NoticeActivity.class);
		intent.setAction(ACTION_NEW_MESSAGE);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
		else
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "DOITIM-MESSAGE";
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Doit.IM Messages", NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(true);
			channel.setLightColor(Color.RED);

			Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID) //
					.setTicker(ViewUtils.getText(R.string.app_name)) //
					.setSmallIcon(R.drawable.logo_notification) //
					.setContentTitle(ViewUtils.getText(R.string.app_name)) //
					.setContentText(msg) //
					.setContentIntent(pendingIntent) //
					.build();
			// AUTO_CANCEL removes the notice when the user taps it; the assignment also replaces
			// any other flags from the builder.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
			// The same id is used each time, so a newer count replaces the earlier notice.
			manager.notify(NOTIFIACTION_NEW_MESSAGE_ID, notification);

		} else {
			Notification notification = new NotificationCompat.Builder(context, "DOITIM-MESSAGE") //
					.setTicker(ViewUtils.getText(R.string.app_name)) //
					.setSmallIcon(R.drawable.logo_notification) //
					.setContentTitle(ViewUtils.getText(R.string.app_name)) //
					.setContentText(msg) //
					.setContentIntent(pendingIntent) //
					.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(NOTIFIACTION_NEW_MESSAGE_ID, notification);
		}
	}

	public static void cancelNewMessage() {
		NotificationManager manager = (NotificationManager) DoitApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFIACTION_NEW_MESSAGE_ID);
	}

	/**
	 * Removes both the smart-add entry and the message notice; cancelling an id that is not
	 * showing has no effect.
	 */
	public static void cancelAll() {
		cancelSmartAddOnBar();
		cancelNewMessage();
	}

	/**
	 * Sets the priority field to PRIORITY_MIN by reflection; reflection failures are caught and
	 * printed.
	 */
	private static void setPriorityMin(Notification notification) {
		try {
			// getField finds only public fields, looked up on the notification's runtime class.
			Field field = notification.getClass().getField("priority");
			field.setAccessible(true);
			// PRIORITY_MIN is a static constant, so get(null) reads it without an instance.
			field.set(notification, notification.getClass().getField("PRIORITY_MIN").get(null));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
