/*
 * On each broadcast, tells the calendar widget to move its selected date back to today, then asks
 * DoitApp to refresh the widgets.
 */
package im.doit.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.utils.Logger;
import im.doit.pro.widget.WidgetCalendarProvider;

public class RefreshWidgetReceiver extends BroadcastReceiver {

	public static final String ACTION = RefreshWidgetReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("**RefreshWidgetReceiver**");

		/** 发广播告知日历小部件更新选中日期为今天 */
		Intent widgetCalendarIntent = new Intent(context, WidgetCalendarProvider.class);
		widgetCalendarIntent.setAction("im.doit.pro.widget.WidgetCalendarProvider.update_selected_date_to_today");
		// Limiting the broadcast to this app's package keeps it from reaching receivers in other
		// apps.
		widgetCalendarIntent.setPackage(context.getPackageName());
		context.sendBroadcast(widgetCalendarIntent);

		DoitApp.refreshWidget();
	}

}
