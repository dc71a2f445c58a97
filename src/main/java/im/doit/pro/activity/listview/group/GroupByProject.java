/*
 * Groups entities into one list-view section per project, plus do-it-now and no-project sections.
 * group first loads every not-deleted project, sorts them by position, and prepares a uuid list
 * that fixes order, a uuid-to-name map and a uuid-to-bucket map. It then files each entity into
 * its project's bucket and emits the non-empty buckets in project position order, each sorted by
 * getComparator. The box given to the constructor controls both the do-it-now test and the sort
 * order.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.listview.sort.ComparatorByPos;
import im.doit.pro.activity.listview.sort.ComparatorByStartAt;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Box;
import im.doit.pro.model.Project;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GroupByProject extends DBaseGrouper {
    private Box mBox;

    public GroupByProject(Box box) {
        mBox = box;
    }

    @Override
    public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> entities) {
        // Projects are sorted by position, so projectUuids, built from them, fixes the order in
        // which project sections appear.
        ArrayList<Project> projects = DoitApp.persist().projectDao.findAllNotDeleted();
        Collections.sort(projects, new ComparatorByPos());
        ArrayList<String> projectUuids = new ArrayList<>();
        HashMap<String, String> projectNameMap = new HashMap<>();
        // Every loaded project gets an empty bucket up front, so a containsKey test in the entity
        // loop tells whether an entity's project is among the loaded ones.
        HashMap<String, ArrayList<BaseEntityWithPos>> projectTaskMap = new HashMap<>();

        for (Project project : projects) {
            projectUuids.add(project.getUuid());
            projectNameMap.put(project.getUuid(), project.getName());
            if (!projectTaskMap.containsKey(project.getUuid())) {
                projectTaskMap.put(project.getUuid(), new ArrayList<BaseEntityWithPos>());
            }
        }
        ArrayList<BaseEntityWithPos> doitNowList = new ArrayList<>();
        ArrayList<BaseEntityWithPos> noProjectList = new ArrayList<>();
        for (BaseEntityWithPos entity : entities) {
            if (isShowDoitNow(mBox, entity)) {
                doitNowList.add(entity);
            } else {
                String projectUuid = entity.getBaseProject();
                // An entity with a null or empty project uuid, or with a uuid matching no loaded
                // project, goes to the no-project section.
                if (StringUtils.isNotEmpty(projectUuid) && projectTaskMap.containsKey(projectUuid)) {
                    ArrayList<BaseEntityWithPos> entityList = projectTaskMap
                            .get(projectUuid);
                    entityList.add(entity);
                } else {
                    noProjectList.add(entity);
                }
            }
        }

        ListViewGroupersAndChildren groupersAndChildren = new ListViewGroupersAndChildren();
        addDoitnowGrouper(doitNowList, groupersAndChildren);
        // Projects with no entities are skipped, so only projects holding at least one entity
        // produce a section.
        for (String projectUuid : projectUuids) {
            ArrayList<BaseEntityWithPos> entityList = projectTaskMap.get(projectUuid);
            if (CollectionUtils.isEmpty(entityList)) {
                continue;
            }
            String name = projectNameMap.get(projectUuid);
            // The project uuid, not the display name, is passed as the third argument here, so two
            // projects with the same name still get distinct values in that slot.
            final GrouperForListView grouper = buildGrouper(name, entityList.size(), projectUuid,
                    false);
            Collections.sort(entityList, getComparator());
            groupersAndChildren.addGrouper(grouper, entityList);
        }

        // The no-project section is appended last, after every project section.
        if (CollectionUtils.isNotEmpty(noProjectList)) {
            String name = ViewUtils.getText(R.string.groupby_none);
            GrouperForListView grouper = buildGrouper(name, noProjectList.size(), name, false);
            Collections.sort(noProjectList, getComparator());
            groupersAndChildren.addGrouper(grouper, noProjectList);
        }

        return groupersAndChildren;
    }

    private Comparator<BaseEntityWithPos> getComparator() {
        if (mBox != null && mBox.isNext()) {
            return new ComparatorByPos();
        } else {
            return new ComparatorByStartAt();
        }
    }
}
