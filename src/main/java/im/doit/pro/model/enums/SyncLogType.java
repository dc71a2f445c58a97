package im.doit.pro.model.enums;

import im.doit.pro.utils.StringUtils;

/**
 * Lists the sync log kinds as upper-case codes. Conversion from a code matches the constant name
 * exactly, so empty, unknown or differently cased codes give null, and a null constant converts
 * back to a null string.
 */
public enum SyncLogType {
	SUCCESS,
	USER,
	BOX,
	TASK,
	PROJECT,
	CONTEXT,
	TAG,
	TASK_COMMENT,
	CONTACT,
	CONTACT_GROUP,
	SUB_TASK,
	NOTICE,
	DAILY_REVIEW,
	FILTER,
	GOAL,
	ACCOUNT,
	AVATAR,
	GUIDE_TIP,
	AUDIO,
	MIXED,
	GCAL_SYNC,
	PURCHASE;

	public static SyncLogType getValue(String code) {
		if(StringUtils.isEmpty(code))
			return null;
		for(SyncLogType item : values()) {
			if(code.equals(item.toString())) {
				return item;
			}
		}
		return null;
	}
	
	public static String toString(SyncLogType item) {
		if(item == null)
			return null;
		return item.toString();
	}
}
