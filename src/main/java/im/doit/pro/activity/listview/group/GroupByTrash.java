/*
 * Groups trashed entities by the calendar day of their trash time, with the newest day first.
 * Within each day, entities are sorted by trash time, newest first. Day strings serve as map keys;
 * they are then sorted and parsed back into calendars to build the section titles.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.listview.sort.ComparatorByTrash;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GroupByTrash extends DBaseGrouper {
    @Override
    public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> entities) {
        HashMap<String, ArrayList<BaseEntityWithPos>> trashedMap = new HashMap<>();
        for (BaseEntityWithPos e : entities) {
            // The year/month/day pattern is fixed-width and zero-padded, so comparing these
            // strings as text gives the same order as comparing the days.
            String key = DateUtils.format(e.getTrashed(), "yyyy/MM/dd");

            if (!trashedMap.keySet().contains(key)) {
                trashedMap.put(key, new ArrayList<BaseEntityWithPos>());
            }

            trashedMap.get(key).add(e);
        }

        ArrayList<String> keyList = new ArrayList<>(trashedMap.keySet());
        Collections.sort(keyList, new Comparator<String>() {
            @Override
            public int compare(String left, String right) {
                // Swapping the arguments gives a descending order, so the most recent day becomes
                // the first section.
                return right.compareTo(left);
            }
        });

        ListViewGroupersAndChildren grouperAndChildren = new ListViewGroupersAndChildren();
        for (String t : keyList) {
            ArrayList<BaseEntityWithPos> children = trashedMap.get(t);
            if (CollectionUtils.isEmpty(children)) {
                continue;
            }

            // The calendar is parsed back from the key, so the title shows the day rather than the
            // exact trash time. Today's section is relabelled with the today text instead of a
            // weekday date.
            Calendar c = DateUtils.parse(t, "yyyy/MM/dd");
            String title = DateUtils.formatWeekdayDate(c);
            if (DateUtils.isToday(c)) {
                title = ViewUtils.getText(R.string.groupby_time_today);
            }
            GrouperForListView grouper = buildGrouper(title, children.size(), title, false);
            Collections.sort(children, new ComparatorByTrash());
            grouperAndChildren.addGrouper(grouper, children);
        }

        return grouperAndChildren;
    }
}
