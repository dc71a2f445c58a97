/*
 * Tests the home-screen widgets (add, badge, task list and calendar) the way a launcher uses them,
 * through Robolectric's ShadowAppWidgetManager. A widget is created there and may be configured
 * through its configure activity. Its view is then placed on a bare Activity acting as home screen
 * and clicked, and each test checks the activity started, the stored tasks or the items synced to
 * the server. The tests keep one widget view and read it again after idle(), so updates pushed to
 * the widget show in that same view. List-based widgets are filled by bindList, which takes the
 * adapter intent from the shadow's last RemoteViews and runs the RemoteViewsService factory
 * itself.
 */
package im.doit.pro.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import im.doit.pro.DoitTestBase;
import im.doit.pro.StartApp;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.HomeActivity;
import im.doit.pro.activity.LoginActivity;
import im.doit.pro.activity.LoginAgainActivity;
import im.doit.pro.activity.ProjectViewPagerActivity;
import im.doit.pro.activity.SmartAddActivity;
import im.doit.pro.activity.StartUpActivity;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.activity.WidgetBadgeConfigureActivity;
import im.doit.pro.activity.WidgetSelectBox3x3ConfigureActivity;
import im.doit.pro.activity.WidgetStyleSettingsActivity;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Box;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.receiver.RefreshWidgetReceiver;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.TaskUtils;
import im.doit.pro.v4.R;

