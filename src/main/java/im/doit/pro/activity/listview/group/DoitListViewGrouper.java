/*
 * Picks a grouping strategy, either from a box's group-by setting or from a given type, runs it on
 * a list and returns the groups with their children. The group methods set mBox, mGroupBy and
 * mList, and then groupList reads them. Fold states recorded through updateGroupFoldStatus stay in
 * one map across calls, and each new strategy receives that map, so regrouping keeps the user's
 * folds.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.listview.sort.ComparatorByCreatedDesc;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DoitListViewGrouper {

	private ArrayList<? extends BaseEntityWithPos> mList;
	
	private Box mBox;
	private GroupByType mGroupBy;

	public void setList(ArrayList<? extends BaseEntityWithPos> list) {
		this.mList = list;
	}

	private DBaseGrouper grouper;
	
	private HashMap<String, Boolean> grouperFoldStatus = new HashMap<String, Boolean>();

	public ListViewGroupersAndChildren group(Box box, 
			ArrayList<? extends BaseEntityWithPos> list) {
		mBox = box;
		// The box must be non-null. A start_at setting on a Today or Tomorrow box becomes
		// start_at_today, while other boxes keep start_at.
		mGroupBy = mBox.getGroupBy();
		if (GroupByType.start_at.equals(mGroupBy) && (mBox.isToday() || mBox.isTomorrow())) {
			mGroupBy = GroupByType.start_at_today;
		}
		this.mList = list;

		return groupList();
	}
	
	public ListViewGroupersAndChildren group(GroupByType groupByType, ArrayList<? extends BaseEntityWithPos> list) {
		// This overload leaves mBox unchanged, so a box from an earlier group(Box, …) call still
		// reaches the strategy constructors and the inbox check in groupList.
		this.mGroupBy = groupByType;
		this.mList = list;
		
		return groupList();
	}

	public void updateGroupFoldStatus(String title, boolean isFold) {
		// The key must match the id passed to buildGrouper. The box groups in GroupByBox use their
		// title as that id.
		grouperFoldStatus.put(title, isFold);
	}

	/******************************** Private methods *********************************/
	private ListViewGroupersAndChildren groupList() {
		// The field is reset on each call, so it only ever holds the strategy from the latest run.
		grouper = null;
		ListViewGroupersAndChildren listViewGroupersAndChildren = new ListViewGroupersAndChildren();
		
		// A null or empty list returns an empty result before the type is checked, so an unknown
		// type does not throw in this case.
		if (CollectionUtils.isEmpty(mList)) {
			return listViewGroupersAndChildren;
		} else {
			// With no group-by type, all items go into a single addGrouper call. For an inbox box
			// they are first sorted with ComparatorByCreatedDesc; otherwise they keep the caller's
			// order.
			if (mGroupBy == null) {
				if (mBox != null && mBox.isInbox()) {
					// This sorts the caller's list in place.
					Collections.sort(mList, new ComparatorByCreatedDesc());
				}
				listViewGroupersAndChildren.addGrouper(mList);
				return listViewGroupersAndChildren;
			}

			if (GroupByType.start_at_today.equals(mGroupBy)) {
				grouper = new GroupByStartAtInToday();
			} else if (GroupByType.start_at.equals(mGroupBy)) {
				grouper = new GroupByStartAtInScheduled();
			} else if (GroupByType.project.equals(mGroupBy)) {
				grouper = new GroupByProject(mBox);
			} else if (GroupByType.context.equals(mGroupBy)) {
				grouper = new GroupByContext(mBox);
			} else if (GroupByType.priority.equals(mGroupBy)) {
				grouper = new GroupByPriority(mBox);
			} else if (GroupByType.end_at.equals(mGroupBy)) {
				grouper = new GroupByDeadline(mBox);
			} else if (GroupByType.contacts.equals(mGroupBy)) {
				grouper = new GroupByContacts();
			} else if (GroupByType.completed_at.equals(mGroupBy)) {
				grouper = new GroupByCompleted();
			} else if (GroupByType.status.equals(mGroupBy)) {
				grouper = new GroupByStatus();						
			} else if (GroupByType.box.equals(mGroupBy)) {
				grouper = new GroupByBox();				
			} else if (GroupByType.box_in_goal.equals(mGroupBy)) {
				grouper = new GroupByBoxInGoal();
			} else if (GroupByType.trash.equals(mGroupBy)) {
				grouper = new GroupByTrash();
			} else if (GroupByType.contact.equals(mGroupBy)) {
				grouper = new GroupByContact();						
			} else {			
				// Any type without a branch above throws, so each new GroupByType value needs its
				// own branch here.
				throw new RuntimeException(mGroupBy + " not defined");
			}
			
			if (grouper != null) {
				// The map is passed by reference, so folds recorded after this call are seen by
				// this strategy too.
				grouper.setGrouperFoldStatus(grouperFoldStatus);
				listViewGroupersAndChildren = grouper.group(mList);
			}	
		}

		return listViewGroupersAndChildren;
	}
}
