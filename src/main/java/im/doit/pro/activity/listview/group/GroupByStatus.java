/*
 * Splits projects into an active section and a section for every other status, each sorted by pos
 * and then by creation date. Active projects come first. Empty sections are left out, so the
 * result may hold zero, one or two groupers.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.listview.sort.ComparatorByPos;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Project;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Collections;

public class GroupByStatus extends DBaseGrouper {
    @Override
    public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> entities) {
        ArrayList<BaseEntityWithPos> activeList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> otherList = new ArrayList<>();

        for (BaseEntityWithPos e : entities) {
            // Every entity must be a Project, or this cast throws ClassCastException. Calling
            // equals on the literal means a null status goes to the other list instead of failing.
            Project p = (Project) e;
            if ("active".equals(p.getStatus())) {
                activeList.add(e);
            }
            else {
                otherList.add(e);
            }
        }
        
        ListViewGroupersAndChildren grouperAndChildren = new ListViewGroupersAndChildren();

        // Adding the active section before the other one fixes their order in the returned
        // structure.
        if (CollectionUtils.isNotEmpty(activeList)) {
            String title = ViewUtils.getText(R.string.groupby_active_projects);
            GrouperForListView activeGrouper = buildGrouper(title, activeList.size(), title, false);
            Collections.sort(activeList, new ComparatorByPos());
            grouperAndChildren.addGrouper(activeGrouper, activeList);
        }

        if (CollectionUtils.isNotEmpty(otherList)) {
            String title = ViewUtils.getText(R.string.groupby_inactive_projects);
            GrouperForListView otherGrouper = buildGrouper(title, otherList.size(), title, false);
            Collections.sort(otherList, new ComparatorByPos());
            grouperAndChildren.addGrouper(otherGrouper, otherList);
        }

        return grouperAndChildren;
    }
}