/** The home-screen widgets, driven as the launcher drives them through Robolectric's AppWidgetManager. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest extends DoitTestBase {

    /**
     * app, awm and host all refer to the same application's widget state; host is the shadow used
     * to create widgets and get their views.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager awm = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager host = shadowOf(awm);
    /**
     * Created lazily by place and then shared by every place call in the test.
     */
    private Activity home;

    @Test
    public void addWidgetOpensLoginThenSmartAdd() throws Exception {
        View widget = place(host.createWidget(WidgetAddProvider.class, R.layout.widget_add), 80, 80);
        StartApp.screenshot(home, "/tmp/widget-H1.png");
        widget.performClick();
        // With no one logged in, a click on the add widget opens login; the same view clicked
        // after logging in opens SmartAdd.
        assertStarted(LoginActivity.class);

        signUpAndLogin();
        widget.performClick();
        assertStarted(SmartAddActivity.class);
    }

    @Test
    public void badgeWidgetShowsCountOfChosenBoxAndOpensIt() throws Exception {
        signUpAndLogin();
        addTask("Call Anna", null, null);
        addTask("Buy milk", null, null);
        // Two unplanned tasks and one planned for today; the Inbox badge later reads 2, so the
        // planned task is not counted there.
        addTask("Dentist", DateUtils.startOfToday(), null);

        int id = host.createWidget(WidgetBadgeProvider.class, R.layout.widget_badge);
        Activity config = configure(WidgetBadgeConfigureActivity.class, id);
        StartApp.screenshot(config, "/tmp/widget-H2-configure.png");
        tapRow(config, "Inbox");
        // Picking a row ends configuration with RESULT_OK and hands the widget id back in the
        // result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        View widget = place(id, 100, 100);
        StartApp.screenshot(home, "/tmp/widget-H2.png");
        assertEquals("Inbox", text(widget, R.id.title));
        assertEquals("2", text(widget, R.id.txtCount));
        widget.performClick();
        // The click opens HomeActivity with the chosen Box in the "box" extra.
        assertTrue(((Box) assertStarted(HomeActivity.class).getSerializableExtra("box")).isInbox());
    }

    @Test
    public void badgeOfProjectFollowsItsTasks() throws Exception {
        signUpAndLogin();
        Project project = new Project();
        project.setUuid(java.util.UUID.randomUUID().toString());
        project.setName("Move house");
        project.setStatus("active");
        DoitApp.persist().projectDao.createAndSaveLog(project);
        Task boxes = addTask("Pack boxes", null, project);
        addTask("Book van", null, project);

        int id = host.createWidget(WidgetBadgeProvider.class, R.layout.widget_badge);
        Activity config = configure(WidgetBadgeConfigureActivity.class, id);
        // Tapping the Projects group makes its children appear in the flat list, where "Move
        // house" can be found.
        tapRow(config, "Projects");
        tapRow(config, "Move house");
        View widget = place(id, 100, 100);
        assertEquals("Move house", text(widget, R.id.title));
        assertEquals("2", text(widget, R.id.txtCount));

        // Trashing a task changes the count in the placed view after idle, without placing it
        // again.
        DoitApp.persist().taskDao.trash(boxes);
        idle();
        assertEquals("1", text(widget, R.id.txtCount));
        // The one task still found for the project is trashed, leaving none.
        DoitApp.persist().taskDao.trash(DoitApp.persist().taskDao.findByProject(project.getUuid()).get(0));
        idle();
        // With nothing left, the count view is hidden rather than showing 0.
        assertEquals(View.GONE, widget.findViewById(R.id.txtCount).getVisibility());
        widget.performClick();
        assertEquals(project.getUuid(),
                ((Project) assertStarted(ProjectViewPagerActivity.class).getSerializableExtra("project")).getUuid());
    }

    @Test
    public void taskListWidgetShowsBoxTasksAndCompletesOne() throws Exception {
        String email = signUpAndLogin();
        addTask("Call Anna", null, null);
        Task milk = addTask("Buy milk", null, null);

        int id = host.createWidget(WidgetTaskList3x3Provider.class, R.layout.widget_task_list);
        // Width 250 is set before configuring; at this width the rows have a complete button,
        // while at 120 in the next test they do not.
        resize(id, 250);
        tapRow(configure(WidgetSelectBox3x3ConfigureActivity.class, id), "Inbox");
        View widget = place(id, 300, 300);
        ListView list = bindList(id, WidgetListWidgetService.class);
        StartApp.screenshot(home, "/tmp/widget-H3.png");
        assertEquals("Inbox", text(widget, R.id.title));
        assertEquals(2, list.getChildCount());

        rowWith(list, "Buy milk").findViewById(R.id.complete_btn).performClick();
        idle();
        assertTrue(DoitApp.persist().taskDao.findByUUIDAndRepeatNo(milk.getUuid(), null).isCompleted());
        // Rebinding the list shows the completed task is gone from it.
        assertEquals(1, bindList(id, WidgetListWidgetService.class).getChildCount());
        DoitApp.doitAPI().sync();
        List<JsonObject> uploaded = server.items(email, "tasks");
        assertEquals(2, uploaded.size());
        for (JsonObject task : uploaded) {
            // Exactly the milk task has a completed value; String.valueOf gives "null" for both a
            // missing key and JSON null, and 0 also counts as not completed.
            assertEquals(milk.getUuid().equals(task.get("uuid").getAsString()),
                    !String.valueOf(task.get("completed")).matches("null|0"));
        }
    }

    @Test
    public void taskListRowsOpenTheTaskAndNarrowWidgetHidesCompleteButton() throws Exception {
        signUpAndLogin();
        Task anna = addTask("Call Anna", null, null);
        int id = host.createWidget(WidgetTaskList3x3Provider.class, R.layout.widget_task_list);
        // A narrow width; rows then hide their complete button.
        resize(id, 120);
        tapRow(configure(WidgetSelectBox3x3ConfigureActivity.class, id), "Inbox");
        View widget = place(id, 150, 150);
        ListView list = bindList(id, WidgetListWidgetService.class);
        View row = rowWith(list, "Call Anna");
        assertEquals(View.GONE, row.findViewById(R.id.complete_btn).getVisibility());

        // A row click opens the task's detail, the title opens the inbox, and the add button opens
        // SmartAdd.
        list.performItemClick(row, 0, 0);
        assertEquals(anna.getUuid(), ((Task) assertStarted(TaskDetailActivity.class).getSerializableExtra("task")).getUuid());
        widget.findViewById(R.id.title).performClick();
        assertTrue(((Box) assertStarted(HomeActivity.class).getSerializableExtra("box")).isInbox());
        widget.findViewById(R.id.add).performClick();
        assertStarted(SmartAddActivity.class);
    }

    @Test
    public void calendarWidgetMovesBetweenWeeksAndDaysAndCompletesTask() throws Exception {
        signUpAndLogin();
        Task dentist = addTask("Dentist", DateUtils.startOfToday(), null);
        Calendar nextWeek = DateUtils.startOfToday();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        addTask("Trip", nextWeek, null);
        DoitApp.user().setDateFormat("mm/dd/yyyy");

        int id = host.createWidget(WidgetCalendarProvider.class, R.layout.widget_calendar);
        View widget = place(id, 320, 400);
        assertEquals(DateUtils.format(DateUtils.startOfToday(), "MM/yyyy"), text(widget, R.id.yearAndMonth));
        ListView list = bindList(id, WidgetCalendarService.class);
        StartApp.screenshot(home, "/tmp/widget-H4.png");
        assertNotNull(rowWith(list, "Dentist"));

        // next moves the calendar a week ahead, where "Trip" (7 days out) is listed.
        widget.findViewById(R.id.next).performClick();
        idle();
        assertNotNull(rowWith(bindList(id, WidgetCalendarService.class), "Trip"));
        // Finds the cell showing Trip's day number; the loop has no bound of its own.
        int cell = 0;
        while (!text(widget, ViewUtils.getId("day_" + cell, "id")).equals(String.valueOf(nextWeek.get(Calendar.DAY_OF_MONTH)))) {
            cell++;
        }
        // (cell + 1) % 7 picks the next cell in the 7-day row and wraps to 0 from cell 6; either
        // day has no tasks, so the list comes out empty.
        widget.findViewById(ViewUtils.getId("cell_" + (cell + 1) % 7, "id")).performClick();
        idle();
        assertEquals(View.VISIBLE, widget.findViewById(ViewUtils.getId("selected_" + (cell + 1) % 7, "id")).getVisibility());
        assertEquals(0, bindList(id, WidgetCalendarService.class).getChildCount());
        StartApp.screenshot(home, "/tmp/widget-H4-day.png");

        // today_btn returns to today, where "Dentist" is listed again.
        widget.findViewById(R.id.today_btn).performClick();
        idle();
        rowWith(bindList(id, WidgetCalendarService.class), "Dentist").findViewById(R.id.complete_btn).performClick();
        idle();
        assertTrue(DoitApp.persist().taskDao.findByUUIDAndRepeatNo(dentist.getUuid(), null).isCompleted());
    }

    @Test
    public void calendarReturnsToTodayAtMidnightAndSendsUserToLogInAgainAfter401() throws Exception {
        signUpAndLogin();
        addTask("Dentist", DateUtils.startOfToday(), null);
        int id = host.createWidget(WidgetCalendarProvider.class, R.layout.widget_calendar);
        View widget = place(id, 320, 400);
        // pre moves a week back, where there are no tasks.
        widget.findViewById(R.id.pre).performClick();
        idle();
        assertEquals(0, bindList(id, WidgetCalendarService.class).getChildCount());

        // The refresh broadcast brings the calendar back to today, whose header reads "Today".
        new RefreshWidgetReceiver().onReceive(app, new Intent(RefreshWidgetReceiver.ACTION));
        idle();
        assertEquals("Today", text(widget, R.id.dayOfWeek).trim());
        ListView list = bindList(id, WidgetCalendarService.class);
        View row = rowWith(list, "Dentist");

        // With the login-again flag set, a row click opens LoginAgainActivity and the rebound list
        // is empty.
        PrefUtils.saveLoginAgain(true);
        list.performItemClick(row, 1, 0);
        assertStarted(LoginAgainActivity.class);
        assertEquals(0, bindList(id, WidgetCalendarService.class).getChildCount());
    }

    @Test
    public void styleSettingsChangeWhatWidgetsDraw() throws Exception {
        int add = host.createWidget(WidgetAddProvider.class, R.layout.widget_add);
        int cal = host.createWidget(WidgetCalendarProvider.class, R.layout.widget_calendar);
        // The view and its text size are read before the style change; the same view object is
        // checked after the new style is applied.
        TextView dayOfWeek = host.getViewFor(cal).findViewById(R.id.dayOfWeek);
        float size = dayOfWeek.getTextSize();
        ActivityController<WidgetStyleSettingsActivity> controller =
                Robolectric.buildActivity(WidgetStyleSettingsActivity.class).setup();
        WidgetStyleSettingsActivity settings = controller.get();
        settings.findViewById(R.id.background_color).performClick();
        // Item 0 of each dialog is chosen; the results checked are white with alpha 100 and text
        // 1.125 times the earlier size.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settings.findViewById(R.id.text_size).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        StartApp.screenshot(settings, "/tmp/widget-H5.png");
        // The widgets are checked only after the settings activity pauses and the looper idles.
        controller.pause();
        idle();

        View widget = place(add, 80, 80);
        assertEquals(Color.argb(100, 255, 255, 255),
                ((ColorDrawable) widget.findViewById(R.id.rlayout).getBackground()).getColor());
        place(cal, 320, 400);
        StartApp.screenshot(home, "/tmp/widget-H5-calendar.png");
        assertEquals(Color.BLACK, dayOfWeek.getCurrentTextColor());
        assertEquals(size * 1.125f, dayOfWeek.getTextSize(), 0.01f);
    }

    @Test
    public void configureScreensSendLoggedOutUserToStartAndReturnNoWidget() {
        int id = host.createWidget(WidgetBadgeProvider.class, R.layout.widget_badge);
        for (Class<? extends Activity> screen : List.of(WidgetBadgeConfigureActivity.class,
                WidgetSelectBox3x3ConfigureActivity.class)) {
            // Only create() runs; with no one logged in, each screen already finishes there as
            // CANCELED and starts StartUpActivity.
            Activity config = Robolectric.buildActivity(screen, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).create().get();
            assertTrue(config.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
            assertEquals(StartUpActivity.class.getName(),
                    shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * With a start, the task is made a planned task; without one it stays unplanned. Either way it
     * is saved with its op log.
     */
    private Task addTask(String name, Calendar startAt, Project project) {
        Task task = TaskUtils.createTask(null, null, project, null);
        task.setName(name);
        if (startAt != null) {
            task.setAttribute(Attribute.plan);
            task.setStartAt(startAt);
        }
        DoitApp.persist().taskDao.createAndSaveLog(task);
        return task;
    }

    /**
     * Sends only the minimum-width option; idle() runs whatever that update triggers before the
     * widget is configured or placed.
     */
    private void resize(int id, int minWidth) {
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        awm.updateAppWidgetOptions(id, size);
        idle();
    }

    /**
     * Launches the screen as a launcher does, with ACTION_APPWIDGET_CONFIGURE and the widget id;
     * setup() runs it through resume.
     */
    private Activity configure(Class<? extends Activity> cls, int id) {
        return Robolectric.buildActivity(cls, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    /**
     * Walks the flat positions (groups plus any expanded children) and builds each row afresh from
     * the adapter to read its name. It clicks the first row that matches and fails the test if
     * none does.
     */
    private static void tapRow(Activity config, String name) {
        ExpandableListView lv = config.findViewById(R.id.list_view);
        for (int flat = 0; flat < lv.getCount(); flat++) {
            View row = lv.getAdapter().getView(flat, null, lv);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                lv.performItemClick(row, flat, 0);
                idle();
                return;
            }
        }
        fail("no row " + name);
    }

    /** Puts the widget on a home screen at the given size in pixels. */
    private View place(int id, int width, int height) {
        // The view comes from the shadow manager, so it is the same object each time for a given
        // id.
        View widget = host.getViewFor(id);
        if (home == null) {
            home = Robolectric.buildActivity(Activity.class).setup().get();
        }
        // A view can have only one parent, so it is detached from the previous screen before being
        // added to the new one.
        if (widget.getParent() != null) {
            ((ViewGroup) widget.getParent()).removeView(widget);
        }
        FrameLayout screen = new FrameLayout(home);
        // Sizes are layout pixels; idle() then lets the layout pass run.
        screen.addView(widget, new FrameLayout.LayoutParams(width, height));
        home.setContentView(screen);
        idle();
        return widget;
    }

    /** What the host's list adapter does: binds the service in the widget's adapter intent and shows the factory's rows. */
    private ListView bindList(int id, Class<? extends RemoteViewsService> service) {
        // Reads private fields of the shadow and of RemoteViews by name. The last
        // SetRemoteViewsAdapterIntent action wins; if there is none, intent stays null.
        Map<Integer, Object> infos = ReflectionHelpers.getField(host, "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
        Intent intent = null;
        for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
                intent = ReflectionHelpers.getField(action, "mIntent");
            }
        }
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        // onCreate and then onDataSetChanged, in the order a host calls them, so the data is
        // loaded before getCount is read.
        factory.onCreate();
        factory.onDataSetChanged();
        ListView list = host.getViewFor(id).findViewById(R.id.list_view);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int p) { return null; }
            public long getItemId(int p) { return p; }
            public View getView(int p, View old, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(p);
                // Marks the row as a collection child, as a host does for list items, so the row's
                // click handling takes the collection-item path.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                // Each call inflates a new row; the recycled old view is ignored.
                return row.apply(app, parent);
            }
        });
        // Lets the ListView lay out its rows; getChildCount elsewhere counts only laid-out rows.
        idle();
        return list;
    }

    private Intent assertStarted(Class<?> cls) {
        idle();
        // Takes (and so consumes) the next started activity from the application's queue, so
        // successive calls see successive starts.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Matches on a substring of the row's title and returns the first laid-out row that contains
     * it; otherwise the test fails.
     */
    private static View rowWith(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().contains(title)) {
                return list.getChildAt(i);
            }
        }
        fail("no row " + title);
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including posted widget updates.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
