/*
 * Lists the task attribute codes. getValue matches a code to a constant name exactly and
 * case-sensitively, and returns null for empty or unknown codes.
 */
package im.doit.pro.model.enums;

import im.doit.pro.utils.StringUtils;

public enum Attribute {
	
	inbox,
	
	next,
	
	plan,
	
	noplan,
	
	waiting;
	
	public static Attribute getValue(String code) {
		if(StringUtils.isEmpty(code))
			return null;
		for(Attribute item : values()) {
			if(code.equals(item.toString())) {
				return item;
			}
		}
		return null;
	}
	
	public static String toString(Attribute item) {
		if(item == null)
			return null;
		return item.toString();
	}
}
