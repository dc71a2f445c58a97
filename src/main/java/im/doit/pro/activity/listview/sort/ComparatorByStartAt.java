package im.doit.pro.activity.listview.sort;

import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.utils.SortUtils;

import java.util.Comparator;

/**
 * Tie-break chain: start, priority high first, end, then updated. Equal items compare as 0.
 */
public class ComparatorByStartAt implements Comparator<BaseEntityWithPos> {
    @Override
    public int compare(BaseEntityWithPos lhs, BaseEntityWithPos rhs) {
        long sign = SortUtils.compareDate(lhs.getBaseStartAt(), rhs.getBaseStartAt(), false);
        // Even 2 entities have same start_at, need to check priority too
        if (sign == 0) {
            // Reversed operands so higher priority sorts first.
            sign = rhs.getBasePriority() - lhs.getBasePriority();
        }
        // No priority also not diff, need to check end_at
        if (sign == 0) {
            sign = SortUtils.compareDate(lhs.getBaseEndAt(), rhs.getBaseEndAt(), false);
        }
        // All above not diff, need to check updated
        if (sign == 0) {
            sign = SortUtils.compareDate(lhs.getUpdated(), rhs.getUpdated(), false);
        }
        return Long.signum(sign);
    }
}
