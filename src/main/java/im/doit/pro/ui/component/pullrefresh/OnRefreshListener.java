package im.doit.pro.ui.component.pullrefresh;

import android.view.View;

/**
 * Simple Listener to listen for any callbacks to Refresh.
 * 
 */
public interface OnRefreshListener {
 
	/**
	 * Called when a refresh is started.
	 * 
	 * @param refreshView
	 *            - View which called this method.
	 */
	void onRefreshStarted(View refreshView);
 
}
