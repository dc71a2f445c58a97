/*
 * Holds a list view's section headers and, at the same index, each header's child entities, plus a
 * separate flat entity list. Groupers fill it one section at a time in display order.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.ui.model.GrouperForListView;

import java.util.ArrayList;

public class ListViewGroupersAndChildren {
    private ArrayList<BaseEntityWithPos> entities;
    private ArrayList<BaseEntityWithPos> groupers;
    private ArrayList<ArrayList<BaseEntityWithPos>> children;

    public ListViewGroupersAndChildren() {
        entities = new ArrayList<>();
        groupers = new ArrayList<>();
        children = new ArrayList<>();
    }

    /**
     * The header and its children are appended together, so index i in groupers matches index i in
     * children.
     */
    public void addGrouper(GrouperForListView grouper, ArrayList<BaseEntityWithPos> grouperChildren) {
        groupers.add(grouper);
        children.add(grouperChildren);
    }

    // replaces all groupers with the given entities, without children
    public void addGrouper(ArrayList<? extends BaseEntityWithPos> entities) {
        // Both lists are cleared first, so afterwards groupers holds the entities and children
        // stays empty. Callers get no children for these groupers.
        groupers.clear();
        children.clear();
        groupers.addAll(entities);
    }

    public void setEntities(ArrayList<BaseEntityWithPos> all) {
        // Stores the caller's list itself, so later changes to that list show through getEntities.
        entities = all;
    }

    public ArrayList<BaseEntityWithPos> getEntities() {
        return entities;
    }

    public ArrayList<BaseEntityWithPos> getGroupers() {
        return groupers;
    }

    public ArrayList<ArrayList<BaseEntityWithPos>> getChildren() {
        return children;
    }
}
