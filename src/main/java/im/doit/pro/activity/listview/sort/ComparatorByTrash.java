/*
 * Orders by trash time, newest first, then by creation, oldest first. The trash grouping uses it
 * to sort the entities inside each day section.
 */
package im.doit.pro.activity.listview.sort;

import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.utils.SortUtils;

import java.util.Comparator;

public class ComparatorByTrash implements Comparator<BaseEntityWithPos> {
    @Override
    public int compare(BaseEntityWithPos lhs, BaseEntityWithPos rhs) {
        long sign = SortUtils.compareDate(lhs.getTrashed(), rhs.getTrashed(), true);
        if (sign == 0) {
            sign = SortUtils.compareDate(lhs.getCreated(), rhs.getCreated(), false);
        }
        return Long.signum(sign);
    }
}
