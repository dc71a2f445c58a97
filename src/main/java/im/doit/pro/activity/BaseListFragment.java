package im.doit.pro.activity;

import im.doit.pro.activity.listview.group.DoitListViewGrouper;

/**
 * A grouped, selectable list in Home's content.
 */
public abstract class BaseListFragment extends BaseFragment {

    protected DoitListViewGrouper mBoxGrouper;

    /** Regroups the shown items after the box's group-by changed. */
    protected void groupBy() {
    }

    public abstract void finishActionMode();

    protected abstract void dismissDialog();
}
