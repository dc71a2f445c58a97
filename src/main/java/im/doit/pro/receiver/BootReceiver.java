/*
 * On each broadcast it receives, checks the stored login credentials and, if present, restores the
 * quick-add notification, refreshes the widget and starts the background service.
 */
package im.doit.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.service.DoitService;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.NotificationUtils;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.StringUtils;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("**BootReceiver**");
        String username = PrefUtils.getLoginUsername();
        String password = PrefUtils.getPassword();
        // Both username and password must be non-empty; if either is missing, nothing beyond the
        // log line happens.
        if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
            //Add Show Smart Add on Bar
            NotificationUtils.showSmartAddOnBar(context);
            DoitApp.refreshWidget();
            // If the service is already running, startService only delivers another start request
            // to it.
            context.startService(new Intent(context, DoitService.class));
        }
    }
}
