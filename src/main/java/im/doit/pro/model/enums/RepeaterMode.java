/*
 * Lists the repeat periods; getValue returns the constant whose name equals the code exactly, or
 * null for an empty or unknown code.
 */
package im.doit.pro.model.enums;

import im.doit.pro.utils.StringUtils;

public enum RepeaterMode {
	daily,
	weekly,
	monthly,
	yearly;
	
	public static RepeaterMode getValue(String code) {
		if(StringUtils.isEmpty(code))
			return null;
		for(RepeaterMode item : values()) {
			if(code.equals(item.toString())) {
				return item;
			}
		}
		return null;
	}
	
	public static String toString(RepeaterMode item) {
		if(item == null)
			return null;
		return item.toString();
	}
}
