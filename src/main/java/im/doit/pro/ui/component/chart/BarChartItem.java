/*
 * Titled group of bars whose title is resolved from a string resource at construction. Its items
 * stay null until setItems, which stores the given list itself rather than a copy.
 */
package im.doit.pro.ui.component.chart;

import im.doit.pro.activity.utils.ViewUtils;

import java.util.ArrayList;

/**
 * A titled group of bars drawn side by side.
 */
public class BarChartItem {
    private String mTitle;
    private ArrayList<BarItem> mItems;

    public BarChartItem(int titleRes) {
        mTitle = ViewUtils.getText(titleRes);
    }

    public String getTitle() {
        return mTitle;
    }

    public ArrayList<BarItem> getItems() {
        return mItems;
    }

    public void setItems(ArrayList<BarItem> items) {
        mItems = items;
    }
}
