/*
 * Logs under one fixed tag: debug messages only while ENABLE_LOG is true, errors always; a null
 * argument prints as "null".
 */
package im.doit.pro.utils;

import android.util.Log;

public class Logger{

	private final static String LOG_TAG = "DOITIM";
	private static boolean ENABLE_LOG = true;

	public static void d(Object obj){
		if(ENABLE_LOG){
			Log.d(LOG_TAG, obj+"");
		}
	}
	
	public static void e(Object obj){
		Log.e(LOG_TAG, obj+"");
	}
}
