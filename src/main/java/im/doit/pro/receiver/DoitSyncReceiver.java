/*
 * Receives a sync trigger and forwards it to DoitService as a start request carrying a sync_type.
 * Background and midnight triggers are dropped for users who are not pro. For a pro user, a
 * midnight trigger also tells the calendar widget to reset its selected date to today before the
 * service is started.
 */
package im.doit.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.doit.pro.service.DoitService;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.widget.WidgetCalendarProvider;

/**
 * 定时刷新监听
 */
public class DoitSyncReceiver extends BroadcastReceiver {

	public static final String ACTION = DoitSyncReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("**DoitSyncReceiver**");

		// The trigger kind travels in a different extra from sync_type. When it is missing it is
		// null, which matches neither constant, so the request goes straight on to the service.
		String type = intent.getStringExtra("im.doit.pro.service.DoitSyncService.SYNC");
		if (("im.doit.pro.service.DoitSyncService.SYNC_BACKGROUND".equals(type)
				|| "im.doit.pro.service.DoitSyncService.SYNC_MIDNIGHT".equals(type))
				&& UserUtils.isNotPro()) {
			return; // 后台自动同步仅对pro用户开放,midnight也一样
		} else if ("im.doit.pro.service.DoitSyncService.SYNC_MIDNIGHT".equals(type)) {
			/** 发广播告知日历小部件更新选中日期为今天 */
			Intent widgetCalendarIntent = new Intent(context,
					WidgetCalendarProvider.class);
			widgetCalendarIntent.setAction("im.doit.pro.widget.WidgetCalendarProvider.update_selected_date_to_today");
			widgetCalendarIntent.setPackage(context.getPackageName());
			context.sendBroadcast(widgetCalendarIntent);
		}

		Intent doitIntent = new Intent(context, DoitService.class);
		// When the trigger carried no sync_type, a full sync is forwarded as the default.
		doitIntent.putExtra("sync_type", intent.getIntExtra(
				"sync_type", DoitService.TYPE_SYNC_MANY));
		context.startService(doitIntent);
	}
}
