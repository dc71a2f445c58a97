package im.doit.pro.ui.component.pullrefresh;

import android.app.Activity;
import android.content.Context;

/**
 * Generic Delegate which returns the correct {@link Context} to use for
 * inflating the Views.
 */
public interface EnvironmentDelegate {
 
	/**
	 * Called when the library needs a Context instance for inflating the Loading
	 * Layout Views.
	 * 
	 * @param activity
	 *            - Activity instance
	 * @return Context to use
	 */
	Context getContextForInflater(Activity activity);
}
