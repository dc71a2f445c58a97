package im.doit.pro.activity.listview.sort;

import im.doit.pro.model.Contact;
import im.doit.pro.utils.SortUtils;

import java.util.Comparator;

/**
 * Orders contacts by pos ascending, then by creation, oldest first; equal items compare as 0.
 */
public class ComparatorContactByPos implements Comparator<Contact> {
    @Override
    public int compare(Contact lhs, Contact rhs) {
        long sign = lhs.getPos() - rhs.getPos();
        if (sign == 0) {
            sign = SortUtils.compareDate(lhs.getCreated(), rhs.getCreated(), false);
        }
        return Long.signum(sign);
    }
}
