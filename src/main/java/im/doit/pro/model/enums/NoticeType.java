/*
 * Lists the notice kinds as upper-case codes. getValue maps a string to the constant with exactly
 * that name and returns null for empty or unmatched codes, so the lower-case "forward" gives null.
 */
package im.doit.pro.model.enums;

import im.doit.pro.utils.StringUtils;

public enum NoticeType {
	FORWARD,
	RECEIVER_COMPLETED,
	ALL_RECEIVER_COMPLETED,
	SENDER_DELETED,    // 发送者删除任务
	REMINDER,
	INVITE,
	ACCEPT,    // 接受邀请
	REJECT,
	SYSTEM,
	AD,
	ACTIVATE_BY_TASK,
	SENDER_COMPLETED,
	NEW_COMMENT,
	AUTO_ACTIVATE_PROJECT;

	public static NoticeType getValue(String code) {
		if(StringUtils.isEmpty(code))
			return null;
		for(NoticeType item : values()) {
			if(code.equals(item.toString())) {
				return item;
			}
		}
		return null;
	}
	
	public static String toString(NoticeType item) {
		if(item == null)
			return null;
		return item.toString();
	}
}
