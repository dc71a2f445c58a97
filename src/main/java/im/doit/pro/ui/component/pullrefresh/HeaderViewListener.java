package im.doit.pro.ui.component.pullrefresh;

import android.view.View;

/**
 * Receives header visibility changes, where state is one of the STATE_* codes declared here.
 */
public interface HeaderViewListener {
 
	/**
	 * This is the default state. The header is fully visible.
	 */
	static int STATE_VISIBLE = 0;
 
	/**
	 * The header is minimized.
	 */
	static int STATE_MINIMIZED = 1;
 
	/**
	 * The header is hidden.
	 */
	static int STATE_HIDDEN = 2;
 
	/**
	 * THe state of the header view.
	 * 
	 * @param view
	 *            - View which represents the Header View.
	 * @param state
	 *            - the state code. See <code>STATE_*</code> values.
	 */
	void onStateChanged(View view, int state);
 
}
