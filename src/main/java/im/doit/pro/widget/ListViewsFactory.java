/*
 * Supplies the rows of a collection widget's list. The constructor reads from the service intent
 * which entity to show (a box, filter, project, context or goal, given by class name and UUID). It
 * also fixes the text and checkbox styling from the local widget settings. onDataSetChanged
 * reloads datas through the matching QueryUtils widget query, and getCount and getViewAt then read
 * that list. Each row carries fill-in intents holding the item's id and class name, which reach
 * the hosting provider on a row click or a complete-button click.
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
import im.doit.pro.model.Box;
import im.doit.pro.model.Filter;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.TaskContext;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.QueryUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

class ListViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Request parameters read once from the intent in the constructor; they stay the same for the
     * life of this factory.
     */
    private Context mContext;
    private int mAppWidgetId;
    private String dataType;
    private String dataUUID;
    private boolean isShowCompleteBtn;

    /**
     * Styling is worked out in the constructor, so this instance does not pick up a later change
     * to the widget background or font scale.
     */
    float titleTextSize;
    int titleTextColor;
    int completedBtnCheckedSrc;
    int completedBtnUncheckedSrc;

    /**
     * Rows for the current widget, refilled in place by onDataSetChanged and read by position in
     * getViewAt.
     */
    ArrayList<BaseEntityWithPos> datas = new ArrayList<>();

    public ListViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        dataType = intent.getStringExtra("widget_data_type");
        dataUUID = intent.getStringExtra("widget_data_uuid");
        isShowCompleteBtn = intent.getBooleanExtra("widget_show_complete_btn", false);
        // The pixel size is the dimension resource times the user's font scale, e.g. 14 px * 1.2
        // gives 16.8 px, and it is applied as COMPLEX_UNIT_PX.
        titleTextSize = ViewUtils.getDimens(R.dimen.widget_listview_title_text_size) * LocalSettings.getWidgetFontScale();

        if ("#000000".equals(LocalSettings.getWidgetBGColor())) {
            titleTextColor = Color.WHITE;
            completedBtnCheckedSrc = R.drawable.icon_widget_checkbox_checked;
            completedBtnUncheckedSrc = R.drawable.icon_widget_checkbox_unchecked;
        } else {
            titleTextColor = Color.BLACK;
            completedBtnCheckedSrc = R.drawable.icon_widget_checkbox_forwhitebg_checked;
            completedBtnUncheckedSrc = R.drawable.icon_widget_checkbox_forwhitebg_unchecked;
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // The list is emptied first, so a logged-out user, an unknown type or a deleted entity
        // each leave zero rows rather than stale ones.
        if (datas == null) {
            datas = new ArrayList<>();
        } else {
            datas.clear();
        }

        if (!DoitApp.isLogin()) {
            return;
        }

        // dataType holds a fully qualified class name, and only these five are recognised.
        if (Box.class.getName().equals(dataType)) {
            Box box = DoitApp.persist().boxDao.findByUUID(dataUUID);
            if (box != null) {
                datas.addAll(QueryUtils.findDatasByBoxForWidget(box));
            }
        } else if (Filter.class.getName().equals(dataType)) {
            Filter filter = DoitApp.persist().filterDao.findByUUID(dataUUID);
            if (filter != null) {
                datas.addAll(QueryUtils.findDatasByFilterForWidget(filter));
            }
        } else if (Project.class.getName().equals(dataType)) {
            Project project = DoitApp.persist().projectDao.findByUUID(dataUUID);
            if (project != null) {
                datas.addAll(QueryUtils.findDatasByProjectForWidget(project));
            }
        } else if (TaskContext.class.getName().equals(dataType)) {
            TaskContext context = DoitApp.persist().taskContextDao.findByUUID(dataUUID);
            if (context != null) {
                datas.addAll(QueryUtils.findDatasByTaskContextForWidget(context));
            }
        } else if (Goal.class.getName().equals(dataType)) {
            Goal goal = DoitApp.persist().goalDao.findByUUID(dataUUID);
            if (goal != null) {
                datas.addAll(QueryUtils.findDatasByGoalForWidget(goal));
            }
        }
    }

    @Override
    public void onDestroy() {
        datas.clear();
        datas=null;
    }

    @Override
    public int getCount() {
        // Also returns 0 when datas is null after onDestroy.
        if (CollectionUtils.isEmpty(datas)) {
            return 0;
        } else {
            return datas.size();
        }
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_listview_item);

        // position must be below getCount; the host asks only for rows in that range.
        BaseEntityWithPos entity = datas.get(position);
        remoteViews.setTextViewText(R.id.title, entity.getName());
        setTextSize(remoteViews, R.id.title, titleTextSize);
        remoteViews.setTextColor(R.id.title, titleTextColor);

        Bundle clickExtras = new Bundle();
        // The runtime class name lets DoitBaseProvider.onItemCompleteClick match Task, Project or
        // Goal by name.
        clickExtras.putString(WidgetTaskList3x3Provider.EXTRA_DATA_ID, entity.getUniqUuid());
        clickExtras.putString(WidgetTaskList3x3Provider.EXTRA_DATA_TYPE, entity.getClass().getName());
        Intent clickIntent = new Intent();
        clickIntent.setAction("im.doit.pro.widget.WidgetTaskList3x3Provider.click");
        clickIntent.putExtras(clickExtras);
        // Fill-in intents are merged into the PendingIntent template that the provider sets on the
        // list; without a template the click does nothing.
        remoteViews.setOnClickFillInIntent(R.id.list_item, clickIntent);//给每个listview的item设置好PendingIntent所需要的参数


        // Only editable tasks, projects and goals get a complete button; every other row hides it
        // whatever isShowCompleteBtn says.
        if ((!entity.isTask() && !entity.isProject() && !entity.isGoal()) || !entity.isEditable()) {
            remoteViews.setViewVisibility(R.id.complete_btn, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.complete_btn, isShowCompleteBtn ? View.VISIBLE : View.GONE);
            Intent completeIntent = new Intent();
            // Reuses the row's id and type extras under a separate action, so the provider can
            // tell a completion toggle from a row click.
            completeIntent.setAction("im.doit.pro.widget.WidgetTaskList3x3Provider.complete_click");
            completeIntent.putExtras(clickExtras);
            remoteViews.setOnClickFillInIntent(R.id.complete_btn, completeIntent);//给每个listview的item设置好PendingIntent所需要的参数
            // The icon shows the current state; tapping it toggles the item, and the provider then
            // redraws.
            remoteViews.setImageViewResource(R.id.complete_btn, entity.isCompleted() ? completedBtnCheckedSrc : completedBtnUncheckedSrc);
        }

        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single widget_listview_item layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    protected void setTextSize(RemoteViews views, int resourceid, float unit) {
        views.setTextViewTextSize(resourceid, TypedValue.COMPLEX_UNIT_PX, unit);
    }
}
