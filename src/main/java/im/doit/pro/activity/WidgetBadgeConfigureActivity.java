/*
 * Lets the user choose which system box, filter, project, goal or context a badge widget instance
 * shows, stores that choice and asks the widget provider to refresh. onCreate checks login, fills
 * two parallel lists in initData and binds them to an expandable list through the inner
 * ListAdapter. Rows for system boxes have no children and are saved on a group click; the four
 * fixed groups expand, and a click on one of their children saves that child. The choice is
 * written to SharedPreferences under keys suffixed with the widget id, then RESULT_OK is set and
 * the activity finishes.
 */
package im.doit.pro.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Box;
import im.doit.pro.model.Filter;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.v4.R;
import im.doit.pro.widget.WidgetBadgeProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WidgetBadgeConfigureActivity extends WidgetBaseConfigureActivity {

    public static final String PREFS_NAME = "im.doit.pro.widget.WidgetBadgeConfigureActivity";

    /**
     * Keys are built by appending the widget id, so widget 7 stores its item id under
     * "prefix_key_7" and its type under "prefix_key_type_7".
     */
    public static final String PREF_PREFIX_KEY = "prefix_key_";
    public static final String PREF_PREFIX_KEY_TYPE = "prefix_key_type_";

    public static final String INBOX = "inbox";
    public static final String TODAY = "today";



    /**
     * Stays INVALID_APPWIDGET_ID until read from the launching intent's extras; it is the suffix
     * of both preference keys and goes back in the result intent.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private ListAdapter mListAdapter;



    private ExpandableListView mListView;

    /**
     * Parallel to childrenData: group i's children are at childrenData index i, and a null entry
     * there marks a group without children.
     */
    private ArrayList<GroupData> groupDatas;
    private ArrayList<ArrayList<ChildData>> childrenData;

    /**
     * These values also serve as the view types returned by getGroupType, so they must stay within
     * 0 to getGroupTypeCount() - 1 for the list view to recycle rows by type.
     */
    private final int GROUP_TYPE_WITH_CHILDREN = 0;
    private final int GROUP_TYPE_WITHOUT_CHILDREN = 1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When nobody is logged in, isWidgetEnabled has already opened the start-up screen and
        // finished this activity, so nothing is loaded or shown.
        if(!isWidgetEnabled()){
            return;
        }

        // Runs before the adapter is created so the lists it reads are already filled.
        initData();

        setContentView(R.layout.widget_badge_configure);

        TextView titleView = (TextView) findViewById(androidx.media.R.id.title);
        titleView.setText(ViewUtils.getText(R.string.show_badge_for));

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }


        mListView = (ExpandableListView) findViewById(R.id.list_view);
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);

        mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int i) {
                // The collapse flag decides which arrow icon GroupViewHolder draws;
                // notifyDataSetChanged rebinds the rows so the icon follows the new state.
                groupDatas.get(i).isCollapse = true;
                mListAdapter.notifyDataSetChanged();
            }
        });
        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
                groupDatas.get(i).isCollapse = false;
                mListAdapter.notifyDataSetChanged();
            }
        });
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                GroupData group = mListAdapter.getGroup(i);
                // Returning false lets the list expand or collapse the group as usual; a childless
                // group has nothing to open, so the click selects it and returning true consumes
                // the event.
                if (group.groupType == GROUP_TYPE_WITH_CHILDREN) {
                    return false;
                } else {
                    saveSelectedItem(group.id, group.dataType);
                    return true;
                }
            }
        });
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                ChildData child = mListAdapter.getChild(groupPosition, childPosition);
                // A child is saved with its own type, the class name of its model, for example
                // Project's.
                saveSelectedItem(child.id, child.type);
                return false;
            }
        });
    }

    /**
     * Saves the two keyed values, then sets RESULT_OK with the widget id so the host keeps the
     * widget when configuration ends, broadcasts a refresh and closes. Mode 0 is MODE_PRIVATE.
     * apply updates the in-memory preferences at once and writes to disk later, so a reader in the
     * same process sees the new values when the refresh arrives.
     */
    private void saveSelectedItem(String itemId, String type) {
        final Context context = WidgetBadgeConfigureActivity.this;

        SharedPreferences.Editor prefs = context.getSharedPreferences(getPrefsName(), 0).edit();
        prefs.putString(PREF_PREFIX_KEY + mAppWidgetId, itemId);
        prefs.putString(PREF_PREFIX_KEY_TYPE + mAppWidgetId, type);
        prefs.apply();

        // It is the responsibility of the configuration activity to update the app widget
        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, intent);


        showWidget();
        finish();
    }

    /**
     * Sends an explicit broadcast with the refresh action to WidgetBadgeProvider; setPackage
     * limits delivery to this app.
     */
    public void showWidget() {
        Intent intent = new Intent(this, WidgetBadgeProvider.class);
        intent.setAction("im.doit.pro.widget.DoitBaseProvider.refresh");
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }

    /**
     * Reads the activity's groupDatas and childrenData directly without copying them, so any
     * change to those lists needs notifyDataSetChanged to show.
     */
    private class ListAdapter extends BaseExpandableListAdapter{
        @Override
        public int getGroupCount() {
            if (CollectionUtils.isEmpty(groupDatas)) {
                return 0;
            } else {
                return groupDatas.size();
            }
        }

        @Override
        public int getChildrenCount(int i) {
            // For a system-box group this entry is the null placeholder added in initData.
            ArrayList<ChildData> childData = childrenData.get(i);
            if (CollectionUtils.isEmpty(childData)) {
                return 0;
            } else {
                return childData.size();
            }
        }

        @Override
        public GroupData getGroup(int i) {
            return groupDatas.get(i);
        }

        @Override
        public ChildData getChild(int i, int i1) {
            return childrenData.get(i).get(i1);
        }

        /**
         * Every id is 0 and hasStableIds returns false, so the list view cannot match rows across
         * data changes by id.
         */
        @Override
        public long getGroupId(int i) {
            return 0;
        }

        @Override
        public long getChildId(int i, int i1) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Because group types are reported, a recycled view passed in was built for the same type
         * as this group, so its setViewContent override fits the row.
         */
        @Override
        public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                int groupType = getGroupType(i);
                if (groupType == GROUP_TYPE_WITH_CHILDREN) {
                    holder = new GroupViewHolder(WidgetBadgeConfigureActivity.this);
                } else {
                    holder = new NoGroupChildViewHolder(WidgetBadgeConfigureActivity.this);
                }

            } else {
                // Each row view is the holder itself, a RelativeLayout subclass, so a recycled
                // view is cast back rather than read from a tag.
                holder = (ViewHolder) view;
            }

            holder.setViewContent(i);

            return holder;
        }

        @Override
        public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
            ChildViewHolder holder;
            if (view == null) {
                holder = new ChildViewHolder(WidgetBadgeConfigureActivity.this);
            } else {
                holder = (ChildViewHolder) view;
            }

            holder.setViewContent(i, i1);

            return holder;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return true;
        }

        /**
         * Must equal the number of distinct group types, here the two GROUP_TYPE constants.
         */
        public int getGroupTypeCount() {
            return 2;
        }

        public int getGroupType(int groupPosition) {
            GroupData group = getGroup(groupPosition);
            return group.groupType;
        }



        /**
         * Base row view; setViewContent does nothing here and each subclass overrides it to bind
         * its name field.
         */
        private class ViewHolder extends RelativeLayout {

            public ViewHolder(Context context) {
                super(context);
            }

            public void setViewContent(int groupPosition) {

            }
        }

        private class GroupViewHolder extends ViewHolder {

            public TextView nameTV;

            public GroupViewHolder(Context context) {
                super(context);
                inflate(context, R.layout.widget_config_listview_group_item, this);
                nameTV = (TextView) this.findViewById(R.id.name);
            }


            @Override
            public void setViewContent(int groupPosition) {
                GroupData group = getGroup(groupPosition);
                nameTV.setText(group.name);
                // A collapsed group shows the icon_group_unfolded drawable on the right, an
                // expanded one icon_group_folded.
                if (group.isCollapse) {
                    nameTV.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewUtils.getDrawable(R.drawable.icon_group_unfolded), null);
                } else {
                    nameTV.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewUtils.getDrawable(R.drawable.icon_group_folded), null);
                }
            }
        }

        private class ChildViewHolder extends ViewHolder {

            public TextView nameTV;

            public ChildViewHolder(Context context) {
                super(context);
                inflate(context, R.layout.widget_config_listview_child_item, this);
                nameTV = (TextView) this.findViewById(R.id.name);
            }

            /**
             * Used by getChildView; binds the child's name for the given group and child
             * positions.
             */
            public void setViewContent(int groupPosition, int childPosition) {
                ChildData child = getChild(groupPosition, childPosition);
                nameTV.setText(child.name);
            }

            @Override
            public void setViewContent(int groupPosition) {
                GroupData group = getGroup(groupPosition);
                nameTV.setText(group.name);
            }
        }

        private class NoGroupChildViewHolder extends ViewHolder {

            public TextView nameTV;

            public NoGroupChildViewHolder(Context context) {
                super(context);
                inflate(context, R.layout.widget_config_listview_no_group_child_item, this);
                nameTV = (TextView) this.findViewById(R.id.name);
            }

            @Override
            public void setViewContent(int groupPosition) {
                GroupData group = getGroup(groupPosition);
                nameTV.setText(group.name);
            }
        }
    }

    /**
     * Builds first one childless group per visible system box, in order of type position, then
     * four expandable groups: filters, projects, goals and contexts, each with its items. Every
     * groupDatas.add is paired with exactly one childrenData.add so the two lists stay
     * index-aligned.
     */
    private void initData() {
        groupDatas = new ArrayList<>();
        childrenData = new ArrayList<>();
        ArrayList<ChildData> childrenList;

        ArrayList<Box> systemBox = DoitApp.persist().boxDao.findAllNotHidden();
        Collections.sort(systemBox, new Comparator<Box>() {
            @Override
            public int compare(Box box, Box t1) {
                // Ascending by type position: positions 3 and 1 give 2, so the box at position 1
                // comes first.
                return box.getType().getPos() - t1.getType().getPos();
            }
        });

        for (Box box : systemBox) {
            BoxType boxType = box.getType();

            // Goals, projects, contexts and filters get expandable groups of their own below;
            // these types and contacts, nocontext and noproject get no childless row.
            if (BoxType.goals.equals(boxType)
                    || BoxType.projects.equals(boxType)
                    || BoxType.contexts.equals(boxType)
                    || BoxType.filters.equals(boxType)
                    || BoxType.contacts.equals(boxType)
                    || BoxType.nocontext.equals(boxType)
                    || BoxType.noproject.equals(boxType)) {

                continue;
            }

            // The label is looked up through ViewUtils.getId with the box type's text and
            // "string", so each listed type needs a matching string resource.
            String name = ViewUtils.getText(ViewUtils.getId(box.getType().toString(), "string"));
            // Clicking this row saves the box's uuid with Box's class name as the type.
            GroupData noChildrenGroup = new GroupData(name, GROUP_TYPE_WITHOUT_CHILDREN, box.getUuid(), Box.class.getName());
            groupDatas.add(noChildrenGroup);
            // The null placeholder keeps childrenData aligned with groupDatas.
            childrenData.add(null);
        }


        // filters
        GroupData filtersGroupData = new GroupData(ViewUtils.getText(R.string.filters));
        groupDatas.add(filtersGroupData);
        childrenList = new ArrayList<>();
        // Only filters that are neither hidden nor deleted are offered.
        ArrayList<Filter> filters = DoitApp.persist().filterDao.findAllNotHiddenNotDelete();
        for (Filter filter : filters) {
            ChildData filterChild = new ChildData();
            filterChild.id = filter.getUuid();
            filterChild.name = filter.getName();
            filterChild.type = Filter.class.getName();
            childrenList.add(filterChild);
        }
        childrenData.add(childrenList);

        // projects
        GroupData projectGroupData = new GroupData(ViewUtils.getText(R.string.projects));
        groupDatas.add(projectGroupData);
        childrenList = new ArrayList<>();
        // Projects come from findAllNotDead, goals below likewise, and contexts from
        // findAllNotDeleted.
        ArrayList<Project> projects = DoitApp.persist().projectDao.findAllNotDead();
        for (Project project : projects) {
            ChildData projectChild = new ChildData();
            projectChild.id = project.getUuid();
            projectChild.name = project.getName();
            projectChild.type = Project.class.getName();
            childrenList.add(projectChild);
        }
        childrenData.add(childrenList);

        // goals
        GroupData goalGroupData = new GroupData(ViewUtils.getText(R.string.goals));
        groupDatas.add(goalGroupData);
        childrenList = new ArrayList<>();
        ArrayList<Goal> goals = DoitApp.persist().goalDao.findAllNotDead();
        for (Goal goal : goals) {
            ChildData goalChild = new ChildData();
            goalChild.id = goal.getUuid();
            goalChild.name = goal.getName();
            goalChild.type = Goal.class.getName();
            childrenList.add(goalChild);
        }
        childrenData.add(childrenList);

        // contexts
        GroupData contextGroupData = new GroupData(ViewUtils.getText(R.string.contexts));
        groupDatas.add(contextGroupData);
        childrenList = new ArrayList<>();
        ArrayList<TaskContext> contexts = DoitApp.persist().taskContextDao.findAllNotDeleted();
        for (TaskContext context : contexts) {
            ChildData contextChild = new ChildData();
            contextChild.id = context.getUuid();
            contextChild.name = context.getName();
            contextChild.type = TaskContext.class.getName();
            childrenList.add(contextChild);
        }
        childrenData.add(childrenList);

    }

    /**
     * Defaults to an expandable group that starts collapsed. The one-argument constructor leaves
     * id and dataType null; that is harmless because a click on an expandable group only opens or
     * closes it and never saves.
     */
    private class GroupData{
        public int groupType = GROUP_TYPE_WITH_CHILDREN;
        public String name;
        public String id;
        public String dataType;

        /**
         * Starts true to match the list's initial state in which no group is expanded.
         */
        public boolean isCollapse = true;

        public GroupData(String name) {
            this.name = name;
        }

        public GroupData(String name, int groupType, String id, String dataType) {
            this.name = name;
            this.groupType = groupType;
            this.id = id;
            this.dataType = dataType;
        }
    }

    /**
     * Holds what a child click saves: the item's uuid and, in type, its model class name.
     */
    private class ChildData{
        public String name;
        public String id;
        public String type;
    }

    /**
     * saveSelectedItem opens its preferences through this method, so the choice lands in the file
     * named by PREFS_NAME.
     */
    public String getPrefsName() {
        return PREFS_NAME;
    }


}
