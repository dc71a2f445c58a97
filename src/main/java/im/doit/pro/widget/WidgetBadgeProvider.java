/*
 * Drives a home-screen badge widget that shows a title and an item count for one configured item
 * (a box, filter, project, task context or goal) and opens that item's screen when tapped. On each
 * update, updateViews walks every instance of this widget, reads that instance's settings from one
 * SharedPreferences file keyed by widget id, and resolves the item. It then fills the RemoteViews
 * and attaches a click broadcast. The broadcast comes back through onReceive, which hands it to
 * toApp and then to the base class.
 */
package im.doit.pro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.FilterViewPagerActivity;
import im.doit.pro.activity.GoalViewPagerActivity;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.ProjectViewPagerActivity;
import im.doit.pro.activity.TaskContextViewPagerActivity;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Box;
import im.doit.pro.model.Filter;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.QueryUtils;
import im.doit.pro.v4.R;

import java.util.Random;

public class WidgetBadgeProvider extends DoitBaseProvider {

    /**
     * Action string that marks the tap broadcasts this class sends to itself, so onReceive can
     * tell them apart from the usual widget broadcasts.
     */
    private final String ACTION_CLICK = "im.doit.pro.widget.WidgetBadgeProvider.click";

    public WidgetBadgeProvider(){

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appwidgetmanager, int[] wIds) {
        // The passed ids are ignored; updateViews looks up and redraws every instance itself.
        updateViews(context);
    }

    private void setOnClick(Context context, RemoteViews views, String dataType, String dataUuid){
        // Explicit broadcast to this same provider class, carrying the resolved type and uuid that
        // toHome later reads back.
        Intent intent=new Intent(context,this.getClass());
        intent.setAction(ACTION_CLICK);
        intent.putExtra("widget_data_type", dataType);
        intent.putExtra("widget_data_uuid", dataUuid);

        PendingIntent intent2;
        // From Android 12 (S) a PendingIntent must state its mutability, so this branch adds
        // FLAG_MUTABLE. The random request code keeps each widget's PendingIntent distinct.
        // Without it, all widgets would share one PendingIntent, because extras don't count when
        // PendingIntents are matched, and FLAG_UPDATE_CURRENT would overwrite every widget's
        // extras with the last one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent2 = PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            intent2 = PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The whole wrapper view is the tap target.
        views.setOnClickPendingIntent(R.id.badge_widget_wrap,intent2);
    }

    private void onClick(Context context, Intent intent){
        toApp(context, intent);
    }

