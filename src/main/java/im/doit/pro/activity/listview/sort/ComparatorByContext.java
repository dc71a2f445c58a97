/*
 * Orders entities by task context. Entities whose context resolves come first, sorted by context
 * pos; tasks are then sorted by priority, highest first; anything still tied is sorted by
 * creation, oldest first. Each comparison looks up both contexts by UUID through the persistence
 * layer, so a sort makes up to two lookups per comparison.
 */
package im.doit.pro.activity.listview.sort;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.TaskContext;
import im.doit.pro.utils.SortUtils;
import im.doit.pro.utils.StringUtils;

import java.util.Comparator;

public class ComparatorByContext implements Comparator<BaseEntityWithPos> {
    @Override
    public int compare(BaseEntityWithPos lhs, BaseEntityWithPos rhs) {
        String lhsUUID = lhs.getBaseContext();
        String rhsUUID = rhs.getBaseContext();
        TaskContext lhsTC = null;
        TaskContext rhsTC = null;
        if (StringUtils.isNotEmpty(lhsUUID)) {
            lhsTC = DoitApp.persist().taskContextDao.findByUUID(lhsUUID);
        }
        if (StringUtils.isNotEmpty(rhsUUID)) {
            rhsTC = DoitApp.persist().taskContextDao.findByUUID(rhsUUID);
        }

        // A UUID that finds no context counts the same as no context. Such entities sort after
        // those that have one.
        if (lhsTC == null && rhsTC != null) {
            return 1;
        }
        else if (lhsTC != null && rhsTC == null) {
            return -1;
        }

        long sign = 0;
        if (lhsTC != null && rhsTC != null) {
            sign = lhsTC.getPos() - rhsTC.getPos();
        }

        if (sign == 0 && lhs.isTask() && rhs.isTask()) {
            // Reversed subtraction puts higher priority first. Priorities 2 and 1 give 1 - 2 = -1,
            // so the priority 2 task sorts first.
            sign = rhs.getBasePriority() - lhs.getBasePriority();
        }
        if (sign == 0) {
            sign = SortUtils.compareDate(lhs.getCreated(), rhs.getCreated(), false);
        }

        // Equal items return 0; the sort is stable, so they keep their order.
        return Long.signum(sign);
    }
}
