/*
 * Shows and edits reminder preferences: ringtone and vibrate, snooze time, whether reminders
 * appear in the notification bar, popup style, and weekend reminders for the daily plan and
 * review. onCreate finds the views, fills them from LocalSettings and the current user, and only
 * then attaches listeners. onResume refills every row on later resumes, so values changed in
 * screens opened from here show up on return. Most listeners store a change through PrefUtils or a
 * dialog, then reread the stored value to redraw just their own row, so each row shows what was
 * saved rather than what was tapped.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import im.doit.pro.activity.listener.OnLayoutClickListener;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.User;
import im.doit.pro.ui.component.LabelArrowButton;
import im.doit.pro.ui.component.LabelSwitchButton;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.BroadcastUtils;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.RingtoneUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

public class ReminderSettingsActivity extends DSwipeBackBaseActivity {

  private LabelArrowButton reminderRingtoneView;
  private LabelArrowButton reminderSnoozeTimeView;
  private LabelSwitchButton reminderIsShowInNotificationView;
  private RelativeLayout titlePopBtn;
  private RelativeLayout detailPopBtn;
  private LabelArrowButton mDailyPlanView;
  private LabelArrowButton mDailyReviewView;
  private LabelSwitchButton mRemindMeOnWeekendsView;

  /**
   * True from onCreate until the first onResume, so that resume skips a second initViewContent
   * right after init has already filled the views; every later resume refills them.
   */
  private boolean isCreateView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isCreateView = true;
    setContentView(R.layout.activity_reminder_settings);
    // initView must run first, because initViewContent and initListener both dereference the
    // fields it looks up.
    init();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!isCreateView) {
      initViewContent();
    }
    isCreateView = false;
  }

  private void init() {
    initView();
    initViewContent();
    initListener();
  }

  private void initView() {
    initActionBar();
    reminderRingtoneView = (LabelArrowButton) findViewById(R.id.reminder_ringtone);
    reminderSnoozeTimeView = (LabelArrowButton) findViewById(R.id.reminder_snooze_time);
    reminderIsShowInNotificationView = (LabelSwitchButton) findViewById(R.id.reminder_is_show_in_notification);
    titlePopBtn = (RelativeLayout) this.findViewById(R.id.titlepop);
    detailPopBtn = (RelativeLayout) this.findViewById(R.id.detailpop);
    mDailyPlanView = (LabelArrowButton) this.findViewById(R.id.daily_plan);
    mDailyReviewView = (LabelArrowButton) this.findViewById(R.id.daily_review);
    mRemindMeOnWeekendsView = (LabelSwitchButton) this.findViewById(R.id.remind_me_on_weekends);
  }

  private void initActionBar() {
    ActionBar actionBar = getActionBar();
    actionBar.setTitle(R.string.reminder);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayUseLogoEnabled(false);
  }

  private void initViewContent() {
    setReminderRingtoneViewContent();
    setReminderSnoozeTimeViewContent();
    setReminderIsShowInNotificationViewContent();
    setReminderPopupStyleViewContent();
    setReminMeOnWeekends();
    ViewUtils.setChildBackground((RelativeLayout) findViewById(R.id.block_2));
  }

  private void initListener() {
    // Listeners are attached only after init has set the initial switch states, so that first fill
    // cannot reach the save callbacks.
    reminderRingtoneView.setOnLayoutClickListener(onReminderSettingsClick);
    reminderSnoozeTimeView.setOnLayoutClickListener(onReminderSnoozeTimeClick);
    reminderIsShowInNotificationView.setOnSwitchCheckedChangeListener(onReminderIsShowInNotificationClick);
    titlePopBtn.setOnClickListener(onTitlePopClick);
    detailPopBtn.setOnClickListener(onDetailPopClick);
    mDailyPlanView.setOnLayoutClickListener(onDailyPlanSettingsClick);
    mDailyReviewView.setOnLayoutClickListener(onDailyReviewSettingsActivity);
    mRemindMeOnWeekendsView.setOnSwitchCheckedChangeListener(onRemindMeOnWeekendsChange);
  }

  private OnLayoutClickListener onReminderSettingsClick = new OnLayoutClickListener() {
    public void click(View v) {
      // The finish callback ignores its arguments and rereads the stored ringtone and vibrate
      // settings, so the row text comes from storage, not from the dialog's values.
      SetReminderRingtoneDialog dialog = new SetReminderRingtoneDialog();
      dialog.show(getFragmentManager(), "set reminder ringtone");
      dialog.setOnSetReminderRingtoneFinishListener(new SetReminderRingtoneDialog.OnSetReminderRingtoneFinishListener() {
        public void finish(boolean isVibrate, String title) {
          setReminderRingtoneViewContent();
        }
      });
    }
  };

  private OnLayoutClickListener onReminderSnoozeTimeClick = new OnLayoutClickListener() {
    public void click(View v) {
      // As with the ringtone dialog, the finished minutes are not used directly; the row is
      // redrawn from LocalSettings.getReminderSnoozeTime().
      SetReminderSnoozeTimeDialog dialog = new SetReminderSnoozeTimeDialog();
      dialog.show(getFragmentManager(), "set reminder snooze time");
      dialog.setOnSetReminderSnoozeTimeFinishListener(new SetReminderSnoozeTimeDialog.OnSetReminderSnoozeTimeFinishListener() {
        public void finish(int min) {
          setReminderSnoozeTimeViewContent();
        }
      });
    }
  };

  private LabelSwitchButton.OnSwitchCheckedChangeListener onReminderIsShowInNotificationClick = new LabelSwitchButton.OnSwitchCheckedChangeListener() {
    public void onChange(CompoundButton buttomView, boolean isChecked) {
      // Saves through PrefUtils, then sets the switch from LocalSettings, so the switch ends up
      // showing whatever the settings read back.
      PrefUtils.saveReminderIsShowInNotification(isChecked);
      setReminderIsShowInNotificationViewContent();
    }
  };

  private View.OnClickListener onTitlePopClick = new View.OnClickListener() {
    public void onClick(View v) {
      // The two popup buttons act like a radio pair that can also be cleared: tapping the selected
      // one stores null, tapping the other stores its style. Example: title selected, tap title,
      // null is stored and both end up deselected; then tap detail, "detail_pop" is stored and
      // only detail is selected.
      if (v.isSelected()) {
        PrefUtils.saveReminderPopupStyle(null);
      } else {
        PrefUtils.saveReminderPopupStyle("title_pop");
      }
      setReminderPopupStyleViewContent();
    }
  };

  private View.OnClickListener onDetailPopClick = new View.OnClickListener() {
    public void onClick(View v) {
      if (v.isSelected()) {
        PrefUtils.saveReminderPopupStyle(null);
      } else {
        PrefUtils.saveReminderPopupStyle("detail_pop");
      }
      setReminderPopupStyleViewContent();
    }
  };

  private OnLayoutClickListener onDailyPlanSettingsClick = new OnLayoutClickListener() {
    @Override
    public void click(View v) {
      // Daily plan and daily review settings are both gated the same way: non-pro users get the
      // pro-only dialog instead of the settings screen.
      if (UserUtils.isNotPro()) {
        AlertDialogUtils.showJustForProDialog(ReminderSettingsActivity.this);
      } else {
        Intent intent = new Intent(ReminderSettingsActivity.this, DailyPlanSettingsActivity.class);
        startActivity(intent);
      }
    }
  };

  private OnLayoutClickListener onDailyReviewSettingsActivity = new OnLayoutClickListener() {
    @Override
    public void click(View v) {
      if (UserUtils.isNotPro()) {
        AlertDialogUtils.showJustForProDialog(ReminderSettingsActivity.this);
      } else {
        Intent intent = new Intent(ReminderSettingsActivity.this, DailyReviewSettingsActivity.class);
        startActivity(intent);
      }
    }
  };

  private void setReminderRingtoneViewContent() {
    // With vibrate on, the row reads the vibrate label, then " + ", then the ringtone title; with
    // vibrate off, only the title.
    String vibrateText = LocalSettings.isVibrate() ? ViewUtils.getText(R.string.vibrate) + " + " : "";
    reminderRingtoneView.setText(vibrateText + RingtoneUtils.getSelectedRingtoneTitle(this));
  }

  private void setReminderSnoozeTimeViewContent() {
    int time = LocalSettings.getReminderSnoozeTime();
    reminderSnoozeTimeView.setText(ViewUtils.format(ViewUtils.getText(R.string.n_min_formatter), time));
  }

  private void setReminderIsShowInNotificationViewContent() {
    reminderIsShowInNotificationView.setChecked(LocalSettings.isReminderShowInNotification());
  }

  private void setReminderPopupStyleViewContent() {
    // Both buttons are cleared first, so a null or unrecognised stored style leaves neither
    // selected and at most one is ever selected.
    titlePopBtn.setSelected(false);
    detailPopBtn.setSelected(false);
    String popStyle = LocalSettings.getReminderPopupStyle();
    if ("title_pop".equals(popStyle)) {
      titlePopBtn.setSelected(true);

    } else if ("detail_pop".equals(popStyle)) {
      detailPopBtn.setSelected(true);
    }

  }

  /**
   * Set while the code itself resets the weekend switch, so the change callback that reset fires
   * returns at once instead of showing the pro dialog a second time.
   */
  private boolean isSystemChanged = false;

  private LabelSwitchButton.OnSwitchCheckedChangeListener onRemindMeOnWeekendsChange = new LabelSwitchButton.OnSwitchCheckedChangeListener() {
    @Override
    public void onChange(CompoundButton buttomView, boolean isChecked) {
      if (isSystemChanged) {
        return;
      }
      if (UserUtils.isNotPro()) {
        // For non-pro users the toggle is undone in a posted runnable, after the current callback
        // has returned, by reloading the stored value under the isSystemChanged guard; then the
        // pro-only dialog is shown.
        buttomView.post(new Runnable() {
          public void run() {
            // 重置Swith开关的变化时触发的回调方法
            isSystemChanged = true;
            setReminMeOnWeekends();
            AlertDialogUtils.showJustForProDialog(ReminderSettingsActivity.this);
            isSystemChanged = false;
          }
        });
      } else {
        // For pro users the flag is written to the shared user object, saved with a log entry, and
        // today's plan and review alarms are rescheduled so the change takes effect for today.
        User user = DoitApp.user();
        user.setPlanReviewRemindOnWeekends(isChecked);
        DoitApp.persist().userDao.updateAndSaveLog(DoitApp.user());
        // 更新今日计划和回顾闹钟
        BroadcastUtils.updateTodayDailyPlanAlarm(ReminderSettingsActivity.this);
        BroadcastUtils.updateTodayDailyReviewAlarm(ReminderSettingsActivity.this);
      }
    }
  };

  private void setReminMeOnWeekends() {
    User user = DoitApp.user();
    mRemindMeOnWeekendsView.setChecked(user.isPlanReviewRemindOnWeekends());
    // The switch is enabled only when the daily plan or the daily review reminder is on; when
    // disabled, it still shows the stored weekend flag.
    if (user.isRemindDailyPlan() || user.isRemindDailyReview()) {
      mRemindMeOnWeekendsView.setEnabled(true);
    } else {
      mRemindMeOnWeekendsView.setEnabled(false);
    }
  }
}
