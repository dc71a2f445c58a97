/*
 * Starts the daily review, first asking in the morning whether to review today or yesterday when
 * yesterday has no review. start either shows a DMessageDialog whose buttons pick the day or goes
 * straight to today. Both paths end in startDailyReview, which launches DailyReviewActivity with
 * the formatted date and then calls the finish listener.
 */
package im.doit.pro.ui.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import im.doit.pro.activity.DailyReviewActivity;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.v4.R;

import java.util.Calendar;

public class PlanDailyReview {

	private Activity mActivity;
	private OnFinishListener mFinishListener;
	
	public interface OnFinishListener {
		public void onFinish();
	}
	
	public void setOnFinishListener(OnFinishListener listener) {
		mFinishListener = listener;
	}
	
	public PlanDailyReview(Activity activity) {
		mActivity = activity;
	}
	
	public void start() {
		Calendar now = Calendar.getInstance();
		
		// AM covers hours 0 to 11, so the question never appears from noon on.
		if (now.get(Calendar.AM_PM) == Calendar.AM && DoitApp.persist().dailyReviewDao.isYesterdayNotReviewed()) {
			DMessageDialog dialog = DMessageDialog.newInstance(buildDialogArgs(now));
			initDialogListener(dialog);
			dialog.show(mActivity.getFragmentManager(), "dialog");
		} else {
			startTodayDailyReview();
		}
	}

	private Bundle buildDialogArgs(Calendar now) {
		Bundle args = new Bundle();
		args.putInt("dialog_title", R.string.review_today_yesterday_title);
		args.putString("dialog_message_str", formatBody(now));
		args.putInt("dialog_positive_button", R.string.date_today);
		args.putInt("dialog_negative_button", R.string.yesterday);
		return args;
	}

	private String formatBody(Calendar now) {
		return ViewUtils.format(ViewUtils.getText(R.string.review_today_yesterday_msg_body), formatDateForBody(now));
	}
	
	private String formatDateForBody(Calendar now) {
		String pattern;
		
		if (LocalSettings.isCn()) {
			// Chinese adds a period word by hour, e.g. hour 3 gives earlymorning, 6 morning, 10
			// forenoon; since start only shows the dialog before noon, one of them always applies.
			int AM_PM = now.get(Calendar.HOUR_OF_DAY);
			String AM_PM_desc = "";
			if (AM_PM < 5) {
				AM_PM_desc = ViewUtils.getText(R.string.earlymorning);
			} else if (AM_PM < 8) {
				AM_PM_desc = ViewUtils.getText(R.string.morning);
			} else if (AM_PM < 12) {
				AM_PM_desc = ViewUtils.getText(R.string.forenoon);
			} 
			
			pattern = "MM月dd日" + AM_PM_desc + "KK:mm";
		} else if (LocalSettings.isJa()) {
			// Japanese uses a fixed morning marker, which fits because the dialog only appears
			// before noon.
			pattern = "MM月dd日午前KK:mm";
		} else {
			pattern = "KK:mm a 'on' LLLL dd";
		}
		return DateUtils.format(now, pattern);
	}
	
	private void initDialogListener(DMessageDialog dialog) {
		dialog.setOnPositiveButtonClickListener(new DMessageDialog.OnButtonClickListener() {
			@Override
			public void onClick(View v) {
				startTodayDailyReview();
			}
		}).setOnNegativeButtonClickListener(new DMessageDialog.OnButtonClickListener() {
			@Override
			public void onClick(View v) {
				startYesterdayDailyReview();
			}
		});
	}
	
	private void startTodayDailyReview() {
		startDailyReview(Calendar.getInstance());
	}
	
	private void startYesterdayDailyReview() {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		startDailyReview(yesterday);
	}
	
	private void startDailyReview(Calendar day) {
		Intent intent = new Intent(mActivity, DailyReviewActivity.class);
		// The date travels as the string from DateUtils.formatRepeatNo under daily_review_date;
		// the finish listener runs right after the activity is launched.
		intent.putExtra("daily_review_date", DateUtils.formatRepeatNo(day));
		mActivity.startActivity(intent);
		
		if (mFinishListener != null) {
			mFinishListener.onFinish();
		}
	}
}
