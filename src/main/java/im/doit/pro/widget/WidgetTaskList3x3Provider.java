/*
 * Drives a home-screen widget that lists one chosen box, filter, project, context or goal. For
 * each widget id, buildLayout reads the chosen type, the uuid and the recorded minimum width from
 * shared preferences. It sets the title and binds the list to WidgetListWidgetService with those
 * values. Taps on a row, on the title or on the add button come back to this provider as
 * broadcasts. onReceive handles item taps, add taps and complete taps, then passes every intent on
 * to the base provider. onAppWidgetOptionsChanged records the new minimum width and broadcasts a
 * refresh, so the next build can show or hide the complete button.
 */
package im.doit.pro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.FilterViewPagerActivity;
import im.doit.pro.activity.GoalViewPagerActivity;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.ProjectViewPagerActivity;
import im.doit.pro.activity.TaskContextViewPagerActivity;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Box;
import im.doit.pro.model.Filter;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskContext;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.v4.R;

import java.util.Random;

public class WidgetTaskList3x3Provider extends DoitBaseProvider {
    /**
     * getType, getId and getMinWidth read per-widget keys from this preferences file, and
     * onAppWidgetOptionsChanged writes the minimum width into it.
     */
    private String getPrefsName() { return "im.doit.pro.widget.WidgetSelectBox3x3ConfigureActivity"; }

