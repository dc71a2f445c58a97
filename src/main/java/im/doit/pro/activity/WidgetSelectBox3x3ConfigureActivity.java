/*
 * Lets the user pick what a 3x3 task-list home-screen widget shows: a box, a filter, a project, a
 * goal or a context. initData loads these from DoitApp.persist() into two parallel lists,
 * groupDatas and childrenData, and the inner ListAdapter reads them by position to fill an
 * ExpandableListView. Plain boxes become childless groups that are chosen by tapping the group
 * itself. The Filters, Projects, Goals and Contexts groups expand, and an entry is chosen from
 * their children. Both click paths end in saveSelectedItem, which stores the id and type under
 * keys ending in the widget id, returns RESULT_OK, broadcasts a refresh to
 * WidgetTaskList3x3Provider and finishes.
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
import im.doit.pro.widget.WidgetTaskList3x3Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/***
 * The configuration screen for the 3x3 {@link WidgetTaskList3x3Provider} AppWidget.
 */
public class WidgetSelectBox3x3ConfigureActivity extends WidgetBaseConfigureActivity {
    /**
     * Name of the SharedPreferences file that holds each widget's selection; saveSelectedItem
     * opens it through getPrefsName().
     */
    public static final String PREFS_NAME =
            "im.doit.pro.widget.WidgetSelectBox3x3ConfigureActivity";
    /**
     * Key prefixes with the widget id appended, so widget 42 stores its item id under
     * "prefix_key_42" and its type under "prefix_key_type_42".
     */
    public static final String PREF_PREFIX_KEY = "prefix_key_";
    public static final String PREF_PREFIX_KEY_TYPE = "prefix_key_type_";
    public static final String PREF_MIN_WIDTH = "min_width";

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID;
     * saveSelectedItem uses it both to build the preference keys and to fill the result intent.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private ExpandableListView mListView;
    private ListAdapter mListAdapter;
    /**
     * One entry per list group in display order: the sorted box groups first, then Filters,
     * Projects, Goals and Contexts.
     */
    private ArrayList<GroupData> groupDatas;
    /**
     * Parallel to groupDatas: entry i holds the children of group i, or null for a box group, so
     * initData must append to both lists together.
     */
    private ArrayList<ArrayList<ChildData>> childrenData;

    /**
     * View type codes returned by getGroupType; they must stay within 0 to getGroupTypeCount() -
     * 1, and getGroupTypeCount returns 2 to match these two values.
     */
    private final int GROUP_TYPE_WITH_CHILDREN = 0;
    private final int GROUP_TYPE_WITHOUT_CHILDREN = 1;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // if the widget is disabled, then don't do anything.
        if (!isWidgetEnabled()) {
            // Returns before initData and setContentView, so in this case no list is built.
            return;
        }

        // Loaded before the adapter is created below, because getGroupCount and the view binders
        // read groupDatas and childrenData directly.
        initData();

