/*
 * Builds the date labels and colors shown for projects, reusing BaseUIHelper's list formatting
 * after project-specific checks. The due-label list methods return null or the normal color when
 * isNotShowEndAt holds, and the start color is normal for archived, completed or trashed projects,
 * so finished projects are not colored overdue. Other methods produce the longer text for the
 * project view and edit screens, worded by the project's box state.
 */
package im.doit.pro.activity.utils;

import im.doit.pro.model.Project;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;

public class ProjectUIHelper extends BaseUIHelper {

    public static String formatEndAtForList(Project project){
        if (isNotShowEndAt(project)){
            return null;
        }
        return endAtForListMessage(project.getEndAt());
    }

    public static int getEndAtColorForList(Project project) {
        if (isNotShowEndAt(project)){
            return ViewUtils.getColor(R.color.task_list_item_attribute_normal_color);
        }
        // Resolves to the inherited Calendar overload, which gives NO_COLOR when the project has
        // no end date.
        return getEndAtColorForList(project.getEndAt());
    }

    public static int getStartAtColorForList(Project project) {
        if (project.isArchived() || project.isCompleted() || project.isTrashed()){
            return ViewUtils.getColor(R.color.task_list_item_attribute_normal_color);
        }
        // Project starts are always compared as all-day, whatever their time part.
        return startAtColorForList(project.getStartAt(), true);
    }

    /**
     * With a start date the text is the start, optionally followed by " - " and the end, wrapped
     * through waiting_format when the project is trashed or completed. Without a start date, a
     * state label is used, and an end date is added through box_due_on_end. Dates use the user's
     * date format.
     */
    public static String formatTimeForViewPage(Project project) {
        StringBuilder dateText = new StringBuilder();
        String dateFormat = UserUtils.getDateFormat();
        if (project.getStartAt() != null){
            Calendar startDate = DateUtils.copyDate(project.getStartAt());
            dateText.append(DateUtils.format(startDate, dateFormat));

            if (project.getEndAt() != null){
                Calendar endDate = DateUtils.copyDate(project.getEndAt());
                dateText.append(" - ");
                dateText.append(DateUtils.format(endDate, dateFormat));
            }

            // A started project that is neither trashed nor completed skips both branches and
            // returns the plain date range.
            if (project.isTrashed()){
                return ViewUtils.format(ViewUtils.getText(R.string.waiting_format), ViewUtils.getText(R.string.trash), dateText.toString());
            }else if (project.isCompleted()){
                return ViewUtils.format(ViewUtils.getText(R.string.waiting_format), ViewUtils.getText(R.string.completed), dateText.toString());
            }
        }else{
            // If no state matches, dateText stays empty, so an end date alone gives box_due_on_end
            // with an empty first argument, and no end date returns "".
            if (project.isTrashed()) {
                dateText.append(ViewUtils.getText(R.string.trash));
            } else if (project.isCompleted()) {
                dateText.append(ViewUtils.getText(R.string.completed));
            } else if (project.isNext()) {
                dateText.append(ViewUtils.getText(R.string.next));
            } else if (project.isSomeday()) {
                dateText.append(ViewUtils.getText(R.string.someday));
            }

            if (project.getEndAt() != null){
                Calendar end = DateUtils.copyDate(project.getEndAt());
                return ViewUtils.format(ViewUtils.getText(R.string.box_due_on_end), dateText.toString(), DateUtils.format(end, dateFormat));
            }
        }

        return dateText.toString();
    }

    /**
     * States are checked in the order today, next, someday, scheduled; any other state gives an
     * empty string.
     */
    public static String formatStartAtForEditView(Project project) {
        if (project.isToday()){
            StringBuilder dateText = new StringBuilder();
            dateText.append(ViewUtils.getText(R.string.today));
            Calendar time = project.getStartAt();
            // show the date if it started before today
            if (DateUtils.before(time, DateUtils.startOfToday(), true)){
                dateText.append(" ").append(DateUtils.format(time, true));
            }

            return dateText.toString();
        }else if (project.isNext()){
            return ViewUtils.getText(R.string.next);
        }else if (project.isSomeday()){
            return ViewUtils.getText(R.string.someday);
        }else if (project.isSchedule()){
            StringBuilder sb = new StringBuilder();

            // Tomorrow is named only when the project starts tomorrow and
            // BoxUtils.isTomorrowShow() allows it; the start date follows either label.
            if (project.isTomorrow() && BoxUtils.isTomorrowShow()){
                sb.append(ViewUtils.getText(R.string.tomorrow));
            }else{
                sb.append(ViewUtils.getText(R.string.scheduled));
            }

            sb.append(" ");
            sb.append(DateUtils.format(project.getStartAt(), true));

            return sb.toString();
        }
        return "";
    }

    public static String formatEndAt(Project project) {
        return DateUtils.format(project.getEndAt(), true);
    }

}
