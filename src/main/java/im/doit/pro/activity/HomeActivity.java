/*
 * Runs the main screen: a drawer holds the box menu list, and a content frame shows one list
 * fragment chosen by the current box. onCreate and onNewIntent both call init, which builds the
 * action bar and drawer toggle, the menu list and pull-to-refresh, picks the box from the intent,
 * puts the fragment into the frame under FRAGMENT_TAG and broadcasts a sync request. Changing the
 * box sets mRefreshDetail, and the drawer's close callback then posts mUpdateDetailRunnable to
 * rebuild the fragment. Menu actions look up the fragment by tag and mostly act only when it is a
 * TaskListFragment, and afterSync ends the refresh spinner and reloads the menu list.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import im.doit.pro.activity.listener.OnSwipeRightListener;
import im.doit.pro.activity.listener.OnUpdateActionBarSubtitleListener;
import im.doit.pro.activity.utils.ListUIHelper;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.asynctask.CheckVersion;
import im.doit.pro.model.Box;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.ui.component.DHomeMenuList;
import im.doit.pro.ui.component.DMessageDialog;
import im.doit.pro.ui.component.DRoundedAvatarView;
import im.doit.pro.ui.component.GroupByDialog;
import im.doit.pro.ui.component.HomeMenuContent;
import im.doit.pro.ui.component.PlanDailyReview;
import im.doit.pro.ui.component.TagFilterDialog;
import im.doit.pro.ui.component.pullrefresh.ActionBarPullToRefresh;
import im.doit.pro.ui.component.pullrefresh.OnRefreshListener;
import im.doit.pro.ui.component.pullrefresh.PullToRefreshLayout;
import im.doit.pro.ui.model.TagFilter;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.BroadcastUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.NotificationUtils;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends BaseActivityRegisterSyncFinish implements OnUpdateActionBarSubtitleListener, DHomeMenuList.OnHomeMenuListListener,
        OnRefreshListener, OnSwipeRightListener, TagFilterDialog.OnTagFilterFinishListener {

    /**
     * Tag of the single content fragment; updateDetailFragment replaces under it and every lookup
     * in this class uses it.
     */
    private final String FRAGMENT_TAG = "d_fragment";

    /**
     * True from onCreate until the first onResume, so that first resume skips reloading the menu
     * list that init has just built.
     */
    private boolean mIsCreatedView = true;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Posts mUpdateDetailRunnable from the drawer close callback, so the fragment rebuild runs
     * after that callback returns.
     */
    private Handler mHandler = new Handler();
    private Runnable mUpdateDetailRunnable;
    /**
     * Read by onDrawerClosed: true means rebuild the content fragment on the next close. changeBox
     * and initCurrentBox set it, while closeMenuList and onDrawerClosed clear it.
     */
    private boolean mRefreshDetail = true;
    private DHomeMenuList mDHomeMenuList;
    /**
     * Last subtitle pushed by the fragment, kept so it can be restored when the drawer closes over
     * the email subtitle.
     */
    private String mDetailSubTitle;

    private ListView mMenuListView;
    private PullToRefreshLayout mPullToRefreshLayout;

    private FragmentManager mFragments;

    /**
     * Back-press exit state: true for two seconds after the first press, reset by a task on
     * mExitTimer.
     */
    private boolean mIsExit = false;
    private Timer mExitTimer = new Timer();

    @Override
    public void onSwipeRight() {
        // Opens the drawer only when it is not already open, so repeated swipes do nothing.
        if (!mDrawerLayout.isDrawerOpen(mMenuListView)) {
            mDrawerLayout.openDrawer(mMenuListView);
        }
    }

    @Override
    public void updateActionBarSubTitle(String subTitle) {
        // Stored even while the drawer is open; updateDetailSubtitle applies it only when the
        // drawer is closed.
        mDetailSubTitle = subTitle;
        updateDetailSubtitle();
    }

    @Override
    public void changeBox(Box currentBox) {
        // The old fragment is removed before the current box changes. Setting mRefreshDetail and
        // closing the drawer then makes onDrawerClosed post the rebuild for the new box.
        finishActionMode();
        DoitApp.setCurrentBox(currentBox);
        mRefreshDetail = true;
        mDrawerLayout.closeDrawer(mMenuListView);
    }

    private void finishActionMode() {
        // Ends the action mode on a BaseListFragment and removes it. commitAllowingStateLoss lets
        // this run after the state is saved without throwing. Other fragment types are left in
        // place.
        Fragment origin = mFragments.findFragmentByTag(FRAGMENT_TAG);
        if (origin != null && origin instanceof BaseListFragment) {
            FragmentTransaction ft = mFragments.beginTransaction();
            BaseListFragment originFrag = (BaseListFragment) origin;
            originFrag.finishActionMode();
            ft.remove(origin);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void closeMenuList() {
        // Closes the drawer without rebuilding the content fragment, because the flag is cleared
        // before the close callback runs.
        mRefreshDetail = false;
        mDrawerLayout.closeDrawer(mMenuListView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every invalidateOptionsMenu, because its contents depend on
        // whether the drawer is open.
        menu.clear();

        MenuInflater menuInflater = getMenuInflater();
        if (mDrawerLayout.isDrawerOpen(mMenuListView)) {
            menuInflater.inflate(R.menu.home_menu_list_menu, menu);
            setActionbarNoticeViewContent(menu);
            setActionbarAvatarViewContent(menu);
        } else {
            menuInflater.inflate(R.menu.home_detail_list_menu, menu);
            // The detail menu's buttons are adjusted to the current box, so box changes must
            // invalidate the menu.
            ListUIHelper.initBoxTaskListMenuBtns(menu, DoitApp.currentBox());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClick();
            // super.onKeyDown is not called for the back key, so whether to exit is decided only
            // by onBackClick.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void onBackClick() {
        // The first press shows a toast and arms a reset after 2000 ms; a second press before the
        // reset finishes the activity. Example: presses at 0 s and 1.5 s exit, but presses at 0 s
        // and 2.5 s show the toast twice.
        if (!mIsExit) {
            mIsExit = true;
            ToastUtils.show(R.string.press_again_to_exit, Toast.LENGTH_SHORT);

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, not the UI thread.
                    mIsExit = false;
                }
            };

            mExitTimer.schedule(task, 2000);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set again here so the onResume that follows creation skips reloadMenuListAndActionbar.
        mIsCreatedView = true;
        setContentView(R.layout.activity_home);

        // The guide appears on one launch only, because the preference is saved as false right
        // after showing it.
        boolean isShowPlanReviewGuide = PrefUtils.isShowDailyPlanReviewGuide();
        if (isShowPlanReviewGuide) {
            showGuide(buildDailyPlanReviewGuideView());
            PrefUtils.saveShowDailyPlanReviewGuide(false);
        }

        // Must be set before init, since init reaches updateDetailFragment and finishActionMode,
        // which use mFragments.
        mFragments = getFragmentManager();
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so initCurrentBox reads the box extra from the new intent rather
        // than the one that started the activity.
        setIntent(intent);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the first resume, returning to this screen reloads the menu list only if the
        // drawer is open.
        if (!mIsCreatedView) {
            reloadMenuListAndActionbar();
        }

        checkTimezoneEveryday();
        checkVersionEveryday();
        mIsCreatedView = false;
    }

    @Override
    protected void onPause() {
        // Cancels a running version check and clears the field, so checkVersionEveryday may start
        // a new one on the next resume.
        if (mCheckVersion != null && !mCheckVersion.isCancelled()) {
            mCheckVersion.cancel(true);
            mCheckVersion = null;
        }
        super.onPause();
    }

    @Override
    public void finish() {
        // The pull-to-refresh layout is told it is detached before the activity finishes.
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.onDetachedFromWindow();
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable keeps updateDetailFragment from running on a destroyed
        // activity.
        finishPullToRefresh();
        removeHandlerCallbacks();
        super.onDestroy();
    }

    /**
     * Order matters: initView creates mDrawerLayout and mMenuListView, which initViewContent uses.
     * initListener then replaces the fragment-rebuild runnable. Each call ends with a sync
     * broadcast.
     */
    private void init() {
        setSwipeBackEnable(false);
        initView();
        initViewContent();
        initListener();
        NotificationUtils.showSmartAddOnBar(this);
        DoitApp.refreshWidget();
        syncMany();
    }

    private void syncMany() {
        BroadcastUtils.sendSyncManyBroadcastBySystem();
    }

    private void setActionbarNoticeViewContent(Menu menu) {
        MenuItem noticeMenu = menu.findItem(R.id.action_notice);
        // The notice icon shows the "new" variant whenever the notice DAO reports unseen notices.
        if (DoitApp.persist().noticeDao.haveNewNotice()) {
            noticeMenu.setIcon(R.drawable.icon_actionbar_notification_withnew);
        } else {
            noticeMenu.setIcon(R.drawable.icon_actionbar_notification_none);
        }
    }

    /**
     * Uses a rounded avatar view as the menu item's action view; tapping it opens settings. The
     * border colour is set only when the user has no avatar.
     */
    private void setActionbarAvatarViewContent(Menu menu) {
        MenuItem avatarMenu = menu.findItem(R.id.my_avatar);
        DRoundedAvatarView view = new DRoundedAvatarView(this);
        view.setBackgroundResource(R.drawable.actionbar_selectable_item_bg);
        view.setSize((int) ViewUtils.getDimens(R.dimen.actionbar_avatar_width), (int) ViewUtils.getDimens(R.dimen.actionbar_avatar_height));
        view.setNameColor(ViewUtils.getColor(R.color.actionbar_avatar_name_color));
        view.setNameTextSize((int) ViewUtils.getDimens(R.dimen.actionbar_avatar_name_text_size));
        if(DoitApp.user().getAvatar() == null) {
            view.setBorderColor(ViewUtils.getColor(R.color.actionbar_avatar_border_color));
        }
        view.setAvatar(DoitApp.user().getAvatar(), DoitApp.user().getEmail());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingsClick();
            }
        });
        avatarMenu.setActionView(view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home button first; if it handles it, no other item is
        // checked.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Each known id returns true after its handler; unknown ids fall through to super.
        int itemId = item.getItemId();
        if (itemId == R.id.action_add) {
            onAddClick();
        } else if (itemId == R.id.action_daily_plan) {
            onDailyPlanClick();
        } else if (itemId == R.id.action_daily_review) {
            onDailyReviewClick();
        } else if (itemId == R.id.action_settings) {
            onSettingsClick();
        } else if (itemId == R.id.action_gcal_sync) {
            onGcalSyncClick();
        } else if (itemId == R.id.action_sync) {
            onSyncManyClick();
        } else if (itemId == R.id.action_groupby) {
            showGroupByDialog();
        } else if (itemId == R.id.action_tag_filter) {
            showTagFitlerDialog();
        } else if (itemId == R.id.action_search) {
            onSearchClick();
        } else if (itemId == R.id.action_nextbox_show_mode) {
            onNextBoxShowModeClick();
        } else if (itemId == R.id.action_archive) {
            onArchiveClick();
        } else if (itemId == R.id.action_empty) {
            onEmptyClick();
        } else if (itemId == R.id.action_notice) {
            onNoticeClick();
        } else if (itemId == R.id.action_contact_list) {
            onContactListClick();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void onContactListClick() {
        Intent intent = new Intent(this, ContactListActivity.class);
        startActivity(intent);
    }

    private void onNoticeClick() {
        Intent notice = new Intent(HomeActivity.this, NoticeActivity.class);
        startActivity(notice);
    }

    private void onEmptyClick() {
        Fragment f = mFragments.findFragmentByTag(FRAGMENT_TAG);
        // Empty and archive apply only to a TaskListFragment; with any other fragment type the
        // click does nothing.
        if (isTaskListFragment(f)) {
            TaskListFragment tf = (TaskListFragment) f;
            tf.emptyTasks();
        }
    }

    private boolean isTaskListFragment(Fragment f) {
        return (f != null && f instanceof TaskListFragment);
    }

    private void onArchiveClick() {
        Fragment f = mFragments.findFragmentByTag(FRAGMENT_TAG);
        if (isTaskListFragment(f)) {
            TaskListFragment tf = (TaskListFragment) f;
            tf.archiveTasks();
        }
    }

    private void onSearchClick() {
        Intent intent = new Intent(HomeActivity.this, SearchActivity.class);
        startActivity(intent);
    }

    private void onNextBoxShowModeClick() {
        // Flips the box's show-one mode, saves it without a log entry, passes the new value to the
        // task list and refreshes the menu so its button shows the new state.
        DoitApp.currentBox().setShowOne(!DoitApp.currentBox().isShowOne());
        DoitApp.persist().boxDao.updateAndNotSaveLog(DoitApp.currentBox());

        Fragment f = mFragments.findFragmentByTag(FRAGMENT_TAG);
        if (isTaskListFragment(f)) {
            TaskListFragment tf = (TaskListFragment) f;
            tf.setShowOne(DoitApp.currentBox().isShowOne());
        }

        invalidateOptionsMenu();
    }

    private void onAddClick() {
        // Chooses the editor by box type. Goals are blocked for non-pro users, and the project and
        // task editors receive the current box as the "box" extra.
        if (DoitApp.currentBox().isProjects()) {
            Intent intent = new Intent(this, ProjectDetailActivity.class);
            intent.putExtra("box", DoitApp.currentBox());
            startActivity(intent);
        } else if (DoitApp.currentBox().isGoals()) {
            if (!justSupportPro()) {
                Intent intent = new Intent(this, GoalDetailActivity.class);
                startActivity(intent);
            }
        } else if (DoitApp.currentBox().isContexts()) {
            Intent intent = new Intent(this, TaskContextDetailActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, TaskDetailActivity.class);
            intent.putExtra("box", DoitApp.currentBox());
            startActivity(intent);
        }
    }

    private void onDailyPlanClick() {
        if (!justSupportPro()) {
            Intent intent = new Intent(this, DailyPlanActivity.class);
            startActivity(intent);
        }
    }

    private void onDailyReviewClick() {
        if (!justSupportPro()) {
            PlanDailyReview playDailyReview = new PlanDailyReview(this);
            playDailyReview.start();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle's drawer state is synced here only below API 18.
        if (Build.VERSION.SDK_INT < 18) {
            mDrawerToggle.syncState();
        }
    }

    private void initView() {
        initActionBar();
        initHomeMenuList();
        initPullToRefreshView();
    }

    private void initActionBar() {
        ActionBar ab = getActionBar();

        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayUseLogoEnabled(false);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // On close, restores the detail title and subtitle. If mRefreshDetail is set, it posts the
        // fragment rebuild once and clears the flag, so later closes do not rebuild. On open, it
        // reloads the menu list.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.actionbar_home_btn, R.drawable.actionbar_home_btn) {

            @Override
            public void onDrawerClosed(View drawerView) {
                updateDetailActionBar();
                if (mRefreshDetail) {
                    mHandler.post(mUpdateDetailRunnable);
                    mRefreshDetail = false;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                reloadMenuListAndActionbar();
            }

        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void initHomeMenuList() {
        this.mMenuListView = (ListView) findViewById(R.id.menu_list);
        mDHomeMenuList = new DHomeMenuList(this, this.mMenuListView, this);
    }

    private void initPullToRefreshView() {
        // Only the menu list is pullable; a pull calls onRefreshStarted on this activity.
        mPullToRefreshLayout = new PullToRefreshLayout(this);
        ActionBarPullToRefresh
                .from(this)
                .theseChildrenArePullable(new int[]{R.id.menu_list})
                .listener(this)
                .setup(mPullToRefreshLayout);
    }

    private void initViewContent() {
        initCurrentBox();
        updateDetailFragment();
        // Leaves the drawer closed after each init, so the detail action bar is the one shown.
        mDrawerLayout.closeDrawer(mMenuListView);
    }

    /**
     * With a "box" extra, switches to that box through changeBox. mRefreshDetail ends up true in
     * either case, so the next drawer close rebuilds the fragment.
     */
    private void initCurrentBox() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("box")) {
            Box currentBox = (Box) getIntent().getSerializableExtra("box");
            changeBox(currentBox);
            updateDetailActionBar();
        }

        mRefreshDetail = true;
    }

    /**
     * Picks the fragment by box type, checked in this order: projects, goals, contexts, filters,
     * and otherwise a task list. The box is passed in the args, and replace keeps exactly one
     * fragment under FRAGMENT_TAG.
     */
    private void updateDetailFragment() {
        Box box = DoitApp.currentBox();
        Bundle args = new Bundle();
        args.putSerializable("box", DoitApp.currentBox());
        FragmentTransaction ft = mFragments.beginTransaction();

        Fragment fragment;
        if (box.isProjects()) {
            fragment = ProjectListFragment.getInstance(args);
        } else if (box.isGoals()) {
            fragment = GoalListFragment.getInstance(args);
        } else if (box.isContexts()) {
            fragment = TaskContextListFragment.getInstance(args);
        } else if (box.isFilters()) {
            fragment = FilterListFragment.getInstance(args);
        } else {
            fragment = TaskListFragment.getInstance(args);
        }

        ft.replace(R.id.content_frame, fragment, FRAGMENT_TAG);
        ft.commitAllowingStateLoss();
    }

    private void initListener() {
        // The content frame is a HomeMenuContent, whose right swipe opens the drawer through
        // onSwipeRight.
        HomeMenuContent contentLayout = (HomeMenuContent) findViewById(R.id.content_frame);
        contentLayout.setOnSwipeRightListener(this);

        // Pending posts of the old runnable are removed before the field is replaced; afterwards
        // removeHandlerCallbacks can no longer reach them.
        removeHandlerCallbacks();
        mUpdateDetailRunnable = new Runnable() {
            @Override
            public void run() {
                updateDetailFragment();
            }
        };
    }

    /**
     * In drawer mode the title is the box name and the subtitle is the user's email.
     */
    private void updateMenuListActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(DoitApp.currentBox().getNameResId());
        actionBar.setSubtitle(DoitApp.user().getEmail());

        invalidateOptionsMenu();
    }

    /**
     * In detail mode the subtitle comes from the fragment through updateActionBarSubTitle.
     */
    private void updateDetailActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(DoitApp.currentBox().getNameResId());
        updateDetailSubtitle();

        invalidateOptionsMenu();
    }

    private void updateDetailSubtitle() {
        // Skipped while the drawer is open, so the email subtitle shown there is not overwritten.
        if (!mDrawerLayout.isDrawerOpen(mMenuListView)) {
            getActionBar().setSubtitle(mDetailSubTitle);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        sendSyncManyBroadcast();
    }

    private void onSyncManyClick() {
        // The menu sync action turns the spinner on itself; a pull gesture does that on its own
        // before onRefreshStarted.
        mPullToRefreshLayout.setRefreshing(true);
        sendSyncManyBroadcast();
    }

    private void sendSyncManyBroadcast() {
        BroadcastUtils.sendSyncManyBroadcast(this);
    }

    private void onSettingsClick() {
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    private void onGcalSyncClick() {
        if (!justSupportPro()) {
            AlertDialogUtils.showClickGcalSyncDialog(this);
        }
    }

    /**
     * Returns true and shows the pro-only dialog for non-pro users; callers go ahead only on
     * false.
     */
    private boolean justSupportPro() {
        if (UserUtils.isNotPro()) {
            AlertDialogUtils.showJustForProDialog(this);
            return true;
        }
        return false;
    }

    private void reloadMenuListAndActionbar() {
        // Does nothing while the drawer is closed; the detail action bar is refreshed by the close
        // callback instead.
        if (mDrawerLayout.isDrawerOpen(mMenuListView)) {
            updateMenuListActionBar();
            mDHomeMenuList.reloadDataAndRefresh();
        }
    }

    private void showGroupByDialog() {
        GroupByDialog dialog = new GroupByDialog(this);
        Box box = DoitApp.currentBox();
        // The dialog's default choice and its options both come from the current box.
        GroupByType defaultGroupby = BoxUtils.getDefaultGroupBy(box);
        ArrayList<GroupByType> groupbys = BoxUtils.getGroupBys(box);
        dialog.showDialog(defaultGroupby, groupbys);
        dialog.setOnGroupByFinishListener(new GroupByDialog.OnGroupByFinishListener() {
            @Override
            public void finish(GroupByType groupby) {
                // The chosen grouping is saved with a log entry, then the task list regroups;
                // other fragment types only get the saved value.
                Box box = DoitApp.currentBox();
                box.setGroupBy(groupby);
                DoitApp.persist().boxDao.updateAndSaveLog(box);

                Fragment f = mFragments.findFragmentByTag(FRAGMENT_TAG);
                if (isTaskListFragment(f)) {
                    TaskListFragment tf = (TaskListFragment) f;
                    tf.groupBy();
                }
            }
        });
    }

    /**
     * The tag filter opens only over a TaskListFragment, seeded with its current filter and tags.
     * The dialog's result comes back through the three select methods below.
     */
    private void showTagFitlerDialog() {
        Fragment f = mFragments.findFragmentByTag(FRAGMENT_TAG);
        if (isTaskListFragment(f)) {
            TaskListFragment tf = (TaskListFragment) f;
            ArrayList<String> tagList = tf.getTags();
            TagFilterDialog tagDialog = new TagFilterDialog(HomeActivity.this);
            tagDialog.showDialog(tf.getTagFilter(), tagList);
            tagDialog.setOnTagFilterFinishListener(this);
        }
    }

    @Override
    public void selectTagsComplete(ArrayList<String> tags) {
        // Three outcomes reach filterTasksWithTags: a filter with chosen tags, null for all tags,
        // or a filter marked untagged.
        TagFilter tagFilter = new TagFilter();
        tagFilter.setTags(tags);
        filterTasksWithTags(tagFilter);
    }

    @Override
    public void selectAllTags() {
        filterTasksWithTags(null);
    }

    @Override
    public void selectUntagged() {
        TagFilter tagFilter = new TagFilter();
        tagFilter.setUntagged(true);
        filterTasksWithTags(tagFilter);
    }

    private void filterTasksWithTags(TagFilter tagFilter) {
        Fragment f = mFragments.findFragmentByTag(FRAGMENT_TAG);
        if (isTaskListFragment(f)) {
            TaskListFragment tf = (TaskListFragment) f;
            tf.setTagFitler(tagFilter);
        }
    }

    /**
     * Non-null while a check runs or after one has started; only onPause clears it, so at most one
     * check starts per resume.
     */
    private CheckVersion mCheckVersion;

    private void checkVersionEveryday() {
        if (mCheckVersion == null) {
            long lastUpdateTime = LocalSettings.getLastCheckVersionTime();
            // A new check starts only when the stored last-check time is more than a day old.
            if (DateUtils.checkTimeIntervalAboveDay(lastUpdateTime)) {
                mCheckVersion = new CheckVersion(this, true);
                mCheckVersion.execute();
            }
        }
    }

    private void checkTimezoneEveryday() {
        long lastUpdateTime = LocalSettings.getLastCheckTimezoneTime();
        if (DateUtils.checkTimeIntervalAboveDay(lastUpdateTime)) {
            // The check time is stored before the dialog is shown, so the dialog appears at most
            // once per interval, even if it is never confirmed.
            LocalSettings.updateCheckTimezoneTime(System.currentTimeMillis());
            showTimeZoneDiffDialog();
        }
    }

    private void showTimeZoneDiffDialog() {
        String userTimeZone = UserUtils.getTimeZone();
        String localTimeZone = DateUtils.getGMTOffset();

        // The account's time zone string is compared with the device's GMT offset string; the
        // dialog shows both only when they differ.
        if (!localTimeZone.equals(userTimeZone)) {
            Bundle args = new Bundle();
            String message = ViewUtils.format(ViewUtils.getText(R.string.timezone_inconsistent), new Object[]{
                    userTimeZone, localTimeZone
            });
            args.putString("dialog_message_str", message);
            args.putInt("dialog_negative_button", R.string.confirm);

            DMessageDialog dialog = AlertDialogUtils.showDialog(this, args);
            dialog.setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the dialog by the same tag passed to show below, and dismisses it
                    // allowing state loss.
                    DMessageDialog dialog = (DMessageDialog) mFragments.findFragmentByTag("DIALOG_TAG_TIMEZONE_DIFF");
                    if (dialog != null) {
                        dialog.dismissAllowingStateLoss();
                    }
                }
            });
            dialog.show(mFragments, "DIALOG_TAG_TIMEZONE_DIFF");
        }
    }

    @Override
    protected void afterSync(boolean isSuccess) {
        Logger.d("stop sync ui");
        finishPullToRefresh();
        reloadMenuListAndActionbar();
    }

    private void finishPullToRefresh() {
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshComplete();
        }
    }

    private WindowManager mWindowManager;
    private ImageView mGuideView;

    /**
     * The guide is added straight to the window manager as a full-screen translucent view, over
     * the activity's content. removeGuide runs first so at most one overlay exists, and tapping
     * the overlay removes it.
     */
    private void showGuide(ImageView guideView) {
        removeGuide();

        mGuideView = guideView;
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.format = PixelFormat.TRANSLUCENT;
        mWindowManager.addView(mGuideView, windowParams);

        mGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeGuide();
            }
        });
    }

    private ImageView buildDailyPlanReviewGuideView() {
        ImageView guideGuide = new ImageView(this);
        guideGuide.setScaleType(ImageView.ScaleType.FIT_XY);
        // The guide image follows the local language: Chinese, Japanese, or English for everything
        // else.
        String lang = LocalSettings.getLocalLang();
        if (LocalSettings.isCn(lang)) {
            guideGuide.setImageResource(R.drawable.img_guide_planreview_cn);
        } else if (LocalSettings.isJa(lang)) {
            guideGuide.setImageResource(R.drawable.img_guide_planreview_jp);
        } else {
            guideGuide.setImageResource(R.drawable.img_guide_planreview_en);
        }
        return guideGuide;
    }

    private void removeGuide() {
        // Does nothing when no guide is shown; clearing both fields makes a second call harmless.
        if (mWindowManager != null && mGuideView != null) {
            mWindowManager.removeView(mGuideView);
            mWindowManager = null;
            mGuideView = null;
        }
    }

    private void removeHandlerCallbacks() {
        // Safe to call before initListener has created the runnable, because of the null check.
        if (mHandler != null && mUpdateDetailRunnable != null) {
            mHandler.removeCallbacks(mUpdateDetailRunnable);
        }
    }

}
