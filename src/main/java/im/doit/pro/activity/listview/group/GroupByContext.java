/*
 * Groups items by their task context, in the saved position order of the contexts. A "do it now"
 * group, built by inherited helpers, comes first. Items whose context is empty or is not among the
 * non-deleted contexts go to a trailing "none" group. The optional box chosen at construction
 * feeds both the do-it-now test and the choice of sort order inside each group.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.listview.sort.ComparatorByPos;
import im.doit.pro.activity.listview.sort.ComparatorByStartAt;
import im.doit.pro.activity.listview.sort.ComparatorContextByPos;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.TaskContext;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GroupByContext extends DBaseGrouper {

    /**
     * This may be null: it is passed to isShowDoitNow, and getComparator checks it for null before
     * use.
     */
    private Box mBox;

    public GroupByContext(Box box) {
        this.mBox = box;
    }

    @Override
    public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> listItems) {
        // Only non-deleted contexts are loaded. Their position order is copied into contextUuids
        // below and becomes the group order.
        ArrayList<TaskContext> contexts = DoitApp.persist().taskContextDao.findAllNotDeleted();
        Collections.sort(contexts, new ComparatorContextByPos());

        ArrayList<String> contextUuids = new ArrayList<String>();
        HashMap<String, String> contextNamesByUuids = new HashMap<String, String>();
        HashMap<String, ArrayList<BaseEntityWithPos>> contextItems = new HashMap<String, ArrayList<BaseEntityWithPos>>();

        for (TaskContext c : contexts) {
            contextUuids.add(c.getUuid());
            contextNamesByUuids.put(c.getUuid(), c.getName());
            // Every known context is pre-seeded with an empty list, so the routing loop can tell a
            // known context from an unknown one with containsKey.
            if (!contextItems.containsKey(c.getUuid())) {
                contextItems.put(c.getUuid(), new ArrayList<BaseEntityWithPos>());
            }
        }

        ArrayList<BaseEntityWithPos> doitnowList = new ArrayList<BaseEntityWithPos>();
        ArrayList<BaseEntityWithPos> noContext = new ArrayList<BaseEntityWithPos>();

        for (BaseEntityWithPos l : listItems) {
            // The do-it-now test runs before any context lookup, so an item it accepts never also
            // appears in a context group.
            if(isShowDoitNow(mBox, l)) {
                doitnowList.add(l);
            } else {
                String contextUuid = l.getBaseContext();
                // An empty context uuid, or a uuid not in the loaded set (for example, a deleted
                // context), sends the item to the "none" group.
                if(StringUtils.isNotEmpty(contextUuid) && contextItems.containsKey(contextUuid)) {
                    contextItems.get(contextUuid).add(l);
                } else {
                    noContext.add(l);
                }
            }

        }

        ListViewGroupersAndChildren ret = new ListViewGroupersAndChildren();
        // The do-it-now group is handed to the inherited helper before any context group, so it
        // comes first in the result.
        addDoitnowGrouper(doitnowList, ret);

       for (String uuid : contextUuids) {
            ArrayList<BaseEntityWithPos> tasksForContext = contextItems.get(uuid);
            // Contexts that received no items produce no group.
            if (CollectionUtils.isEmpty(tasksForContext)) {
                continue;
            }
            String contextName = contextNamesByUuids.get(uuid);
            // The group key here is the context uuid rather than its display name, whereas the
            // "none" group is keyed by its localized label.
            GrouperForListView grouperForTasks = buildGrouper(contextName, tasksForContext.size(), uuid, false);
            
            // The context groups and the "none" group share the same box-dependent comparator.
            Collections.sort(tasksForContext, getComparator());
            ret.addGrouper(grouperForTasks, tasksForContext);
       }

       if (CollectionUtils.isNotEmpty(noContext)) {
           String key = ViewUtils.getText(R.string.groupby_none);
           GrouperForListView g2 = buildGrouper(key, noContext.size(), key, false);
           Collections.sort(noContext, getComparator());
           ret.addGrouper(g2, noContext);
       }

       return ret;
    }

    /**
     * Uses position order when a box is set and it is the next box. Otherwise, including when the
     * box is null, it uses start-time order.
     */
    private Comparator<BaseEntityWithPos> getComparator() {
        if(mBox != null && mBox.isNext()) {
            return new ComparatorByPos();
        } else {
            return new ComparatorByStartAt();
        }
    }
}
