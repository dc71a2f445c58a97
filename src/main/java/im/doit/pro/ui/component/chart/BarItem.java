/*
 * Bar value plus its colours. Fill, text and stroke colours are resolved from resource ids through
 * ViewUtils at construction, so the getters return colour values, not ids. The three-argument
 * constructor leaves stroke width and colour at 0; the five-argument one takes the width before
 * the stroke colour resource, the reverse of BarChartDescItem.
 */
package im.doit.pro.ui.component.chart;

import im.doit.pro.activity.utils.ViewUtils;

/**
 * One bar: its value and its colors, given as color resource ids.
 */
public class BarItem {
    private float mData;
    private int mFillColor;
    private int mTextColor;
    private float mStrokeWidth;
    private int mStrokeColor;

    public BarItem(float data, int fillColorRes, int textColorRes) {
        mData = data;
        mFillColor = ViewUtils.getColor(fillColorRes);
        mTextColor = ViewUtils.getColor(textColorRes);
    }

    public BarItem(float data, int fillColorRes, int textColorRes, float strokeWidth, int strokeColorRes) {
        this(data, fillColorRes, textColorRes);
        mStrokeWidth = strokeWidth;
        mStrokeColor = ViewUtils.getColor(strokeColorRes);
    }

    public float getData() {
        return mData;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }
}