        setContentView(R.layout.widget_task_list_configure);
        TextView titleView = findViewById(androidx.media.R.id.title);
        titleView.setText(ViewUtils.getText(R.string.select_a_box));

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Set up the list
        mListView = findViewById(R.id.list_view);
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);


        // Group collapse listener
        mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Keeps the model's flag in step with the list so GroupViewHolder can choose its
                // fold icon; notifyDataSetChanged makes the visible rows rebind with it.
                groupDatas.get(groupPosition).isCollapse = true;

                mListAdapter.notifyDataSetChanged();
            }
        });

        // Group expand listener
        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                groupDatas.get(groupPosition).isCollapse = false;

                mListAdapter.notifyDataSetChanged();
            }
        });

        // Group OnClickListener
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                GroupData groupData = mListAdapter.getGroup(groupPosition);
                // Returning false lets ExpandableListView expand or collapse a group that has
                // children; returning true consumes the tap on a childless box group once its
                // selection is saved.
                if (groupData.groupType == GROUP_TYPE_WITH_CHILDREN) {
                    return false;
                }

                // Box groups carry the box uuid and Box's class name, both set by the
                // four-argument GroupData constructor in initData.
                saveSelectedItem(groupData.id, groupData.dataType);

                return true;
            }
        });

        // Child OnClickListener
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                ChildData childData = mListAdapter.getChild(groupPosition, childPosition);

                // Saves the child's uuid and its model class name; for example, a project child
                // stores Project.class.getName() as the type.
                saveSelectedItem(childData.id, childData.type);

                return false;
            }
        });
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, and
     * it runs before showWidget sends the refresh broadcast.
     */
    private void saveSelectedItem(String itemId, String type) {
        // Save the selected item in our prefs and return that they clicked OK.
        SharedPreferences.Editor prefs = getSharedPreferences(getPrefsName(),
                Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + mAppWidgetId, itemId);
        prefs.putString(PREF_PREFIX_KEY_TYPE + mAppWidgetId, type);
        prefs.apply();

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        // The widget host receives the same appWidgetId back with RESULT_OK; setResult must come
        // before finish() for the result to be delivered.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        showWidget();

        finish();
    }

    /**
     * Sends an explicit broadcast, addressed to WidgetTaskList3x3Provider by class and limited to
     * this app's package, that carries the refresh action string.
     */
    public void showWidget() {
        Intent intent =
                new Intent(this, WidgetTaskList3x3Provider.class).setAction(
                        "im.doit.pro.widget.DoitBaseProvider.refresh")
                        .setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Rebuilds both lists from scratch; every groupDatas.add is paired with one childrenData.add,
     * so index i in one list matches index i in the other.
     */
    private void initData() {
        groupDatas = new ArrayList<>();
        childrenData = new ArrayList<>();

        // Normal box
        ArrayList<ChildData> normalBoxChildDatas = new ArrayList<>();
        ArrayList<Box> boxes = DoitApp.persist().boxDao.findAllNotHidden();
        // Orders boxes by the ascending pos of their BoxType; types at pos 1 and 3 list in that
        // order, because the comparator returns their difference.
        Collections.sort(boxes, new Comparator<Box>() {
            @Override
            public int compare(Box box, Box t1) {
                return (box.getType().getPos() - t1.getType().getPos());
            }
        });

        for (Box box : boxes) {
            BoxType type = box.getType();

            // Skipped types: goals, projects, contexts and filters get their own expandable groups
            // below, and contacts, nocontext and noproject are not offered at all.
            if (BoxType.goals.equals(type) ||
                    BoxType.projects.equals(type) ||
                    BoxType.contexts.equals(type) ||
                    BoxType.filters.equals(type) ||
                    BoxType.contacts.equals(type) ||
                    BoxType.nocontext.equals(type) ||
                    BoxType.noproject.equals(type)) {
                continue;
            }

            // The label is a string resource looked up by passing the BoxType's toString() form
            // and "string" to ViewUtils.getId.
            String name =
                    ViewUtils.getText(ViewUtils.getId(box.getType().toString(), "string"));
            GroupData groupData = new GroupData(name, GROUP_TYPE_WITHOUT_CHILDREN,
                    box.getUuid(), Box.class.getName());
            groupDatas.add(groupData);
            // A null placeholder keeps childrenData aligned with groupDatas; getChildrenCount
            // checks it with CollectionUtils.isEmpty before it calls size().
            childrenData.add(null);
        }


        // Filter
        GroupData filterGroupData = new GroupData(ViewUtils.getText(R.string.filters));
        groupDatas.add(filterGroupData);

        ArrayList<ChildData> filterChildDatas = new ArrayList<>();
        // Only filters that are neither hidden nor deleted are listed; an empty result still adds
        // the Filters group, just with no children.
        ArrayList<Filter> allFilters = DoitApp.persist().filterDao.findAllNotHiddenNotDelete();
        for (Filter filter : allFilters) {
            ChildData childData = new ChildData();
            childData.id = filter.getUuid();
            childData.name = filter.getName();
            childData.type = Filter.class.getName();
            filterChildDatas.add(childData);
        }
        childrenData.add(filterChildDatas);

        // Projects
        GroupData projectGroupData = new GroupData(ViewUtils.getText(R.string.projects));
        groupDatas.add(projectGroupData);

        ArrayList<ChildData> projectChildDatas = new ArrayList<>();
        // Projects, goals and contexts below follow the same pattern: uuid, name and model class
        // name copied into a ChildData for each non-dead or non-deleted item.
        List<Project> projects = DoitApp.persist().projectDao.findAllNotDead();
        for (Project project : projects) {
            ChildData childData = new ChildData();
            childData.id = project.getUuid();
            childData.name = project.getName();
            childData.type = Project.class.getName();
            projectChildDatas.add(childData);
        }
        childrenData.add(projectChildDatas);

        // Goals
        GroupData goalGroupData = new GroupData(ViewUtils.getText(R.string.goals));
        groupDatas.add(goalGroupData);

        ArrayList<ChildData> goalChildDatas = new ArrayList<>();
        ArrayList<Goal> goals = DoitApp.persist().goalDao.findAllNotDead();
        for (Goal goal : goals) {
            ChildData childData = new ChildData();
            childData.id = goal.getUuid();
            childData.name = goal.getName();
            childData.type = Goal.class.getName();
            goalChildDatas.add(childData);
        }
        childrenData.add(goalChildDatas);

        // Contexts
        GroupData contextGroupData = new GroupData(ViewUtils.getText(R.string.contexts));
        groupDatas.add(contextGroupData);

        ArrayList<ChildData> contextChildDatas = new ArrayList<>();
        List<TaskContext> contexts = DoitApp.persist().taskContextDao.findAllNotDeleted();
        for (TaskContext context : contexts) {
            ChildData childData = new ChildData();
            childData.id = context.getUuid();
            childData.name = context.getName();
            childData.type = TaskContext.class.getName();
            contextChildDatas.add(childData);
        }
        childrenData.add(contextChildDatas);
    }

    public String getPrefsName() {
        return PREFS_NAME;
    }

    /**
     * Serves the ExpandableListView straight from the activity's groupDatas and childrenData, so a
     * group or child position indexes directly into those lists.
     */
    private class ListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            if (CollectionUtils.isEmpty(groupDatas)) {
                return 0;
            }
            return groupDatas.size();
        }

        @Override
        public int getChildrenCount(int i) {
            ArrayList<ChildData> children = childrenData.get(i);

            if (CollectionUtils.isEmpty(children)) {
                return 0;
            }
            return children.size();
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
         * Every id is 0 and hasStableIds is false, so the list cannot tell rows apart by id; the
         * click listeners resolve rows by position instead.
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
         * Returns GROUP_TYPE_WITH_CHILDREN or GROUP_TYPE_WITHOUT_CHILDREN; ExpandableListView uses
         * this to pass back only recycled group views of the same type.
         */
        @Override
        public int getGroupType(int groupPosition) {
            return getGroup(groupPosition).groupType;
        }

        @Override
        public int getGroupTypeCount() {
            return 2;
        }

        @Override
        public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            if (view == null) {
                // A new holder is built for the group's type; a recycled view is reused as it is,
                // and the cast is sound because recycling keeps types apart.
                if (getGroupType(i) == GROUP_TYPE_WITH_CHILDREN) {
                    viewHolder = new GroupViewHolder(WidgetSelectBox3x3ConfigureActivity.this);
                } else {
                    viewHolder =
                            new NoGroupChildViewHolder(WidgetSelectBox3x3ConfigureActivity.this);
                }
            } else {
                viewHolder = (ViewHolder) view;
            }

            // Set content
            viewHolder.setViewContent(i);

            return viewHolder;
        }

        @Override
        public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
            ChildViewHolder viewHolder;

            if (view == null) {
                viewHolder = new ChildViewHolder(WidgetSelectBox3x3ConfigureActivity.this);
            } else {
                viewHolder = (ChildViewHolder) view;
            }

            // Set content
            viewHolder.setViewContent(i, i1);

            return viewHolder;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return true;
        }

        private class ViewHolder extends RelativeLayout {

            public ViewHolder(Context context) {
                super(context);
            }

            /**
             * No-op in the base class; the subclasses bind the row for a group position.
             */
            public void setViewContent(int groupPosition) {
            }
        }

        private class GroupViewHolder extends ViewHolder {
            public TextView nameTV;

            public GroupViewHolder(Context context) {
                super(context);

                inflate(context, R.layout.widget_config_listview_group_item, this);
                nameTV = findViewById(R.id.name);
            }

            public void setViewContent(int groupPosition) {
                GroupData groupData = getGroup(groupPosition);

                nameTV.setText(groupData.name);

                // The icon follows isCollapse, which the collapse and expand listeners update
                // before they call notifyDataSetChanged.
                if (groupData.isCollapse) {
                    nameTV.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            ViewUtils.getDrawable(R.drawable.icon_group_unfolded), null);
                } else {
                    nameTV.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            ViewUtils.getDrawable(R.drawable.icon_group_folded), null);
                }
            }
        }

        private class NoGroupChildViewHolder extends ViewHolder {

            public TextView nameTV;

            public NoGroupChildViewHolder(Context context) {
                super(context);

                inflate(context, R.layout.widget_config_listview_no_group_child_item, this);

                nameTV = findViewById(R.id.name);
            }

            public void setViewContent(int groupPosition) {
                GroupData groupData = getGroup(groupPosition);

                nameTV.setText(groupData.name);
            }
        }

        private class ChildViewHolder extends ViewHolder {
            public TextView nameTV;

            public ChildViewHolder(Context context) {
                super(context);

                inflate(context, R.layout.widget_config_listview_child_item, this);
                nameTV = findViewById(R.id.name);
            }

            public void setViewContent(int groupPosition, int childPosition) {
                ChildData childData = getChild(groupPosition, childPosition);

                nameTV.setText(childData.name);
            }

            @Override
            public void setViewContent(int groupPosition) {
                GroupData groupData = getGroup(groupPosition);

                nameTV.setText(groupData.name);
            }
        }
    }

    private class GroupData {
        public String id;
        public String name;
        public String dataType;
        /**
         * Defaults mark a group as expandable and collapsed, which matches how ExpandableListView
         * first shows its groups.
         */
        public int groupType = GROUP_TYPE_WITH_CHILDREN;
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
     * One selectable entry under Filters, Projects, Goals or Contexts; its id and type are what
     * saveSelectedItem stores for the widget.
     */
    private class ChildData {
        public String id;
        public String name;
        public String type;
    }
}
