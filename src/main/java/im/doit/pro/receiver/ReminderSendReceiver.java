/*
 * Runs when a reminder alarm fires: it takes the ReminderMessage stored under the REMINDER key and
 * hands it to DoitReminderService under the same key.
 */
package im.doit.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.doit.pro.db.metadata.ReminderMessage;
import im.doit.pro.service.DoitReminderService;
import im.doit.pro.utils.Logger;

import java.io.Serializable;

/**
 * 提醒时间到(发送提醒)
 */
public class ReminderSendReceiver extends BroadcastReceiver {
	public static final String ACTION = ReminderSendReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("**ReminderSendReceiver**");

		if(intent.getExtras() == null) {
			return;
		}

		Serializable serializable = intent.getSerializableExtra(ReminderComputeReceiver.REMINDER);

		// A broadcast that has extras but no reminder is ignored as well.
		if(serializable != null) {
			Intent sendIntent = new Intent(context, DoitReminderService.class);
			sendIntent.putExtra(ReminderComputeReceiver.REMINDER, (ReminderMessage) serializable);
			context.startService(sendIntent);
		}
	}

}
