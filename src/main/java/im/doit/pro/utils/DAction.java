/*
 * Holds the action strings for starting sync, its finish and error, calendar-sync finish, midnight
 * and background sync, and dismissing a dialog.
 */
package im.doit.pro.utils;

public class DAction {

	public static final String SYNC = "im.doit.pro.service.DoitSyncService.SYNC";

	/**
	 * Unlike the others, this one uses the activity prefix.
	 */
	public static final String DISMISS_DIALOG = "im.doit.pro.activity.DISMISS_DIALOG";

	public static final String SYNC_FINISH = "im.doit.pro.service.DoitSyncService.SYNC_FINISH";

	public static final String SYNC_ERROR = "im.doit.pro.service.DoitSyncService.SYNC_ERROR";

	public static final String SYNC_GCAL_FINISH = "im.doit.pro.service.DoitSyncService.SYNC_GCAL_FINISH";

	public static final String SYNC_MIDNIGHT = "im.doit.pro.service.DoitSyncService.SYNC_MIDNIGHT";

	public static final String SYNC_BACKGROUND = "im.doit.pro.service.DoitSyncService.SYNC_BACKGROUND";
}
