/*
 * Prepares data and toolbar state for a box's task list screen. mergeListData flattens goals,
 * projects and tasks into one list, goals first. It leaves out children whose parent goal or
 * project is in the same input, so nested items are not listed twice at top level.
 * initBoxTaskListMenuBtns shows or hides each toolbar action from the box's kind, using BoxUtils
 * for the rules that depend on box settings. getTags collects the distinct tags of the task items
 * in a mixed list.
 */
package im.doit.pro.activity.utils;

import android.view.Menu;
import android.view.MenuItem;

import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class ListUIHelper {

    /**
     * Example: goal G, project P under G, project Q with no goal, task T under P and task U with
     * no parent give [G, Q, U]. Membership uses ArrayList.contains, so cost grows with the product
     * of the list sizes.
     */
    public static ArrayList<BaseEntityWithPos> mergeListData(ArrayList<Goal> goals, ArrayList<Project> projects, ArrayList<Task> tasks) {
        ArrayList<BaseEntityWithPos> itemList = new ArrayList<>();
        ArrayList<String> goalUUIds = new ArrayList<>();
        ArrayList<String> projectUUIds = new ArrayList<>();

        // add goal first
        if (CollectionUtils.isNotEmpty(goals)){
            itemList.addAll(goals);
            for (Goal goal : goals){
                goalUUIds.add(goal.getUuid());
            }
        }

        // add project, only show projects don't belong to goals
        if (CollectionUtils.isNotEmpty(projects)){
            for (Project project : projects){
                // Every project uuid is recorded, including projects skipped because their goal is
                // present, so tasks under those projects are still dropped below.
                projectUUIds.add(project.getUuid());
                if (StringUtils.isNotEmpty(project.getGoal()) && goalUUIds.contains(project.getGoal())){
                    continue;
                }
                itemList.add(project);
            }
        }

        // add task, only show tasks don't belong to goals or projects
        if (CollectionUtils.isNotEmpty(tasks)){
            for (Task task : tasks){
                // && binds tighter than ||: a task is dropped if its goal is among the input goals
                // or its base project is among the input projects. A parent uuid that is not in
                // the input keeps the task at top level.
                if (StringUtils.isNotEmpty(task.getGoal()) && goalUUIds.contains(task.getGoal()) ||
                        StringUtils.isNotEmpty(task.getBaseProject()) && projectUUIds.contains(task.getBaseProject())){
                    continue;
                }
                itemList.add(task);
            }
        }
        return itemList;
    }

    public static void initBoxTaskListMenuBtns(Menu menu, Box box) {
        // A null box leaves the menu unchanged; the helpers below also read box without their own
        // null checks. The menu must contain every action id they look up, because findItem
        // results are used directly.
        if (box == null){
            return;
        }

        setAddBtnVisible(menu, box);
        setDailyPlanBtnVisible(menu, box);
        setDailyReviewBtnVisible(menu, box);
        setTagFilterBtnVisible(menu, box);
        setGroupbyBtnVisible(menu, box);
        setNextBoxShowModeBtnVisible(menu, box);
        setEmptyBtnVisible(menu, box);
        setArchiveBtnVisible(menu, box);
    }

    /**
     * Keeps first-seen order across items and skips non-task entries; the duplicate check is a
     * linear scan per tag, and a null list throws at the loop.
     */
    public static ArrayList<String> getTags(ArrayList<BaseEntityWithPos> tasks){
        ArrayList<String> tagList = new ArrayList<>();
        for (BaseEntityWithPos task : tasks){
            if (task.isTask()){
                ArrayList<String> tags = ((Task)task).getTags();
                if (CollectionUtils.isEmpty(tags)){
                    continue;
                }

                for (String tag : tags){
                    if (tagList.contains(tag)){
                        continue;
                    }

                    tagList.add(tag);
                }
            }
        }

        return tagList;
    }

    private static void setAddBtnVisible(Menu menu, Box box) {
        MenuItem addBtn = menu.findItem(R.id.action_add);
        addBtn.setVisible(BoxUtils.canShowAddBtn(box));
    }

    private static void setDailyPlanBtnVisible(Menu menu, Box box) {
        MenuItem dailyPlanBtn = menu.findItem(R.id.action_daily_plan);

        if (box != null && box.isToday()){
            dailyPlanBtn.setVisible(true);
        }else{
            dailyPlanBtn.setVisible(false);
        }
    }

    private static void setDailyReviewBtnVisible(Menu menu, Box box) {
        MenuItem dailyReviewBtn = menu.findItem(R.id.action_daily_review);

        if (box != null && box.isToday()){
            dailyReviewBtn.setVisible(true);
        }else{
            dailyReviewBtn.setVisible(false);
        }
    }

    private static void setTagFilterBtnVisible(Menu menu, Box box) {
        MenuItem tagFilterBtn = menu.findItem(R.id.action_tag_filter);
        tagFilterBtn.setVisible(BoxUtils.canShowTagFitlerBtn(box));
    }

    private static void setGroupbyBtnVisible(Menu menu, Box box) {
        MenuItem groupbyBtn = menu.findItem(R.id.action_groupby);
        // The group-by action appears only when the box offers more than one grouping.
        groupbyBtn.setVisible(BoxUtils.getGroupBys(box).size() > 1);
    }

    private static void setNextBoxShowModeBtnVisible(Menu menu, Box box) {
        MenuItem showModeBtn = menu.findItem(R.id.action_nextbox_show_mode);

        // The title is the opposite of the current mode: show-all while the box shows one,
        // show-one otherwise.
        if (box.isNext()){
            showModeBtn.setVisible(true);
            if (box.isShowOne()){
                showModeBtn.setTitle(R.string.action_show_all);
            }else{
                showModeBtn.setTitle(R.string.action_show_one);
            }
        }else{
            showModeBtn.setVisible(false);
        }
    }

    private static void setEmptyBtnVisible(Menu menu, Box box) {
        MenuItem emptyBtn = menu.findItem(R.id.action_empty);
        // Empty appears only in the trash box, and archive only in the completed box.
        emptyBtn.setVisible(box.isTrash());
    }

    private static void setArchiveBtnVisible(Menu menu, Box box) {
        MenuItem archiveBtn = menu.findItem(R.id.action_archive);
        archiveBtn.setVisible(box.isCompleted());
    }
}
