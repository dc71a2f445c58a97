/*
 * Names the boxes, each with a fixed position from 1 to 20 in declaration order; the two static
 * helpers convert by constant name and give null for empty, unknown or null input.
 */
package im.doit.pro.model.enums;

import im.doit.pro.utils.StringUtils;

public enum BoxType {
	inbox(1),
	local_group_focus(2),
	doitnow(3),
	today(4),
	next(5),
	tomorrow(6),
	scheduled(7),
	someday(8),
	waiting(9),
	local_group_organize(10),
	projects(11),
	goals(12),
	contexts(13),
	filters(14),
	local_group_done(15),
	completed(16),
	trash(17),
	contacts(18),
	nocontext(19),
	noproject(20);

	/**
	 * getValue matches names only, so the code "5" yields null, not next.
	 */
	private final int pos;

	BoxType(int pos) {
		this.pos = pos;
	}

	public int getPos() {
		return pos;
	}

	public static BoxType getValue(String code) {
		if(StringUtils.isEmpty(code))
			return null;
		for(BoxType item : values()) {
			if(code.equals(item.toString())) {
				return item;
			}
		}
		return null;
	}
	
	public static String toString(BoxType item) {
		if(item == null)
			return null;
		return item.toString();
	}
}
