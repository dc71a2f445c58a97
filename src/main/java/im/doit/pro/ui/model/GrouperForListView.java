/*
 * Holds a group header row for a list view: a display name inherited from BaseEntityWithPos, a
 * total item count, a key, and whether the group is folded.
 */
package im.doit.pro.ui.model;

import im.doit.pro.model.BaseEntityWithPos;

public class GrouperForListView extends BaseEntityWithPos {

	private static final long serialVersionUID = -314470798062467521L;

	private int totalCount;

	private String key;

	private boolean fold;

	public GrouperForListView() {
		super();
	}

	/**
	 * The key can be set only here; there is no setter, and the no-arg constructor leaves it null.
	 */
	public GrouperForListView(String name, int totalCount, String key,
			boolean fold) {
		super();
		this.name = name;
		this.totalCount = totalCount;
		this.key = key;
		this.fold = fold;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public boolean isFold() {
		return fold;
	}

	public void setFold(boolean fold) {
		this.fold = fold;
	}

	public String getKey() {
		return key;
	}

}
