/*
 * Runs a home-screen calendar widget that shows one week around a selected date, a title for that
 * date, and a list of the date's items filled by WidgetCalendarService. Each widget instance keeps
 * its own selected date as a "yyyy-MM-dd" string in private SharedPreferences. Button taps come
 * back as broadcasts to this provider; onReceive sends each action to a handler that changes the
 * stored date or opens a task, then calls refreshView. refreshView always calls initWidgetSettings
 * before buildLayout, because the layout reads the theme fields that call sets. It also reads
 * colour and size fields from DoitBaseProvider.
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
import android.view.View;
import android.widget.RemoteViews;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Task;
import im.doit.pro.utils.Constants;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;
import java.util.Random;

public class WidgetCalendarProvider extends DoitBaseProvider {

    /**
     * Broadcast actions used in the PendingIntents built below and matched in onReceive.
     */
    public static final String ACTION_ITEM_CLICK = "im.doit.pro.widget.WidgetCalendarProvider.item_click";
    public static final String ACTION_TODAY = "im.doit.pro.widget.WidgetCalendarProvider.today";
    public static final String ACTION_PRE_WEEK = "im.doit.pro.widget.WidgetCalendarProvider.pre_week";
    public static final String ACTION_NEXT_WEEK = "im.doit.pro.widget.WidgetCalendarProvider.next_week";
    public static final String ACTION_DAY_OF_MONTH_CLICK = "im.doit.pro.widget.WidgetCalendarProvider.day_of_month_click";
    public static final String ACTION_UPDATE_SELECTED_DATE_TO_TODAY = "im.doit.pro.widget.WidgetCalendarProvider.update_selected_date_to_today";
    public static final String ACTION_COMPLETE_CLICK = "im.doit.pro.widget.WidgetCalendarProvider.complete_click";

    public static final String PREFS_NAME = "im.doit.pro.widget.WidgetCalendarProvider";
    /**
     * Extra keys for the target widget id and for the type and id of a tapped list row.
     */
    public static String EXTRA_APP_WIDGET_ID = "im.doit.pro.widget.WidgetCalendarProvider.app_widget_id";
    public static String EXTRA_DATA_TYPE = "im.doit.pro.widget.WidgetCalendarProvider.data_type";
    public static String EXTRA_DATA_ID = "im.doit.pro.widget.WidgetCalendarProvider.data_id";
    /**
     * Key prefix for a widget's selected date, followed by the widget id, e.g. "selected_date_42".
     */
    public static String PREF_SELECTED_DATE = "selected_date_";

    /**
     * Drawable ids chosen by initWidgetSettings from the widget background colour; they are read
     * while the layout is built.
     */
    private int todaySrc;
    private int withtaskSrc;
    private int weekSelectedSrc;
    private int preBtnSrc;
    private int nextBtnSrc;

    public WidgetCalendarProvider() {
    }

    @Override
    public void onReceive(Context context, Intent i) {
        String action = i.getAction();
        ComponentName appWidget = new ComponentName(context, this.getClass());
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        // Ids of every placed instance of this provider; the handlers that don't carry one widget
        // id refresh all of them.
        int[] ids = gm.getAppWidgetIds(appWidget);

        if (ACTION_TODAY.equals(action)) {
            onTodayClick(context, gm, i);

        } else if (ACTION_PRE_WEEK.equals(action)) {
            onPreWeekClick(context, gm, i);

        } else if(ACTION_NEXT_WEEK.equals(action)) {
            onNextWeekClick(context, gm, i);

        } else if ("im.doit.pro.widget.DoitBaseProvider.add".equals(action)) {
            onSmartAddClick(context);

        } else if (ACTION_DAY_OF_MONTH_CLICK.equals(action)) {
            onDayOfMonthClick(context, gm, i);

        } else if (ACTION_ITEM_CLICK.equals(action)) {
            onItemClick(context, i, gm, ids);

        } else if(ACTION_UPDATE_SELECTED_DATE_TO_TODAY.equals(action)) {
            updateCalendarSelectedDateToToday(context, ids);

        } else if(ACTION_COMPLETE_CLICK.equals(action)) {
            onItemCompleteClick(context, i, gm, ids);
        }

        super.onReceive(context, i);
    }

    @Override
    protected void updateViews(Context context) {
        ComponentName appWidget = new ComponentName(context, this.getClass());
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        int[] ids = gm.getAppWidgetIds(appWidget);

        refreshView(context, gm, ids);
    }

    @Override
    protected String getDataType(Intent intent) {
        // Assumes the intent carries extras; getExtras() returning null would throw here.
        return intent.getExtras().getString(EXTRA_DATA_TYPE);
    }

    @Override
    protected String getDataId(Intent intent) {
        return intent.getExtras().getString(EXTRA_DATA_ID);
    }

    /**
     * Resets every listed widget's stored date to the start of today. It uses one editor per id,
     * and apply writes each change asynchronously.
     */
    private void updateCalendarSelectedDateToToday(Context context, int[] ids) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Calendar today = DateUtils.startOfToday();
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_SELECTED_DATE + id, DateUtils.format(today, "yyyy-MM-dd"));
            editor.apply();
        }
    }

    @Override
    protected void initWidgetSettings() {
        super.initWidgetSettings();
        if ("#000000".equals(LocalSettings.getWidgetBGColor())) {
            todaySrc = R.drawable.widget_cal_today_white_bg;
            preBtnSrc = R.drawable.icon_widgetcalendar_pre;
            nextBtnSrc = R.drawable.icon_widgetcalendar_next;
            weekSelectedSrc = R.drawable.widget_calendar_selected_white_bg;
            withtaskSrc = R.drawable.widget_calendar_withtask_forblackbg;
        } else {
            todaySrc = R.drawable.widget_cal_today_black_bg;
            preBtnSrc = R.drawable.icon_widgetcalendar_pre_forwhitebg;
            nextBtnSrc = R.drawable.icon_widgetcalendar_next_forwhitebg;
            weekSelectedSrc = R.drawable.widget_calendar_selected_black_bg;
            withtaskSrc = R.drawable.widget_calendar_withtask_forwhitebg;
        }
    }

    /**
     * Builds the full RemoteViews for one widget: theme, today button, title and week strip for
     * the stored selected date, the button intents, and the list adapter with its click template.
     */
    private RemoteViews buildLayout(Context context, int appWidgetId) {
        Calendar today = DateUtils.startOfToday();
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);

        setWidgetBackgroundColor(rv);
        setDividerColor(rv);
        setTodayViewContent(context, appWidgetId, rv, today);

        // If nothing is stored, the date comes back as the current instant, so the title and week
        // show the current week.
        Calendar selectedDate = getSelectedDate(getPrefs(context), appWidgetId);
        setWidgetTitle(rv, selectedDate);

        setOnPreWeek(context, rv, appWidgetId);
        setOnNextWeek(context, rv, appWidgetId);
        setOnAddClick(context, rv);

        setWeekViewContent(context, appWidgetId, rv, selectedDate);

        Intent calWidgetService = new Intent(context, WidgetCalendarService.class);
        // A fresh action on each build keeps this intent from filter-matching the one used before.
        // The list adapter is then bound anew and sees the new "widget_date" rather than an
        // earlier one.
        calWidgetService.setAction(System.currentTimeMillis() + "");
        calWidgetService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        calWidgetService.putExtra("widget_date", selectedDate.getTimeInMillis());

        rv.setRemoteAdapter(R.id.list_view, calWidgetService);

        setOnItemClickTemplate(context, appWidgetId, rv);

        return rv;
    }

    private void setDividerColor(RemoteViews rv) {
        rv.setInt(R.id.topbar_bottom_divider, "setBackgroundColor", dividerColor);
        rv.setInt(R.id.week_bottom_divider, "setBackgroundColor", dividerColor);
    }

    /**
     * Fills the seven cells, starting at the week start that DateUtils computes for the selected
     * date. The loop header moves the same Calendar forward one day after each cell, so cell i
     * shows start + i days.
     */
    private void setWeekViewContent(Context context, int appWidgetId, RemoteViews rv, Calendar selectedDate) {
        Calendar startOfWeek = DateUtils.getDoitStartOfThisWeek(selectedDate);
        for (int i = 0; i < 7; i++, startOfWeek.add(Calendar.DAY_OF_MONTH, 1)) {
            // Each cell gets its own broadcast carrying that day's millis; a tap selects that day.
            setOnDayOfMonthClick(context, rv, appWidgetId, ViewUtils.getId("cell_" + i, "id"), startOfWeek.getTimeInMillis());

            int weekId = ViewUtils.getId("week_" + i, "id");
            int dow = startOfWeek.get(Calendar.DAY_OF_WEEK);
            // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting one gives
            // a 0–6 array index, e.g. MONDAY = 2 reads index 1.
            rv.setTextViewText(weekId, ViewUtils.getText(Constants.DAY_OF_WEEK_SHORT[dow - 1]));
            setTextSize(rv, weekId, ViewUtils.getDimens(R.dimen.widget_calendar_week_text_size) * fontScale);
            rv.setTextColor(weekId, textColor);

            int dayId = ViewUtils.getId("day_" + i, "id");
            int day = startOfWeek.get(Calendar.DAY_OF_MONTH);
            rv.setTextViewText(dayId, String.valueOf(day));
            setTextSize(rv, dayId, ViewUtils.getDimens(R.dimen.widget_calendar_day_text_size) * fontScale);
            rv.setTextColor(dayId, textColor);

            int withTaskId = ViewUtils.getId("withtask_" + i, "id");
            // Shows the marker when the task DAO counts at least one live task for that day. This
            // is one query per cell, seven per build.
            if (DoitApp.persist().taskDao.countOfLiveByStartAt(startOfWeek) > 0) {
                rv.setViewVisibility(withTaskId, View.VISIBLE);
                rv.setInt(withTaskId, "setImageResource", withtaskSrc);
            } else {
                rv.setViewVisibility(withTaskId, View.INVISIBLE);
            }

            int selectedId = ViewUtils.getId("selected_" + i, "id");
            // The highlight goes on the one cell whose day difference from the selected date is
            // zero.
            if (DateUtils.diffDay(startOfWeek, selectedDate) == 0) {
                rv.setViewVisibility(selectedId, View.VISIBLE);
                rv.setInt(selectedId, "setImageResource", weekSelectedSrc);
            } else {
                rv.setViewVisibility(selectedId, View.INVISIBLE);
            }
        }
    }

    /**
     * Shows today's day-of-month on the today button and wires it to ACTION_TODAY for this widget.
     */
    private void setTodayViewContent(Context context, int appWidgetId, RemoteViews rv, Calendar startOfToday) {
        rv.setTextViewText(R.id.today_btn, "" + startOfToday.get(Calendar.DAY_OF_MONTH));
        setTextSize(rv, R.id.today_btn, ViewUtils.getDimens(R.dimen.widget_calendar_today_text_size) * fontScale);
        rv.setTextColor(R.id.today_btn, textColor);
        rv.setInt(R.id.today_btn, "setBackgroundResource", todaySrc);

        Intent todayIntent = new Intent(context, this.getClass());
        todayIntent.setAction(ACTION_TODAY);
        todayIntent.putExtra(EXTRA_APP_WIDGET_ID, appWidgetId);

        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must state its mutability. Below that, only
        // FLAG_UPDATE_CURRENT is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The random request code keeps PendingIntents apart. Intents that differ only in
            // extras count as the same, so FLAG_UPDATE_CURRENT would otherwise let one widget's or
            // one cell's intent overwrite another's extras. Random values can still collide.
            pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), todayIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), todayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        rv.setOnClickPendingIntent(R.id.today_btn, pendingIntent);
    }

    /**
     * Titles the date as today, tomorrow or yesterday when it is one of those, checked in that
     * order. Otherwise it uses the weekday name. The second line shows the year and month in the
     * user's date format.
     */
    private void setWidgetTitle(RemoteViews rv, Calendar selectedDate) {
        String dayOfWeek = "";
        if (DateUtils.isToday(selectedDate)) {
            dayOfWeek = ViewUtils.getText(R.string.date_today);
        } else if (DateUtils.isTomorrow(selectedDate)) {
            dayOfWeek = ViewUtils.getText(R.string.date_tomorrow);
        } else if (DateUtils.isYesterday(selectedDate)) {
            dayOfWeek = ViewUtils.getText(R.string.yesterday);
        } else {
            switch (selectedDate.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    dayOfWeek = ViewUtils.getText(R.string.sunday);
                    break;
                case Calendar.MONDAY:
                    dayOfWeek = ViewUtils.getText(R.string.monday);
                    break;
                case Calendar.TUESDAY:
                    dayOfWeek = ViewUtils.getText(R.string.tuesday);
                    break;
                case Calendar.WEDNESDAY:
                    dayOfWeek = ViewUtils.getText(R.string.wednesday);
                    break;
                case Calendar.THURSDAY:
                    dayOfWeek = ViewUtils.getText(R.string.thursday);
                    break;
                case Calendar.FRIDAY:
                    dayOfWeek = ViewUtils.getText(R.string.friday);
                    break;
                case Calendar.SATURDAY:
                    dayOfWeek = ViewUtils.getText(R.string.saturday);
                    break;
            }
        }
        float dayOfWeekTextSize = ViewUtils.getDimens(R.dimen.widget_calendar_day_of_week_text_size) * fontScale;
        float monthTextSize = ViewUtils.getDimens(R.dimen.widget_calendar_day_of_week_text_size) * fontScale;
        // The user's date format without its day: yyyy-MM, MM/yyyy.
        String yearAndMonth = DateUtils.format(selectedDate, UserUtils.getDateFormat().replaceFirst("dd[-/]|[-/]dd", ""));

        // The date pattern in use comes from UserUtils. For example "MM/dd/yyyy" loses its first
        // "dd/" and is shown as "MM/yyyy".
        rv.setTextViewText(R.id.dayOfWeek, dayOfWeek);
        setTextSize(rv, R.id.dayOfWeek, dayOfWeekTextSize);
        rv.setTextColor(R.id.dayOfWeek, textColor);
        rv.setTextViewText(R.id.yearAndMonth, yearAndMonth);
        setTextSize(rv, R.id.yearAndMonth, monthTextSize);
        rv.setTextColor(R.id.yearAndMonth, textColor);
    }

    /**
     * Wires the previous-week button to ACTION_PRE_WEEK for this widget and sets its themed icon.
     */
    private void setOnPreWeek(Context context, RemoteViews rv, int appWidgetId) {
        Intent intent = new Intent(context, this.getClass());
        intent.setAction(ACTION_PRE_WEEK);
        intent.putExtra(EXTRA_APP_WIDGET_ID, appWidgetId);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        rv.setOnClickPendingIntent(R.id.pre, pendingIntent);
        rv.setInt(R.id.pre, "setImageResource", preBtnSrc);
    }

    /**
     * Wires the next-week button to ACTION_NEXT_WEEK for this widget and sets its themed icon.
     */
    private void setOnNextWeek(Context context, RemoteViews rv, int appWidgetId) {
        Intent intent = new Intent(context, this.getClass());
        intent.setAction(ACTION_NEXT_WEEK);
        intent.putExtra(EXTRA_APP_WIDGET_ID, appWidgetId);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        rv.setOnClickPendingIntent(R.id.next, pendingIntent);
        rv.setInt(R.id.next, "setImageResource", nextBtnSrc);
    }

    /**
     * The add intent carries no widget id; onReceive passes only the context to onSmartAddClick.
     */
    private void setOnAddClick(Context context, RemoteViews rv) {
        Intent intent = new Intent(context, this.getClass());
        intent.setAction("im.doit.pro.widget.DoitBaseProvider.add");

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        rv.setOnClickPendingIntent(R.id.add, pendingIntent);
        // addBtnSrc is inherited and is expected to be set by the base initWidgetSettings.
        rv.setInt(R.id.add, "setImageResource", addBtnSrc);
    }

    /**
     * The "widget_date" extra holds the cell's start-of-day millis and is read back by
     * onDayOfMonthClick.
     */
    private void setOnDayOfMonthClick(Context context, RemoteViews rv, int appWidgetId, int viewId, long timeInMillis) {
        Intent intent = new Intent(context, this.getClass());
        intent.setAction(ACTION_DAY_OF_MONTH_CLICK);
        intent.putExtra(EXTRA_APP_WIDGET_ID, appWidgetId);
        intent.putExtra("widget_date", timeInMillis);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        rv.setOnClickPendingIntent(viewId, pendingIntent);
    }

    private void setOnItemClickTemplate(Context context, int appWidgetId, RemoteViews rv) {
        // The template has no action or extras. Under the fill-in rules for collection widgets,
        // the action and data extras that onReceive and onItemClick read come from the fill-in
        // intent each row sets.
        Intent itemIntent = new Intent(context, WidgetCalendarProvider.class);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 and a fixed intent make this the same PendingIntent for every widget
            // instance. It must be mutable so rows can fill it in.
            pendingIntent = PendingIntent.getBroadcast(context, 0, itemIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, itemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        rv.setPendingIntentTemplate(R.id.list_view, pendingIntent);
    }

    /**
     * 更新桌面
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Ignores the given ids and rebuilds all instances through updateViews.
        updateViews(context);
    }

    /**
     * Returns the stored date for this widget parsed at "yyyy-MM-dd". A missing or empty value
     * gives the current instant.
     */
    private Calendar getSelectedDate(SharedPreferences prefs, int appWidgetId) {
        String dateStr = prefs.getString(PREF_SELECTED_DATE + appWidgetId, null);
        if (StringUtils.isEmpty(dateStr)) {
            return Calendar.getInstance();
        }
        return DateUtils.parse(dateStr, "yyyy-MM-dd");
    }

    /**
     * Stores only the calendar day, so the time of day is dropped. A null calendar is ignored.
     */
    private void saveSelectedDate(SharedPreferences prefs, int appWidgetId, Calendar calendar) {
        if (calendar == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_SELECTED_DATE + appWidgetId, DateUtils.format(calendar, "yyyy-MM-dd"));
        editor.apply();
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void onTodayClick(Context context, AppWidgetManager appWidgetManager, Intent intent) {
        Bundle extras = intent.getExtras();
        // A missing extra gives -1, which then becomes the stored key "selected_date_-1" and the
        // id passed to the widget manager.
        int appWidgetId = extras.getInt(EXTRA_APP_WIDGET_ID, -1);
        SharedPreferences prefs = getPrefs(context);
        // Stores today's date for this widget only; other instances keep their own dates.
        saveSelectedDate(prefs, appWidgetId, Calendar.getInstance());

        refreshView(context, appWidgetManager, appWidgetId);
    }

    private void onPreWeekClick(Context context, AppWidgetManager appWidgetManager, Intent intent) {
        Bundle extras = intent.getExtras();
        int appWidgetId = extras.getInt(EXTRA_APP_WIDGET_ID, -1);
        SharedPreferences prefs = getPrefs(context);
        Calendar selectedDate = getSelectedDate(prefs, appWidgetId);
        // Moves the date seven days back. Calendar handles month and year borders, so a date in
        // the first week of a year lands in the previous year.
        selectedDate.add(Calendar.WEEK_OF_YEAR, -1);
        saveSelectedDate(prefs, appWidgetId, selectedDate);

        refreshView(context, appWidgetManager, appWidgetId);
    }

    private void onNextWeekClick(Context context, AppWidgetManager appWidgetManager, Intent intent) {
        Bundle extras = intent.getExtras();
        int appWidgetId = extras.getInt(EXTRA_APP_WIDGET_ID, -1);
        SharedPreferences prefs = getPrefs(context);
        Calendar selectedDate = getSelectedDate(prefs, appWidgetId);
        // Moves the date seven days forward on the same weekday.
        selectedDate.add(Calendar.WEEK_OF_YEAR, 1);
        saveSelectedDate(prefs, appWidgetId, selectedDate);

        refreshView(context, appWidgetManager, appWidgetId);
    }

    private void onDayOfMonthClick(Context context, AppWidgetManager appWidgetManager, Intent intent) {
        Bundle extras = intent.getExtras();
        int appWidgetId = extras.getInt(EXTRA_APP_WIDGET_ID, -1);
        SharedPreferences prefs = getPrefs(context);
        // A missing extra reads as 0 and ends the handler with no save or refresh.
        long timeInMillis = intent.getExtras().getLong("widget_date", 0);
        if (timeInMillis <= 0) return;

        // The tapped cell's millis become the new selected day.
        Calendar newSelectedDate = DateUtils.convertToDate(timeInMillis);
        saveSelectedDate(prefs, appWidgetId, newSelectedDate);

        refreshView(context, appWidgetManager, appWidgetId);
    }

    private void onItemClick(Context context, Intent intent, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // When no user is logged in, all widgets are redrawn and the login screen is opened
        // instead of handling the tap.
        if (!DoitApp.isLogin()) {
            refreshView(context, appWidgetManager, appWidgetIds);
            toLogin(context);
            return;
        }

        Bundle extras = intent.getExtras();
        String dataType = extras.getString(EXTRA_DATA_TYPE);
        String dataId = extras.getString(EXTRA_DATA_ID);

        // Only rows whose type is the Task class name are handled; any other type does nothing.
        if (Task.class.getName().equals(dataType)) {
            onViewTaskClick(context, appWidgetManager, appWidgetIds, dataId);
        }
    }

    /**
     * Opens the detail screen for a tapped task row. The data id is either a plain uuid or
     * "uuid_repeatNo", where repeatNo is a "yyyyMMdd" day.
     */
    private void onViewTaskClick(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, String dataId) {
        String uuid = dataId;
        String repeatNo = null;

        // Only the first two parts of the split are used.
        if (dataId.contains("_")) {
            String[] vals = dataId.split("_");
            uuid = vals[0];
            repeatNo = vals[1];
        }
        Task task = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(uuid, repeatNo);
        // If no stored row exists for that repeat day, the series task (repeatNo null) is loaded.
        // An instance for the parsed day is then built from it.
        if (task == null && StringUtils.isNotEmpty(repeatNo)) {
            Task tmp = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(uuid, null);
            Calendar fireAt = DateUtils.parse(repeatNo, "yyyyMMdd");
            if (tmp != null) {
                task = TaskUtils.buildRepeaterInstance(tmp, fireAt);
            }
        }
        if (task != null) {
            Intent intent = new Intent(context, TaskDetailActivity.class);
            // Starting an activity from a broadcast receiver's context needs a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("task", task);
            context.startActivity(intent);
        } else {
            // If no task was found, every widget is rebuilt so the list reloads from current data.
            refreshView(context, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * Rebuilds each given widget in turn; an empty array does nothing.
     */
    private void refreshView(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            refreshView(context, appWidgetManager, appWidgetId);
        }
    }

    private void refreshView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Resets the theme fields first, since buildLayout reads them and the background colour
        // setting may have changed.
        initWidgetSettings();
        RemoteViews rv = buildLayout(context, appWidgetId);
        // Tells the list adapter to reload before the new views, with their new "widget_date", are
        // pushed.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
}
