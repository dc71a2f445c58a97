/*
 * Shows the shared dialog layout with the review message. Cancel closes it. OK runs a
 * PlanDailyReview in this activity and closes the dialog only when that review reports it has
 * finished.
 */
package im.doit.pro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import im.doit.pro.ui.component.PlanDailyReview;
import im.doit.pro.v4.R;

/**
 * Shown by the review alarm: asks to start the daily review now.
 */
public class StartDailyReviewDialog extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_daily_dialog);
        ((TextView) findViewById(R.id.message)).setText(R.string.alert_msg_time_for_today_reviewing);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the morning PlanDailyReview first asks whether to review yesterday.
                PlanDailyReview review = new PlanDailyReview(StartDailyReviewDialog.this);
                // The dialog stays open while the review runs; this listener closes it at the end.
                review.setOnFinishListener(new PlanDailyReview.OnFinishListener() {
                    @Override
                    public void onFinish() {
                        finish();
                    }
                });
                // The listener is set before start so that the finish event is not missed.
                review.start();
            }
        });
    }
}
