/*
 * Formats a task's fields into the strings, string ids, color ids and icon ids used by the task
 * list, detail and notice views. List methods wrap BaseUIHelper's date helpers. They first switch
 * off labels for items where isNotShowEndAt holds, and for repeating tasks they read the due date
 * from the repeater's ends-on date instead of the task's own. Detail methods turn tags, estimated
 * and spent minutes, the repeat rule and the start state into text, returning null where there is
 * nothing to show. The priority helpers map small integers to resources, and each has a fallback
 * branch for other values.
 */
package im.doit.pro.activity.utils;

import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.model.enums.RepeaterMode;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 任务相关界面逻辑处理函数集合
 */
public class TaskUIHelper extends BaseUIHelper {

    /**
     * Joins with " , " only between entries, so ["a", "b"] gives "a , b"; no tags, or an empty
     * list, give "".
     */
    public static String formatTagsForDetail(Task task) {
        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isNotEmpty(task.getTags())){
            ArrayList<String> tags = task.getTags();
            int size = tags.size();
            for (int i = 0; i < size; i++){
                sb.append(tags.get(i));
                if (i != size-1){
                    sb.append(" , ");
                }
            }
        }
        return sb.toString();
    }

    public static String formatEndAt(Task task) {
        return DateUtils.format(task.getEndAt(), task.isAllDay());
    }

    public static String formatEndAtForList(Task task){
        if (isNotShowEndAt(task)){
            return null;
        }
        // For a repeating task the due label comes from the repeater's ends-on date, not
        // getEndAt(); with no ends-on date the base helper returns null.
        if (task.isRepeat()){
            return endAtForListMessage(task.getRepeater().getEndsOn());
        }
        return endAtForListMessage(task.getEndAt());
    }

    public static int getEndAtColorForList(Task task) {
        if (isNotShowEndAt(task)){
            return ViewUtils.getColor(R.color.task_list_item_attribute_normal_color);
        }
        if (task.isRepeat()){
            // Uses the same date source as formatEndAtForList, so label and color agree; a null
            // date gives NO_COLOR.
            return getEndAtColorForList(task.getRepeater().getEndsOn());
        }
        return getEndAtColorForList(task.getEndAt());
    }

    public static String formatStartAtForList(Task task){
        Calendar ta = task.getStartAt();

        // plan date
        if (!task.isRepeat() && ta != null){
            return BaseUIHelper.formatStartAtForList(ta, task.isAllDay());
        }

        return null;
    }

    public static int getStartAtColorForList(Task task) {
        // Archived, completed and trashed tasks keep the normal color even when their start has
        // passed.
        if (task.isArchived() || task.isCompleted() || task.isTrashed()){
            return ViewUtils.getColor(R.color.task_list_item_attribute_normal_color);
        }
        return startAtColorForList(task.getStartAt(), task.isAllDay());
    }



    /**
     * Branches are tested in order, so a task matching several states gets the first label: inbox,
     * someday, waiting on myself, assignment, next, today, then plan.
     */
    public static String formatStartAt(Task task) {
        String text;
        if (task.isInbox()) {
            text = ViewUtils.getText(R.string.inbox);
        } else if (task.isSomeday()) {
            text = ViewUtils.getText(R.string.someday);
        } else if (task.isWaitingMyself()) {
            text = ViewUtils.getText(R.string.waiting);
        } else if (task.isAssignment()) {
            StringBuilder sb = new StringBuilder();
            sb.append(ViewUtils.getText(R.string.waiting));
            if (task.getStartAt() != null){
                sb.append(" ");
                sb.append(DateUtils.format(task.getStartAt(), task.isAllDay()));
            }

            text = sb.toString();
        } else if (task.isNext()) {
            text = ViewUtils.getText(R.string.next);
        } else if (task.isToday()) {
            StringBuilder dateText = new StringBuilder();
            Calendar time = task.getStartAt();
            // A today task whose start is before the start of today shows its own date instead of
            // the today label.
            if (DateUtils.before(time, DateUtils.startOfToday(), task.isAllDay())){
                dateText.append(DateUtils.format(time, task.isAllDay()));
            }else{
                dateText.append(ViewUtils.getText(R.string.today));
                // hide 00:00
                if (!task.isAllDay()) {
                    dateText.append(" ").append(DateUtils.formatDateHourMinute(time));
                }
            }

            text = dateText.toString();
        } else if (Attribute.plan.equals(task.getAttribute())) {
            StringBuilder sb = new StringBuilder();
            // Tomorrow is named only when the task starts tomorrow and BoxUtils.isTomorrowShow()
            // allows it; the start date is appended either way.
            if (task.isTomorrow() && BoxUtils.isTomorrowShow()){
                sb.append(ViewUtils.getText(R.string.tomorrow));
            }else{
                sb.append(ViewUtils.getText(R.string.scheduled));
            }

            sb.append(" ");
            sb.append(DateUtils.format(task.getStartAt(), task.isAllDay()));

            text = sb.toString();
        } else {
            text = "";
        }

        return text;
    }

    public static String formatEstimatedTimeForDetail(Task task) {
        // Zero minutes gives null; otherwise, for example, 90 becomes 1 hour and 30 minutes
        // through formatMinuteToHM. The spent-time method below works the same way.
        return task.getEstimatedTime() == 0 ? null : formatMinuteToHM(task.getEstimatedTime());
    }

    public static String formatSpentTimeForDetail(Task task) {
        return task.getSpentTime() == 0 ? null : formatMinuteToHM(task.getSpentTime());
    }

    public static String formatRepeat(Task task){
        if (!task.isRepeat()) {
            // not repeat
            return null;
        }

        // Only the four listed modes produce text; any other mode leaves repeatText null, and a
        // null or empty text makes the method return null.
        RepeaterMode mode = task.getRepeater().getMode();

        String repeatText = null;
        if (RepeaterMode.daily.equals(mode)) {
            repeatText = task.getRepeater().getDaily().formatRepeater();
        } else if (RepeaterMode.weekly.equals(mode)) {
            repeatText = task.getRepeater().getWeekly().formatRepeater();
        } else if (RepeaterMode.monthly.equals(mode)) {
            repeatText = task.getRepeater().getMonthly().formatRepeater();
        } else if (RepeaterMode.yearly.equals(mode)) {
            repeatText = task.getRepeater().getYearly().formatRepeater();
        }

        if (StringUtils.isNotEmpty(repeatText)) {
            // With no ends-on date the rule text is returned alone; otherwise the date is added
            // through until_formatter.
            if(task.getRepeater().getEndsOn() == null) {
                return repeatText;
            }
            String end_on = DateUtils.formatDate(task.getRepeater().getEndsOn());
            return ViewUtils.format(ViewUtils.getText(R.string.until_formatter), repeatText, end_on);
        }

        return null;
    }

    /**
     * Zero marks an unset timestamp: both zero returns null, and one unset side shows as "/", so
     * only a repeat time gives "/  - " followed by that time.
     */
    public static String formatReminderForNotice(long remindBeforeTimestamp, long repeatTimestamp, boolean isAllDay){
        if(remindBeforeTimestamp == 0 && repeatTimestamp == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        if (remindBeforeTimestamp == 0){
            sb.append("/ ");
        }else{
            sb.append(getTimeString(remindBeforeTimestamp, isAllDay));
        }
        if (repeatTimestamp == 0){
            sb.append(" - /");
        }else{
            sb.append(" - " + getTimeString(repeatTimestamp, isAllDay));
        }

        return sb.toString();
    }

    private static String getTimeString(long timestamp, boolean isAllDay) {
        return DateUtils.format(DateUtils.convertToDate(timestamp), isAllDay);
    }


    /**
     * 返回priority对应的字符串资源号
     */
    public static int formatPriority(int priority) {
        // Any value other than 1 to 3, including 0, maps to the none label; the select-dialog
        // variant below differs only in using the unset label.
        switch (priority){
            case 1 :
                return R.string.priority_low;
            case 2 :
                return R.string.priority_medium;
            case 3 :
                return R.string.priority_high;
            default:
                return R.string.none;
        }
    }

    public static int formatPriorityForSelectDialog(int priority) {
        switch (priority){
            case 1 :
                return R.string.priority_low;
            case 2 :
                return R.string.priority_medium;
            case 3 :
                return R.string.priority_high;
            default:
                return R.string.unset;
        }
    }

    /**
     * 返回优先级对应的颜色
     */
    public static int getPriorityColor(int level) {
        int resId;
        // Any level other than 0, 1 or 2, including negatives and values above 3, gets the high
        // color; the icon helper below uses the same mapping.
        if (level == 0) {
            resId = R.color.pri_n;
        } else if (level == 1) {
            resId = R.color.pri_l;
        } else if (level == 2) {
            resId = R.color.pri_m;
        } else {
            resId = R.color.pri_h;
        }
        return resId;
    }

    public static int getPriorityIconForSelectDialog(int level) {
        int resId;
        if (level == 0) {
            resId = R.drawable.icon_pop_priority_unset;
        } else if (level == 1) {
            resId = R.drawable.icon_pop_priority_low;
        } else if (level == 2) {
            resId = R.drawable.icon_pop_priority_medium;
        } else {
            resId = R.drawable.icon_pop_priority_high;
        }
        return resId;
    }

}
