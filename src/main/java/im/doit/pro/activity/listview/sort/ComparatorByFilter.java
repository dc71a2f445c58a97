/*
 * Sorts by a field name given at construction (start_at, end_at or priority), with the updated
 * date as tie-break, in either direction. Any other field name sorts by updated alone.
 */
package im.doit.pro.activity.listview.sort;

import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.utils.SortUtils;

import java.util.Comparator;

public class ComparatorByFilter implements Comparator<BaseEntityWithPos> {
    private final String orderByField;
    private final boolean ascending;

    public ComparatorByFilter(String field, boolean ascending) {
        orderByField = field;
        this.ascending = ascending;
    }

    @Override
    public int compare(BaseEntityWithPos lhs, BaseEntityWithPos rhs) {
        // A null lhs always sorts first, even when rhs is also null.
        if (lhs == null) return -1;
        if (rhs == null) return 1;

        long sign = 0;
        if ("start_at".equals(orderByField)) {
            sign = SortUtils.compareDate(lhs.getBaseStartAt(), rhs.getBaseStartAt(), false);
        }
        else if ("end_at".equals(orderByField)) {
            sign = SortUtils.compareDate(lhs.getBaseEndAt(), rhs.getBaseEndAt(), false);
        }
        else if ("priority".equals(orderByField)) {
            sign = lhs.getBasePriority() - rhs.getBasePriority();
        }
        if (sign == 0) {
            sign = SortUtils.compareDate(lhs.getUpdated(), rhs.getUpdated(), false);
        }

        if (sign == 0) {
            return (int) sign;
        }

        // Descending order negates the whole result, tie-break included. Priority 3 against 1
        // gives 2, which is returned as -2, so the higher priority comes first.
        return ascending ? (int) sign : 0 - (int) sign;
    }
}
