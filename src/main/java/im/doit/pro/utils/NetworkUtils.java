/*
 * Reports whether an active network exists and is available. A missing connectivity service or no
 * active network counts as not ready.
 */
package im.doit.pro.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import im.doit.pro.activity.DoitApp;

public class NetworkUtils {

	public static boolean isReady() {
		ConnectivityManager cm = (ConnectivityManager) DoitApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		if (cm.getActiveNetworkInfo() == null)
			return false;
		return cm.getActiveNetworkInfo().isAvailable();
	}

	public static boolean isNotReady() {
		return !isReady();
	}
}
