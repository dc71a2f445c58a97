/*
 * Lists the ways tasks can be grouped, each paired with an Android string resource id for its
 * label and a drawable id for its icon. Lookup by code matches the constant name exactly and
 * returns null for empty or unknown input.
 */
package im.doit.pro.model.enums;

import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

public enum GroupByType {
	context(R.string.context, R.drawable.icon_groupby_context),
	project(R.string.project, R.drawable.icon_groupby_project),
	priority(R.string.priority, R.drawable.icon_groupby_priority),
	start_at(R.string.start_time, R.drawable.icon_groupby_starttime),
	/**
	 * Shares its label and icon with start_at, so the two look the same wherever name and icon are
	 * shown.
	 */
	start_at_today(R.string.start_time, R.drawable.icon_groupby_starttime),
	end_at(R.string.deadline, R.drawable.icon_groupby_deadline),
	contacts(R.string.contacts, R.drawable.icon_groupby_contact),
	contact(R.string.contact, R.drawable.icon_groupby_contact),
	/**
	 * Entries built with -1, -1 carry no real resource ids for a label or an icon.
	 */
	created(-1, -1),
	completed_at(R.string.groupby_completed_at, R.drawable.icon_groupby_completedtime),
	status(-1, -1),
	box(-1, -1),
	box_in_goal(-1, -1),
	search(-1, -1),
	trash(-1, -1);

	private final int nameId;
	private final int iconId;

	GroupByType(int nameId, int iconId) {
		this.nameId = nameId;
		this.iconId = iconId;
	}

	public int getName() {
		return nameId;
	}

	public int getIcon() {
		return iconId;
	}

	public static GroupByType getValue(String code) {
		if(StringUtils.isEmpty(code))
			return null;
		for(GroupByType item : values()) {
			if(code.equals(item.toString())) {
				return item;
			}
		}
		return null;
	}
	
	public static String toString(GroupByType item) {
		if(item == null)
			return null;
		return item.toString();
	}
}
