/*
 * Legend entry whose title and colours are looked up once, in the constructor, from resource ids
 * through ViewUtils. The two-argument constructor leaves stroke colour and width at 0. The
 * four-argument one takes the stroke colour resource before the width, the reverse of BarItem's
 * order.
 */
package im.doit.pro.ui.component.chart;

import im.doit.pro.activity.utils.ViewUtils;

/**
 * A legend entry of the bar chart: a title and the square marker's colors.
 */
public class BarChartDescItem {
    private String mTitle;
    private int mFillColor;
    private int mStrokeColor;
    private float mStrokeWidth;

    public BarChartDescItem(int titleRes, int fillColorRes) {
        mTitle = ViewUtils.getText(titleRes);
        mFillColor = ViewUtils.getColor(fillColorRes);
    }

    public BarChartDescItem(int titleRes, int fillColorRes, int strokeColorRes, float strokeWidth) {
        this(titleRes, fillColorRes);
        mStrokeColor = ViewUtils.getColor(strokeColorRes);
        mStrokeWidth = strokeWidth;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }
}
