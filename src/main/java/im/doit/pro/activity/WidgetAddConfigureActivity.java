/*
 * Closes immediately when isWidgetEnabled() returns true, and otherwise leaves the screen open.
 */
package im.doit.pro.activity;

import android.os.Bundle;

public class WidgetAddConfigureActivity extends WidgetBaseConfigureActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		if (!isWidgetEnabled()) {
			return;
		}

		this.finish();
	}

}
