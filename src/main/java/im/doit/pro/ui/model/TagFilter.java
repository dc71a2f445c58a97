package im.doit.pro.ui.model;

import im.doit.pro.model.BaseEntityWithPos;

import java.util.ArrayList;

/**
 * List row model for the tag filter in force: the chosen tags, or untagged only.
 */
public class TagFilter extends BaseEntityWithPos {

    private static final long serialVersionUID = 4735024195216388042L;

    private ArrayList<String> tags;

    private boolean untagged;

    /**
     * Returns the list itself, not a copy; it is null until set, and changes made to it show in
     * this filter.
     */
    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public boolean isUntagged() {
        return untagged;
    }

    public void setUntagged(boolean untagged) {
        this.untagged = untagged;
    }
}