    protected static final String ACTION_CLICK =
            "im.doit.pro.widget.WidgetTaskList3x3Provider.click";
    protected static final String ACTION_COMPLETE_CLICK =
            "im.doit.pro.widget.WidgetTaskList3x3Provider.complete_click";
    /**
     * Extra keys read back by getDataType, getDataId and onItemClick to identify the tapped
     * entity.
     */
    public static String EXTRA_DATA_TYPE =
            "im.doit.pro.widget.WidgetTaskList3x3Provider.data_type";
    public static String EXTRA_DATA_ID =
            "im.doit.pro.widget.WidgetTaskList3x3Provider.data_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        String act = intent.getAction();
        // Gets the ids of every placed instance of this provider; the handlers refresh all of
        // them, not just the one that was tapped.
        ComponentName widget = new ComponentName(context, getClass());
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] widgetIds = mgr.getAppWidgetIds(widget);

        if (ACTION_CLICK.equals(act)) {
            onItemClick(context, intent, mgr, widgetIds);
        } else if ("im.doit.pro.widget.DoitBaseProvider.add".equals(act)) {
            onSmartAddClick(context);
        }else if (ACTION_COMPLETE_CLICK.equals(act)){
            onItemCompleteClick(context, intent, mgr, widgetIds);
        }

        // Runs for every action, including the three handled above, so the base provider still
        // sees each broadcast.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    protected String getDataType(Intent intent) {
        return intent.getExtras().getString(EXTRA_DATA_TYPE);
    }

    @Override
    protected String getDataId(Intent intent) {
        return intent.getExtras().getString(EXTRA_DATA_ID);
    }

    /**
     * Opens the screen for the widget's configured source, using the same "widget_data_type" and
     * "widget_data_uuid" extras that setOnTitleClick puts on the title intent. If the entity no
     * longer exists it falls back to the base toHome; an unrecognized type opens nothing.
     */
    @Override
    protected void toHome(Context context, Intent intent) {
        String typeString = intent.getStringExtra("widget_data_type");
        String typeUuid = intent.getStringExtra("widget_data_uuid");

        if(Box.class.getName().equals(typeString)) {
            Box box = DoitApp.persist().boxDao.findByUUID(typeUuid);
            if (box == null) {
                super.toHome(context, intent);
                return;
            }

            // A box of the "doit now" kind is swapped for today's box before it is opened.
            if (box.isDoitNow()) {
                box = DoitApp.persist().boxDao.findToday();
            }
            BoxUtils.setBoxViewRes(box);

            Intent boxIntent = new Intent(context, HomeActivity.class);
            boxIntent.putExtra("box", box);
            // NEW_TASK is needed because the activity is started from a broadcast receiver's
            // context rather than from an activity.
            boxIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(boxIntent);

        }else if (Filter.class.getName().equals(typeString)) {
            Filter filter = DoitApp.persist().filterDao.findByUUID(typeUuid);
            if (filter == null) {
                super.toHome(context, intent);
                return;
            }

            Intent filterIntent = new Intent(context, FilterViewPagerActivity.class);
            filterIntent.putExtra("filter", filter);
            filterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(filterIntent);

        }else if (Project.class.getName().equals(typeString)) {
            Project project = DoitApp.persist().projectDao.findByUUID(typeUuid);
            if (project == null) {
                super.toHome(context, intent);
                return;
            }

            Intent projectIntent = new Intent(context, ProjectViewPagerActivity.class);
            projectIntent.putExtra("project", project);
            projectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(projectIntent);

        }else if (TaskContext.class.getName().equals(typeString)) {
            TaskContext taskContext = DoitApp.persist().taskContextDao.findByUUID(typeUuid);
            if (taskContext == null) {
                super.toHome(context, intent);
                return;
            }

            Intent taskContextIntent = new Intent(context, TaskContextViewPagerActivity.class);
            taskContextIntent.putExtra("taskContext", taskContext);
            taskContextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(taskContextIntent);

        }else if (Goal.class.getName().equals(typeString)) {
            Goal goal = DoitApp.persist().goalDao.findByUUID(typeUuid);
            if (goal == null) {
                super.toHome(context, intent);
                return;
            }

            Intent goalIntent = new Intent(context, GoalViewPagerActivity.class);
            goalIntent.putExtra("goal", goal);
            goalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(goalIntent);

        }
    }

    private void onItemClick(Context context, Intent intent, AppWidgetManager mgr, int[] widgetIds){
        // When logged out, every widget is rebuilt (so the lists empty) before the login screen
        // opens.
        if(!DoitApp.isLogin()){
            refreshView(context, mgr, widgetIds);
            toLogin(context);
            return;
        }

        String typeString = intent.getExtras().getString(EXTRA_DATA_TYPE);
        String typeUuid = intent.getExtras().getString(EXTRA_DATA_ID);

        // Only task and project rows open anything; other types are ignored.
        if(Task.class.getName().equals(typeString)){
            onViewTaskClick(context, mgr, widgetIds, typeUuid);
        }else if(Project.class.getName().equals(typeString)){
            onViewProjectClick(context, mgr, widgetIds, typeUuid);
        }
    }

    private void onViewTaskClick(Context context,AppWidgetManager mgr, int[] widgetIds, String typeUuid){
        // a repeating task instance carries its repeat number after '_'
        String repeatNo = null;
        // For example, "abc_3" splits into the uuid "abc" and repeat number "3". Without '_',
        // repeatNo stays null, and only the first two parts of the split are used.
        if(typeUuid.contains("_")){
            String[] arr = typeUuid.split("_");
            typeUuid = arr[0];
            repeatNo = arr[1];
        }

        Task task = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(typeUuid, repeatNo);
        if (task != null) {
            Intent intent = new Intent(context, TaskDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("task", task);
            context.startActivity(intent);
        } else {
            // A task that can't be found, for example because it was deleted, triggers a rebuild
            // so the stale row goes away.
            refreshView(context, mgr, widgetIds);
        }
    }

    private void onViewProjectClick(Context context,AppWidgetManager mgr, int[] widgetIds, String typeUuid){
        Project project = DoitApp.persist().projectDao.findByUUID(typeUuid);
        if(project == null){
            refreshView(context, mgr, widgetIds);
        }else{
            Intent intent = new Intent(context, ProjectViewPagerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("project", project);
            context.startActivity(intent);
        }
    }

    @Override
    protected void updateViews(Context context){
        ComponentName widget = new ComponentName(context, getClass());
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] widgetIds = mgr.getAppWidgetIds(widget);

        refreshView(context, mgr, widgetIds);
    }

    private void refreshView(Context context, AppWidgetManager mgr, int[] widgetIds){
        // For each widget, notifyAppWidgetViewDataChanged makes the list's factory reload its
        // data, and updateAppWidget applies the freshly built layout.
        for(int i=0; i<widgetIds.length; i++){
            initWidgetSettings();
            int widgetId = widgetIds[i];
            RemoteViews rv = buildLayout(context, widgetId);
            mgr.notifyAppWidgetViewDataChanged(widgetId, R.id.list_view);
            mgr.updateAppWidget(widgetId, rv);
        }
    }

    private void setDividerColor(RemoteViews rv) {
        rv.setInt(R.id.topbar_bottom_divider, "setBackgroundColor", dividerColor);
    }

    private RemoteViews buildLayout(Context context, int widgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.widget_task_list);

        setWidgetBackgroundColor(rv);
        setDividerColor(rv);

        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(),
                Context.MODE_PRIVATE);

        String type = getType(prefs, widgetId);
        String uuid = getId(prefs, widgetId);
        setWidgetTitle(rv, type, uuid);

        Intent adapter = new Intent(context, WidgetListWidgetService.class);
        // A new action on each build makes this adapter intent compare unequal to earlier ones.
        // The host therefore binds it as a new remote adapter instead of reusing the cached one
        // with stale extras.
        adapter.setAction("" + System.currentTimeMillis());
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        adapter.putExtra("widget_data_type", type);
        adapter.putExtra("widget_data_uuid", uuid);
        // The complete button is shown only when the recorded minimum width is at least 180: 250
        // shows it and 110 hides it. A widget whose width was never recorded reads 0, so the
        // button stays hidden.
        boolean showComplete = this.getMinWidth(prefs, widgetId) >= 180;
        adapter.putExtra("widget_show_complete_btn", showComplete);

        rv.setRemoteAdapter(R.id.list_view, adapter);

        setOnTitleClick(context, rv, type, uuid);
        setOnItemClickTemplate(context, widgetId, rv);
        setOnAddClick(context, rv);

        return rv;
    }

    private void setOnTitleClick(Context context, RemoteViews rv, String type, String uuid) {
        Intent intent = new Intent(context, WidgetTaskList3x3Provider.class);
        intent.setAction("im.doit.pro.widget.DoitBaseProvider.title_click");
        intent.putExtra("widget_data_type", type);
        intent.putExtra("widget_data_uuid", uuid);
        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must declare its mutability. The random request code
        // keeps each widget's title PendingIntent separate, because extras don't make intents
        // distinct; with a shared code, FLAG_UPDATE_CURRENT would give every title the last
        // widget's type and uuid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
           pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        rv.setOnClickPendingIntent(R.id.title, pendingIntent);
    }

    private void setOnItemClickTemplate(Context context, int widgetId, RemoteViews rv) {
        // The template has no action and no extras, so each row's fill-in intent must supply the
        // action onReceive dispatches on. FLAG_MUTABLE on Android 12+ allows that merge, and one
        // fixed request code is enough because nothing in the template differs per widget.
        Intent clickIntent = new Intent(context, WidgetTaskList3x3Provider.class);
        PendingIntent clickPI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        rv.setPendingIntentTemplate(R.id.list_view, clickPI);
    }

    private void setWidgetTitle(RemoteViews rv, String type, String uuid) {
        // The title stays null when the type is unrecognized or the entity has been deleted.
        String title = null;

        if (Box.class.getName().equals(type)) {
            Box box = DoitApp.persist().boxDao.findByUUID(uuid);
            if (box != null) {
                // A box's title is the string resource whose name is the box type's text form.
                title = ViewUtils.getText(ViewUtils.getId(box.getType().toString(), "string"));
            }

        } else if (Filter.class.getName().equals(type)) {
            Filter filter = DoitApp.persist().filterDao.findByUUID(uuid);
            if (filter != null) {
                title = filter.getName();
            }

        } else if (Project.class.getName().equals(type)) {
            Project project = DoitApp.persist().projectDao.findByUUID(uuid);
            if (project != null) {
                title = project.getName();
            }

        } else if (TaskContext.class.getName().equals(type)) {
            TaskContext taskContext = DoitApp.persist().taskContextDao.findByUUID(uuid);
            if (taskContext != null) {
                title = taskContext.getName();
            }

        } else if (Goal.class.getName().equals(type)) {
            Goal goal = DoitApp.persist().goalDao.findByUUID(uuid);
            if (goal != null) {
                title = goal.getName();
            }
        }

        rv.setTextViewText(R.id.title, title);
        setTextSize(rv, R.id.title, ViewUtils.getDimens(R.dimen.widget_topbar_title_text_size) * fontScale);
        rv.setTextColor(R.id.title, textColor);
    }

    private int getMinWidth(SharedPreferences prefs, int widgetId) {
        // Returns 0 for a widget whose width has never been recorded; buildLayout treats that as
        // too narrow.
        return prefs.getInt("min_width" + widgetId, 0);
    }

    private String getType(SharedPreferences prefs, int widgetId) {
        return prefs.getString("prefix_key_type_" + widgetId, null);
    }

    private String getId(SharedPreferences prefs, int widgetId) {
        return prefs.getString("prefix_key_" + widgetId, null);
    }

    private void setOnAddClick(Context context, RemoteViews rv) {
        // Like the title, this uses a random request code so each build gets its own PendingIntent
        // for the add action.
        Intent btnClick = new Intent(context, getClass());
        btnClick.setAction("im.doit.pro.widget.DoitBaseProvider.add");
        PendingIntent pI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pI = PendingIntent.getBroadcast(context, new Random().nextInt(), btnClick, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pI = PendingIntent.getBroadcast(context, new Random().nextInt(), btnClick, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        rv.setOnClickPendingIntent(R.id.add, pI);
        rv.setInt(R.id.add, "setImageResource", addBtnSrc);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // This is the option value reported by AppWidgetManager, and it is stored under the same
        // per-widget key that getMinWidth reads.
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

        SharedPreferences.Editor prefs = context.getSharedPreferences(getPrefsName(),
                Context.MODE_PRIVATE).edit();
        prefs.putInt("min_width" + appWidgetId, minWidth);
        prefs.apply();

        // The refresh goes out as a broadcast rather than rebuilding here; setPackage keeps
        // delivery inside this app.
        Intent updateIntent = new Intent(context, WidgetTaskList3x3Provider.class)
                .setAction("im.doit.pro.widget.DoitBaseProvider.refresh")
                .setPackage(context.getPackageName());
        context.sendBroadcast(updateIntent);
    }
}
