/*
 * Shows the shared dialog layout with the planning message. Cancel just closes it. OK opens
 * DailyPlanActivity and then closes this dialog, so going back from the plan does not return here.
 */
package im.doit.pro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import im.doit.pro.v4.R;

/**
 * Shown by the plan alarm: asks to start today's plan now.
 */
public class StartDailyPlanDialog extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_daily_dialog);
        ((TextView) findViewById(R.id.message)).setText(R.string.alert_msg_time_for_today_planning);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartDailyPlanDialog.this, DailyPlanActivity.class));
                // Finishing after the start leaves only the plan screen open.
                finish();
            }
        });
    }
}
