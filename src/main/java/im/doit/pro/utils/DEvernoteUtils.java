/*
 * Reads the Evernote session held by DoitApp to tell whether the user is logged in and which of
 * two fixed service hosts the session belongs to. It also turns Evernote errors into a dialog or
 * toast. The host checks and the username lookup each call isAuth first, so a missing client
 * counts as not logged in.
 */
package im.doit.pro.utils;

import android.app.Activity;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.transport.TTransportException;

import im.doit.pro.activity.DoitApp;

public class DEvernoteUtils {
	
	public static boolean isAuth(){
		return DoitApp.evernote() != null && DoitApp.evernote().isLoggedIn();
	}

	public static boolean isEvernoteAuth() {
		if (isAuth()) {
			String host = DoitApp.evernote().getAuthenticationResult()
					.getEvernoteHost();
			if (host != null && !host.startsWith("http")) {
				host = "https://" + host;
			}
			if ("https://www.evernote.com".equals(host)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isYinxiangAuth() {
		if (isAuth()) {
			String host = DoitApp.evernote().getAuthenticationResult()
					.getEvernoteHost();
			if (host != null && !host.startsWith("http")) {
				host = "https://" + host;
			}
			if ("https://app.yinxiang.com".equals(host)) {
				return true;
			}
		}
		return false;
	}

	public static String getEvernoteUsername(){
		if(isAuth()){
			if(DoitApp.user() == null){
				return null;
			}
			if(DoitApp.user().getEvernote() == null){
				return null;
			}
			return DoitApp.user().getEvernote().getUsername();
		}
		return null;
	}
	
	public static void showErrorMessage(Activity activity, Exception exception){
		showErrorMessage(activity, exception, -1);
	}
	
	public static void showErrorMessage(Activity activity, Exception exception, int resId) {
		// Only one level of cause is unwrapped. An auth error goes to the re-auth dialog, and a
		// timeout or unknown transport error goes to the network toast. Anything else shows resId
		// only when it is above zero, so the two-argument overload, which passes -1, shows nothing
		// in that case.
		Throwable cause = exception;
		if (exception == null) {
			return;
		} else {
			if (exception.getCause() != null) {
				cause = exception.getCause();
			}
		}
		if (cause instanceof EDAMUserException) {
			EDAMErrorCode errorCode = ((EDAMUserException) cause).getErrorCode();
			switch (errorCode) {
			case INVALID_AUTH:
			case AUTH_EXPIRED:
				AlertDialogUtils.showEvernoteReAuthDialog(activity);
				return;
			}
		}
		if (cause instanceof TTransportException) {
			int type = ((TTransportException) cause).getType();
			switch (type) {
			case TTransportException.UNKNOWN:
			case TTransportException.TIMED_OUT:
				ToastUtils.showNetworkNotReady();
				return;
			}
		}
		if (resId > 0) {
			ToastUtils.show(resId);
		}
	}
}
