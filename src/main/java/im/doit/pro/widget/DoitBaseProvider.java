/*
 * Shared base for home-screen widget providers. It turns widget broadcasts into screen launches
 * and data changes, and it supplies colours and sizes for the subclasses' RemoteViews. onReceive
 * handles the refresh and title-click actions before passing the intent on to AppWidgetProvider.
 * Every launch goes through toLogin or toLoginAgain when DoitApp reports no login. Subclasses
 * implement updateViews to redraw and call initWidgetSettings first so the colour fields match the
 * stored background. onItemCompleteClick toggles completion of the task, project or goal named by
 * getDataType and getDataId, then redraws through updateViews.
 */
package im.doit.pro.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RemoteViews;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.LoginActivity;
import im.doit.pro.activity.LoginAgainActivity;
import im.doit.pro.activity.SmartAddActivity;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.v4.R;

abstract public class DoitBaseProvider extends AppWidgetProvider {
    /**
     * ACTION_REFRESH and ACTION_TITLE_CLICK are matched in onReceive; ACTION_ADD is not handled in
     * this class.
     */
    public static final String ACTION_ADD = "im.doit.pro.widget.DoitBaseProvider.add";
    public static final String ACTION_TITLE_CLICK = "im.doit.pro.widget.DoitBaseProvider.title_click";
    public static final String ACTION_REFRESH = "im.doit.pro.widget.DoitBaseProvider.refresh";

    /**
     * Filled by initWidgetSettings from the local widget settings; until it runs they hold default
     * values.
     */
    protected float fontScale;
    protected int addBtnSrc;
    protected int textColor;
    protected int dividerColor;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REFRESH.equals(action)) {
            updateViews(context);
        } else if (ACTION_TITLE_CLICK.equals(action)) {
            toApp(context, intent);
        }
        // Calling super afterwards keeps AppWidgetProvider's own routing of standard widget
        // broadcasts, such as updates to onUpdate.
        super.onReceive(context, intent);
    }

    protected void initWidgetSettings() {
        // Only an exact #000000 background gets the light-on-dark scheme; every other colour
        // string gets black text and the white-background icon and divider.
        if ("#000000".equals(LocalSettings.getWidgetBGColor())) {
            textColor = Color.WHITE;
            addBtnSrc = R.drawable.icon_widget_add;
            dividerColor = ViewUtils.getColor(R.color.widget_divider_color_forblackbg);
        } else {
            textColor = Color.BLACK;
            addBtnSrc = R.drawable.icon_widget_add_forwhitebg;
            dividerColor = ViewUtils.getColor(R.color.widget_divider_color_forwhitebg);
        }

        fontScale = LocalSettings.getWidgetFontScale();
    }

    protected void setWidgetBackgroundColor(RemoteViews views) {
        views.setInt(R.id.widget_wrap, "setBackgroundColor", getWidgetBgColor());
    }

    protected int getWidgetBgColor() {
        // Keeps the RGB of the stored colour string and takes the alpha from its own setting, e.g.
        // alpha 128 with #FFFFFF gives 0x80FFFFFF.
        int alpha = LocalSettings.getWidgetBGAlpha();
        int color = Color.parseColor(LocalSettings.getWidgetBGColor());
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    protected void onSmartAddClick(Context context) {
        if (DoitApp.isLogin()) {
            toSmartAdd(context);
        } else {
            toLogin(context);
        }
    }

    protected void toApp(Context context, Intent intent) {
        if (DoitApp.isLogin()) {
            toHome(context, intent);
        } else {
            toLogin(context);
        }
    }

    protected void toLogin(Context context) {
        // The login-again flag picks which of the two login screens opens.
        if (PrefUtils.getLoginAgain()) {
            toLoginAgain(context);
        } else {
            Intent intent = new Intent(context, LoginActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because these activities are started from a
            // broadcast receiver context rather than an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    protected void toLoginAgain(Context context) {
        Intent intent = new Intent(context, LoginAgainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    protected void toHome(Context context, Intent intent) {
        // Opens the home screen only; the incoming intent's extras are not passed on.
        Intent ii = new Intent(context, HomeActivity.class);
        ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(ii);
    }

    abstract protected void updateViews(Context context);

    protected void setTextSize(RemoteViews views, int resourceid, float unit) {
        // Sizes are set in raw pixels, so callers pass values that are already scaled.
        views.setTextViewTextSize(resourceid, TypedValue.COMPLEX_UNIT_PX, unit);
    }

    private void toSmartAdd(Context context) {
        Intent intent = new Intent(context, SmartAddActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    protected void onItemCompleteClick(Context context, Intent intent, AppWidgetManager appWidgetManager, int[] widgetIds) {
        // Without a login the widget is redrawn and the user is sent to log in; nothing is
        // toggled.
        if (!DoitApp.isLogin()) {
            updateViews(context);
            toLogin(context);
            return;
        }

        // The type is compared with the fully qualified class names of Task, Project and Goal, and
        // any other or null type does nothing. Both getters return null in this class, so only a
        // subclass that overrides them can make a click take effect.
        String dataType = getDataType(intent);
        String dataId = getDataId(intent);
        if (Task.class.getName().equals(dataType)) {
            onCompleteTaskClick(context, appWidgetManager, widgetIds, dataId);
        } else if (Project.class.getName().equals(dataType)) {
            onCompleteProjectClick(context, appWidgetManager, widgetIds, dataId);
        } else if (Goal.class.getName().equals(dataType)) {
            onCompleteGoalClick(context, appWidgetManager, widgetIds, dataId);
        }
    }

    protected String getDataId(Intent intent) {
        return null;
    }

    protected String getDataType(Intent intent) {
        return null;
    }

    private void onCompleteTaskClick(Context context, AppWidgetManager appWidgetManager, int[] widgetIds, String dataId) {
        // id of a repeating task instance is "uuid_repeatNo"
        String repeatNo = null;
        // A repeat instance id such as abc_3 splits into uuid abc and repeat number 3. An id
        // without _ is looked up with a null repeat number, and any parts after a second _ are
        // ignored.
        if (dataId.contains("_")) {
            String[] ids = dataId.split("_");
            dataId = ids[0];
            repeatNo = ids[1];
        }

        Task task = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(dataId, repeatNo);
        // Each click flips the state: completed items are uncompleted and open ones completed. An
        // id that matches nothing is skipped, but the widget is still redrawn.
        if (task != null) {
            if (task.isCompleted()) {
                DoitApp.persist().taskDao.uncomplete(task);
            } else {
                DoitApp.persist().taskDao.complete(task);
            }
        }
        updateViews(context);
    }

    private void onCompleteProjectClick(Context context, AppWidgetManager appWidgetManager, int[] widgetIds, String dataId) {
        // Same toggle as for tasks, looked up by UUID alone.
        Project project = DoitApp.persist().projectDao.findByUUID(dataId);
        if (project != null) {
            if (project.isCompleted()) {
                DoitApp.persist().projectDao.uncomplete(project);
            } else {
                DoitApp.persist().projectDao.complete(project);
            }
        }
        updateViews(context);
    }

    private void onCompleteGoalClick(Context context, AppWidgetManager appWidgetManager, int[] widgetIds, String dataId) {
        Goal goal = DoitApp.persist().goalDao.findByUUID(dataId);
        if (goal != null) {
            if (goal.isCompleted()) {
                DoitApp.persist().goalDao.uncomplete(goal);
            } else {
                DoitApp.persist().goalDao.complete(goal);
            }
        }
        updateViews(context);
    }
}
