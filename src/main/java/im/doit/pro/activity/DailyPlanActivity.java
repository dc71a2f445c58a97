package im.doit.pro.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import im.doit.pro.activity.utils.BaseUIHelper;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Task;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Today's plan: the tasks of today page by page for editing, then a done page with the day's
 * total estimate. Tasks picked in DailyPlanOnNextActivity come back as the only pages.
 */
public class DailyPlanActivity extends FragmentActivity implements TaskDetailFragment.TaskChangeListener {

    private ArrayList<Task> mTasks = new ArrayList<Task>();
    private ViewPager mViewPager;
    private View mDoneWrap;
    private TextView mTitleTV;
    private View mDoneBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_plan);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.layout_daily_plan_topbar);
        mTitleTV = (TextView) findViewById(R.id.task_actionbar_title);
        mDoneBtn = findViewById(R.id.done_btn);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mDoneWrap = findViewById(R.id.done_wrap);

        ArrayList<String> ids = getIntent().getStringArrayListExtra("daily_plan_from_next_tasks");
        for (Task task : DoitApp.persist().taskDao.findToday()) {
            if (ids == null || ids.contains(task.getUniqUuid())) {
                mTasks.add(task);
            }
        }
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return TaskDetailFragment.newInstance(mTasks.get(i), false);
            }

            @Override
            public int getCount() {
                return mTasks.size();
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                saveTasks();
                mTitleTV.setText((position + 1) + "/" + mTasks.size());
            }
        });
        initListener();

        if (mTasks.isEmpty()) {
            showDonePage();
        } else {
            mTitleTV.setText("1/" + mTasks.size());
        }
    }

    private void initListener() {
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As the task screen's Save: a page whose task can't be saved stays in view.
                int unsaved = saveTasks();
                if (unsaved < 0) {
                    showDonePage();
                } else {
                    mViewPager.setCurrentItem(unsaved);
                }
            }
        });
        findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens a new plan with the picked tasks.
                startActivity(new Intent(DailyPlanActivity.this, DailyPlanOnNextActivity.class));
                finish();
            }
        });
        findViewById(R.id.finish_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.saveLastDailyPlanDoneTime(Calendar.getInstance());
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        DoitApp.setDailyPlaning(true);
    }

    @Override
    protected void onPause() {
        saveTasks();
        DoitApp.setDailyPlaning(false);
        super.onPause();
    }

    /**
     * The pages kept by the pager save their edits; an unchanged task is not written. Returns the
     * page whose task can't be saved (its title is empty), or -1.
     */
    private int saveTasks() {
        int unsaved = -1;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TaskDetailFragment && !((TaskDetailFragment) fragment).saveTask()) {
                String uuid = ((Task) fragment.getArguments().getSerializable("task")).getUniqUuid();
                for (int i = 0; i < mTasks.size(); i++) {
                    if (mTasks.get(i).getUniqUuid().equals(uuid)) {
                        unsaved = i;
                    }
                }
            }
        }
        return unsaved;
    }

    private void showDonePage() {
        int estimated = 0;
        ArrayList<Task> today = DoitApp.persist().taskDao.findToday();
        for (Task task : today) {
            estimated += task.getEstimatedTime();
        }
        ((TextView) findViewById(R.id.summary)).setText(ViewUtils.format(R.string.daily_plan_done_msg,
                today.size(), BaseUIHelper.formatMinuteToHM(estimated)));
        mTitleTV.setText(R.string.daily_plan);
        mDoneBtn.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);
        mDoneWrap.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTaskChange(Task task) {
    }

    @Override
    public void onTaskComplete(Task task) {
    }

    @Override
    public void setHideEmptyView(boolean isHide) {
    }
}