    @Override
    protected void toHome(Context context, Intent intent) {
        String dataType = intent.getStringExtra("widget_data_type");
        String dataUuid = intent.getStringExtra("widget_data_uuid");
        if (Box.class.getName().equals(dataType)) {
            Box box = DoitApp.persist().boxDao.findByUUID(dataUuid);
            if(box==null){
                super.toHome(context, intent);
                return;
            }
            // A box flagged as "doit now" is replaced by the today box before it is opened.
            if (box.isDoitNow()) {
                box = DoitApp.persist().boxDao.findToday();
            }
            BoxUtils.setBoxViewRes(box);
            Intent intentBox = new Intent(context , HomeActivity.class);
            intentBox.putExtra("box", box);
            intentBox.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentBox);
        } else if (Filter.class.getName().equals(dataType)) {
            Filter filter = DoitApp.persist().filterDao.findByUUID(dataUuid);
            if(filter==null){
                super.toHome(context, intent);
                return;
            }
            Intent intentFilter = new Intent(context , FilterViewPagerActivity.class);
            intentFilter.putExtra("filter", filter);
            intentFilter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentFilter);
        } else if (Project.class.getName().equals(dataType)) {
            Project project = DoitApp.persist().projectDao.findByUUID(dataUuid);
            if(project==null){
                super.toHome(context, intent);
                return;
            }
            Intent intentFilter = new Intent(context , ProjectViewPagerActivity.class);
            intentFilter.putExtra("project", project);
            intentFilter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentFilter);
        } else if (TaskContext.class.getName().equals(dataType)) {
            TaskContext taskContext = DoitApp.persist().taskContextDao.findByUUID(dataUuid);
            if(taskContext==null){
                super.toHome(context, intent);
                return;
            }
            Intent intentFilter = new Intent(context , TaskContextViewPagerActivity.class);
            intentFilter.putExtra("taskContext", taskContext);
            intentFilter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentFilter);
        } else if (Goal.class.getName().equals(dataType)) {
            Goal goal = DoitApp.persist().goalDao.findByUUID(dataUuid);
            if(goal==null){
                super.toHome(context, intent);
                return;
            }
            Intent intentFilter = new Intent(context , GoalViewPagerActivity.class);
            intentFilter.putExtra("goal", goal);
            intentFilter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentFilter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(ACTION_CLICK.equals(intent.getAction())){
            onClick(context, intent);
        }
        // Runs after click handling, so the base class still receives every broadcast, clicks
        // included.
        super.onReceive(context, intent);
    }

    @Override
    protected void updateViews(Context context) {
        ComponentName thisWidget = new ComponentName(context,
                this.getClass());
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        // Every placed instance of this provider, whatever ids the caller was given.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        for (int i = 0; i < appWidgetIds.length; i++) {
            int wId = appWidgetIds[i];
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_badge);

            SharedPreferences prefs = getPrefs(context);
            // Reads the three per-widget settings. getId reads the same key as getCode, so
            // dataUuid and code start out equal.
            String dataType = getType(prefs, wId);
            String dataUuid = getId(prefs, wId);
            String code = getCode(wId, prefs);

            // The codes "inbox" and "today" are resolved to the current box of that type on every
            // update instead of using a stored uuid. For example, with code "today", dataType
            // becomes the Box class name and dataUuid becomes the uuid of the box found by
            // BoxType.today.
            if("inbox".equals(code)||"today".equals(code)){
                dataType = Box.class.getName();
                if("inbox".equals(code)){
                    dataUuid = DoitApp.persist().boxDao.findByType(BoxType.inbox).getUuid();
                }else {
                    dataUuid = DoitApp.persist().boxDao.findByType(BoxType.today).getUuid();
                }
            }

            // Content and click target are built from the same resolved type and uuid, so the tap
            // opens exactly what the badge shows.
            setWidgetCountent(views, dataType, dataUuid);
            setOnClick(context, views, dataType, dataUuid);

            appWidgetManager.updateAppWidget(wId, views);
        }
    }

    private void setWidgetCountent(RemoteViews views, String dataType, String dataUuid){
        // The title stays null and the count stays 0 when the type is unrecognised or null, the
        // entity is missing, or its hidden or deleted marker is set. The widget then shows an
        // empty title and no badge.
        String title = null;
        int count = 0;
        if (Box.class.getName().equals(dataType)) {
            Box box = DoitApp.persist().boxDao.findByUUID(dataUuid);
            if(box!=null&&box.getHidden()==null) {
                // A box's title comes from the string resource named after its BoxType, not from
                // stored text.
                title = ViewUtils.getText(ViewUtils.getId(box.getType().toString(), "string"));
                count = QueryUtils.getTotalCount(box);
            }
        } else if (Filter.class.getName().equals(dataType)) {
            Filter filter = DoitApp.persist().filterDao.findByUUID(dataUuid);
            if(filter!=null&&filter.getDeleted()==null) {
                title = filter.getName();
                count = QueryUtils.getTotalCount(filter);
            }
        } else if (Project.class.getName().equals(dataType)) {
            Project project = DoitApp.persist().projectDao.findByUUID(dataUuid);
            if(project!=null&&project.getDeleted()==null) {
                title = project.getName();
                count = QueryUtils.getTotalCount(project);
            }
        } else if (TaskContext.class.getName().equals(dataType)) {
            TaskContext taskContext = DoitApp.persist().taskContextDao.findByUUID(dataUuid);
            if(taskContext!=null&&taskContext.getDeleted()==null) {
                title = taskContext.getName();
                count = QueryUtils.getTotalCount(taskContext);
            }
        } else if (Goal.class.getName().equals(dataType)) {
            Goal goal = DoitApp.persist().goalDao.findByUUID(dataUuid);
            if(goal!=null&&goal.getDeleted()==null) {
                title = goal.getName();
                count = QueryUtils.getTotalCount(goal);
            }
        }

        views.setTextViewText(androidx.media.R.id.title, title);
        // A count of 3 shows "3". Zero, or the unresolved case above, removes the badge view
        // entirely.
        if(count>0){
            views.setViewVisibility(R.id.txtCount, View.VISIBLE);
            views.setTextViewText(R.id.txtCount,Integer.toString(count));
        }else {
            views.setViewVisibility(R.id.txtCount, View.GONE);
        }
    }

    private SharedPreferences getPrefs(Context context){
        // Mode 0 is Context.MODE_PRIVATE. Every key read below ends with the widget id, so each
        // instance keeps its own settings in this one file.
        return context.getSharedPreferences("im.doit.pro.widget.WidgetBadgeConfigureActivity", 0);
    }

    private String getCode(int appWidgetId, SharedPreferences prefs){
        // The key for widget 42 is "prefix_key_42". It returns null when nothing is stored, and
        // updateViews then skips the inbox/today branch.
        return prefs.getString("prefix_key_" + appWidgetId, null);
    }

    private String getType(SharedPreferences prefs, int appWidgetId){
        // The key for widget 42 is "prefix_key_type_42". Its value is compared with model class
        // names such as Box.class.getName(). It returns null when unset.
        return prefs.getString("prefix_key_type_" + appWidgetId, null);
    }

    // Shares its key with getCode: the stored value is either a box code or an item uuid
    private String getId(SharedPreferences prefs, int appWidgetId){
        return prefs.getString("prefix_key_" + appWidgetId, null);
    }
}
