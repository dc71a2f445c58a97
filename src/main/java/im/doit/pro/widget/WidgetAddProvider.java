/*
 * Draws a one-button widget that opens smart add. updateViews renders every instance of this
 * provider with the shared background and add icon and wires a click broadcast back to this class.
 * onReceive turns that broadcast into onSmartAddClick, which opens a login screen instead when the
 * user is logged out.
 */
package im.doit.pro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import im.doit.pro.v4.R;

import java.util.Random;

public class WidgetAddProvider extends DoitBaseProvider {
    /**
     * Hides the base class's ACTION_ADD; this private value is the one setOnAddClick sets and
     * onReceive matches.
     */
    private final String ACTION_ADD = " im.doit.pro.widget.WidgetAddProvider.add";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateViews(context);
    }

    @Override
    protected void updateViews(Context context) {
        ComponentName componentName = new ComponentName(context, this.getClass());
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = awm.getAppWidgetIds(componentName);

        for (int i = 0; i < appWidgetIds.length; i++) {
            // Called for each instance, so colours and icon follow the current stored settings on
            // every redraw.
            initWidgetSettings();
            int appWidgetId = appWidgetIds[i];
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_add);

            setWidgetBackgroundColor(remoteViews);
            remoteViews.setInt(R.id.icon, "setImageResource", addBtnSrc);

            setOnAddClick(context, remoteViews);

            awm.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    protected void setWidgetBackgroundColor(RemoteViews views) {
        // This layout paints its background on rlayout rather than the base class's widget_wrap.
        views.setInt(R.id.rlayout, "setBackgroundColor", getWidgetBgColor());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_ADD.equals(intent.getAction())) {
            onSmartAddClick(context);
        }
        super.onReceive(context, intent);
    }

    private void setOnAddClick(Context context, RemoteViews remoteViews) {
        Intent titleIntent = new Intent(context, this.getClass());
        titleIntent.setAction(ACTION_ADD);

        PendingIntent titlePendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and later require an explicit mutability flag, and a new random request
            // code is drawn for every PendingIntent created here.
            titlePendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), titleIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            titlePendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), titleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The whole widget_wrap view is the click target.
        remoteViews.setOnClickPendingIntent(R.id.widget_wrap, titlePendingIntent); // 设置点击事件
    }
}
