package im.doit.pro.activity.listview.sort;

import im.doit.pro.model.BaseEntity;
import im.doit.pro.utils.SortUtils;

import java.util.Comparator;

/**
 * Orders by creation, newest first; equal dates compare as 0.
 */
public class ComparatorByCreatedDesc implements Comparator<BaseEntity> {
    @Override
    public int compare(BaseEntity lhs, BaseEntity rhs) {
        long sign = SortUtils.compareDate(lhs.getCreated(), rhs.getCreated(), true);
        return Long.signum(sign);
    }
}
