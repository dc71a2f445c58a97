/*
 * Holds an assignment as a Serializable value: an autocomplete flag plus a list of AssignmentItem
 * entries, both marked for Gson with @Expose, with plain accessors and no change tracking.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class Assignment implements Serializable {

    private static final long serialVersionUID = 6679388877877474646L;

    @Expose
    private boolean autocomplete;

    @Expose
    private ArrayList<AssignmentItem> items;

    public boolean isAutocomplete() {
        return autocomplete;
    }

    public void setAutocomplete(boolean autocomplete) {
        this.autocomplete = autocomplete;
    }

    /**
     * Returns the stored list itself, so edits to it change this object; null unless set.
     */
    public ArrayList<AssignmentItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<AssignmentItem> items) {
        this.items = items;
    }

}
