package im.doit.pro.ui.component.pullrefresh;

import android.view.View;

/**
 * Generic Delegate interface for extending Views.
 */
public interface ViewDelegate {
 
	/**
	 * Checks whether the view can be pulled at the given touch position.
	 * 
	 * @param ptrRefreshView
	 *            - View being pulled
	 * @param x
	 *            - Touch X
	 * @param y
	 *            - Touch Y
	 * @return true if the view is in a state where it can be pulled.
	 */
	boolean isReadyForPull(View ptrRefreshView, float x, float y);
 
}
