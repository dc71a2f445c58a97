/*
 * Splits entities into list-view sections by their base priority and returns them as a
 * ListViewGroupersAndChildren. group makes one pass: entities for which isShowDoitNow holds go to
 * the do-it-now section, and the rest go to high, medium, low or none buckets. Non-empty buckets
 * are sorted with getComparator, which depends on the box given to the constructor, and appended
 * in that order.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.listview.sort.ComparatorByPos;
import im.doit.pro.activity.listview.sort.ComparatorByStartAt;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupByPriority extends DBaseGrouper {

    /**
     * Box for this grouper, possibly null. It is used by isShowDoitNow and by getComparator.
     */
    private Box mBox;

    public GroupByPriority(Box box) {
        mBox = box;
    }

    /**
     * Sections come out as do-it-now, high, medium, low, none. A priority section is omitted when
     * its bucket is empty.
     */
    @Override
    public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> entities) {
        ArrayList<BaseEntityWithPos> doitNowList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> highList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> mediumList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> lowList = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> noneList = new ArrayList<BaseEntityWithPos>();
        for (BaseEntityWithPos entity : entities) {
            if (isShowDoitNow(mBox, entity)) {
                doitNowList.add(entity);
            } else {
                // priority: 3 high, 2 medium, 1 low
                int priority = entity.getBasePriority();
                // Any value other than 3, 2 or 1, such as 0, 5 or a negative number, falls to the
                // none bucket.
                if (3 == priority) {
                    highList.add(entity);
                } else if (2 == priority) {
                    mediumList.add(entity);
                } else if (1 == priority) {
                    lowList.add(entity);
                } else {
                    noneList.add(entity);
                }
            }
        }

        ListViewGroupersAndChildren groupersAndChildren = new ListViewGroupersAndChildren();
        // This is called before any priority section is added, so a do-it-now section, if one is
        // created, comes first.
        addDoitnowGrouper(doitNowList, groupersAndChildren);
        if (CollectionUtils.isNotEmpty(highList)) {
            String name = ViewUtils.getText(R.string.priority_high);
            GrouperForListView grouper = buildGrouper(name, highList.size(), name, false);
            Collections.sort(highList, getComparator());
            groupersAndChildren.addGrouper(grouper, highList);
        }

        if (CollectionUtils.isNotEmpty(mediumList)) {
            String name = ViewUtils.getText(R.string.priority_medium);
            GrouperForListView grouper = buildGrouper(name, mediumList.size(), name, false);
            Collections.sort(mediumList, getComparator());
            groupersAndChildren.addGrouper(grouper, mediumList);
        }

        if (CollectionUtils.isNotEmpty(lowList)) {
            String name = ViewUtils.getText(R.string.priority_low);
            GrouperForListView grouper = buildGrouper(name, lowList.size(), name, false);
            Collections.sort(lowList, getComparator());
            groupersAndChildren.addGrouper(grouper, lowList);
        }

        if (CollectionUtils.isNotEmpty(noneList)) {
            // The none section uses the shared groupby_none label, the same one GroupByProject
            // uses for entities without a project.
            String name = ViewUtils.getText(R.string.groupby_none);
            GrouperForListView grouper = buildGrouper(name, noneList.size(), name, false);
            Collections.sort(noneList, getComparator());
            groupersAndChildren.addGrouper(grouper, noneList);
        }
        return groupersAndChildren;
    }

    /**
     * Position order when the box is non-null and isNext holds; start-time order otherwise,
     * including for a null box.
     */
    private Comparator<BaseEntityWithPos> getComparator() {
        if (mBox != null && mBox.isNext()) {
            return new ComparatorByPos();
        } else {
            return new ComparatorByStartAt();
        }
    }
}
