package im.doit.pro.ui.component.chart;

import im.doit.pro.activity.utils.ViewUtils;

/**
 * A slice of the ring chart: its name, its share as a fraction of one, and its color.
 */
public class RingPieChartItem {
    private String mName;
    private float mPercentage;
    private int mColor;

    public RingPieChartItem(int nameRes, float percentage, int colorRes) {
        mName = ViewUtils.getText(nameRes);
        // Stored as given, with no range check and no normalising.
        mPercentage = percentage;
        mColor = ViewUtils.getColor(colorRes);
    }

    public String getName() {
        return mName;
    }

    public float getPercentage() {
        return mPercentage;
    }

    public int getColor() {
        return mColor;
    }
}
