/*
 * Base for strategies that split a list of entities into titled, counted groups. It holds a map of
 * fold states keyed by group id, and buildGrouper applies it so that a stored state overrides the
 * default a subclass passes in. It also helps subclasses build a do-it-now group for the Today
 * box.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.listview.sort.ComparatorByPos;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.Task;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public abstract class DBaseGrouper {
	
	/**
	 * setGrouperFoldStatus replaces this whole map. DoitListViewGrouper passes its own map, so
	 * both share one object rather than holding copies.
	 */
	protected HashMap<String, Boolean> grouperFoldStatus = new HashMap<String, Boolean>();
	
	abstract public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> tasks);

	public void setGrouperFoldStatus(HashMap<String, Boolean> grouperFoldStatus) {
		this.grouperFoldStatus = grouperFoldStatus;
	}
	
	protected GrouperForListView buildGrouper(String title, int count, String id, boolean isFold) {
		return new GrouperForListView(title, count, id, mergeFold(id, isFold));
	}
	
	protected boolean isShowDoitNow(Box box, BaseEntityWithPos entity) {
		// Returns true only for a task whose isNow is set while the box is Today. It returns false
		// for a null box, for other boxes and for entities that are not tasks.
		if (entity.isTask() && box != null && box.isToday()) {
			return ((Task) entity).isNow();
		}
		return false;
	}
	
	protected void addDoitnowGrouper(ArrayList<BaseEntityWithPos> doitNowList, ListViewGroupersAndChildren groupers) {
		// An empty or null list adds no group. Otherwise the list is sorted by position in place,
		// and the group uses its title as its id with a default of unfolded.
		if (CollectionUtils.isNotEmpty(doitNowList)) {
			String title = ViewUtils.getText(R.string.groupby_doit_now);
			GrouperForListView grouper = buildGrouper(title, doitNowList.size(), title, false);
			Collections.sort(doitNowList, new ComparatorByPos());
			groupers.addGrouper(grouper, doitNowList);
		}
	}
	
	private boolean mergeFold(String id, boolean isFold) {
		// A stored entry wins over the default. For example, with isFold false and the map holding
		// id → true, the result is true. An id mapped to null would throw NullPointerException
		// when it is unboxed.
		if (hasChanged(id)) {				
			return grouperFoldStatus.get(id);
		}
		return isFold;
	}

	private boolean hasChanged(String id) {
		return grouperFoldStatus.keySet().contains(id);
	}
}
