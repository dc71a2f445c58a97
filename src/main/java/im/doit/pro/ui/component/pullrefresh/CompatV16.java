/*
 * Runs a Runnable on the view's next animation frame via View.postOnAnimation, an API added in
 * Jelly Bean.
 */
package im.doit.pro.ui.component.pullrefresh;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class CompatV16 {
 
	static void postOnAnimation(View view, Runnable runnable) {
		view.postOnAnimation(runnable);
	}
 
}
