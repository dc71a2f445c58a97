/*
 * Supplies the rows of a one-day calendar list in a home-screen widget. The constructor fixes the
 * widget id, the day, the text sizes, the colors and the checkbox icons. onDataSetChanged reloads
 * that day's entities through QueryUtils, and getCount and getViewAt then turn each entity into
 * either a group header row or an item row. Item rows carry fill-in intents holding the entity's
 * uuid and class name, so that row taps and checkbox taps go out under the two actions set in
 * getViewAt.
 */
package im.doit.pro.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Task;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.QueryUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;

class WidgetCalendarViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context mContext;
    private int mAppWidgetId;
    /**
     * Defaults to the current time; only a positive "widget_date" extra replaces it, so a missing
     * extra (read as 0) or a negative one keeps today.
     */
    private Calendar date;

    ArrayList<BaseEntityWithPos> datas = new ArrayList<>();
    float titleTextSize;
    float groupTextSize;
    int titleTextColor;
    int groupTextColor;
    int completedBtnCheckedSrc;
    int completedBtnUncheckedSrc;

    public WidgetCalendarViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        date = Calendar.getInstance();
        long dateTicks = intent.getLongExtra("widget_date", 0L);
        if (0 < dateTicks) {
            date = DateUtils.convertToDate(dateTicks);
        }

        // Each size is the dimension value scaled by the widget font scale, for example 14 × 1.2 =
        // 16.8. The result is applied in pixel units by setTextSize.
        final float fontScale = LocalSettings.getWidgetFontScale();
        titleTextSize = ViewUtils.getDimens(R.dimen.widget_listview_title_text_size) * fontScale;
        groupTextSize = ViewUtils.getDimens(R.dimen.widget_listview_group_text_size) * fontScale;
        // Only the exact string "#000000" picks white text and the dark-background checkbox icons.
        // Any other value, including null, picks black text and the white-background icons.
        if("#000000".equals(LocalSettings.getWidgetBGColor())){
            titleTextColor = Color.WHITE;
            groupTextColor = ViewUtils.getColor(R.color.widget_listview_group_text_color_forblackbg);
            completedBtnCheckedSrc = R.drawable.icon_widget_checkbox_checked;
            completedBtnUncheckedSrc = R.drawable.icon_widget_checkbox_unchecked;
        }else{
            titleTextColor = Color.BLACK;
            groupTextColor = ViewUtils.getColor(R.color.widget_listview_group_text_color_forwhitebg);
            completedBtnCheckedSrc = R.drawable.icon_widget_checkbox_forwhitebg_checked;
            completedBtnUncheckedSrc = R.drawable.icon_widget_checkbox_forwhitebg_unchecked;
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        // Releases the loaded rows when the host tears down the factory.
        datas.clear();
        datas = null;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv;
        // Position indexes the list as last loaded by onDataSetChanged.
        BaseEntityWithPos item = datas.get(position);

        if(item.isGrouper()){
            rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_listview_grouper);
            rv.setTextViewText(R.id.title, item.getName());
            setTextSize(rv, R.id.title, groupTextSize);
            rv.setTextColor(R.id.title, groupTextColor);
        }else{
            rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_listview_item);

            // Only tasks that are not all-day get their start time and a space in front of the
            // name; other entities show the bare name.
            String hhmm = "";
            if(item.isTask() && !((Task)item).isAllDay()){
                hhmm = DateUtils.formatHourMinute(item.getBaseStartAt()) + " ";
            }
            rv.setTextViewText(R.id.title, hhmm + item.getName());
            setTextSize(rv, R.id.title, titleTextSize);
            rv.setTextColor(R.id.title, titleTextColor);

            // One extras bundle feeds both fill-in intents, so the row tap and the checkbox tap
            // differ only by their action.
            Bundle extras = new Bundle();
            extras.putString(WidgetCalendarProvider.EXTRA_DATA_ID, item.getUniqUuid());
            extras.putString(WidgetCalendarProvider.EXTRA_DATA_TYPE, item.getClass().getName());
            Intent fillInIntent = new Intent();
            fillInIntent.setAction("im.doit.pro.widget.WidgetCalendarProvider.item_click");
            fillInIntent.putExtras(extras);
            rv.setOnClickFillInIntent(R.id.list_item, fillInIntent);

            // The checkbox appears only for editable tasks, projects and goals, and its icon shows
            // whether the item is completed; every other row hides it with GONE.
            if((item.isTask() || item.isProject() || item.isGoal()) && item.isEditable()){
                rv.setViewVisibility(R.id.complete_btn, View.VISIBLE);
                Intent completedIntent = new Intent();
                completedIntent.setAction("im.doit.pro.widget.WidgetCalendarProvider.complete_click");
                completedIntent.putExtras(extras);
                rv.setOnClickFillInIntent(R.id.complete_btn, completedIntent);

                rv.setImageViewResource(R.id.complete_btn, item.isCompleted() ? completedBtnCheckedSrc : completedBtnUncheckedSrc);
            }else{
                rv.setViewVisibility(R.id.complete_btn, View.GONE);
            }
        }
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two layouts getViewAt inflates: group header and item.
        return 2;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // Clearing first means a logged-out user sees an empty list, because the early return
        // leaves it empty.
        datas.clear();

        if (!DoitApp.isLogin()) {
            return;
        }

        // Replaces the list with a fresh query for the day fixed in the constructor; the day never
        // changes for the life of this factory.
        datas = QueryUtils.findDatasForWidgetCalendar(date);
    }

    private void setTextSize(RemoteViews rv, int id, float size) {
        // Pixel units keep the already-scaled size from being scaled again by display density.
        rv.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_PX, size);
    }
}
