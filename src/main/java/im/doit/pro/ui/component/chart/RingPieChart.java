/*
 * Draws a ring-shaped pie chart with a centered title above it and a one-row legend below.
 * initAttributes reads sizes and colors from XML, init builds the paints from them, and setDatas
 * stores the items and precomputes the legend width and name height that measuring and drawing
 * use. onDraw checks the percentages and fixes the ring center in fields shared by the draw
 * helpers. It then draws the title, the ring and the legend from top to bottom.
 */
package im.doit.pro.ui.component.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.NumberUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

/**
 * 环形饼图
 */

public class RingPieChart extends BaseView {
    /**
     * Canvas arcs count degrees clockwise from three o'clock, so -90 starts the first slice at
     * twelve o'clock; the label and separator math measure their angles clockwise from that same
     * top point.
     */
    private final float PIE_START = -90;

    private final float DEFAULT_TITLE_TEXT_SIZE = 16;
    private final int DEFAULT_TITLE_TEXT_COLOR = Color.BLACK;
    private final float DEFAULT_TITLE_TOP = 0;
    private final float DEFAULT_TITLE_BOTTOM = 0;

    private final float DEFAULT_DESC_TEXT_SIZE = 16;
    private final int DEFAULT_DESC_TEXT_COLOR = Color.GRAY;
    private final float DEFAULT_DESC_RIGHT = 10;

    private final float DEFAULT_DESC_CIRCLE_RADIUS = 10;
    private final float DEFAULT_DESC_CIRCLE_RIGHT = 10;

    private Paint mTitlePaint;

    private Paint mRingSpaceLinePaint;
    private Paint mRingPaint;
    private Paint mPieTextPaint;

    private Paint mInnerCirclePaint;

    private Paint mDescPaint;
    private Paint mDescCirclePaint;

    /**
     * Ring center, recomputed on every onDraw and read by the pie drawing helpers.
     */
    private float mXCenter;
    private float mYCenter;

    private float mRingRadius;
    private int mPieSpaceColor;
    private float mPieSpace;
    private float mInnerRadius;
    private int mInnerColor;
    /**
     * Radius where slice labels sit, midway through the ring; with the default radii 66 and 144 it
     * is 66 + 78 / 2 = 105.
     */
    private float mTextRadius;
    private float mPieTextSize;
    private int mPieTextColor;

    private ArrayList<RingPieChartItem> mDatas;

    private String mTitle;
    private float mTitleTextSize;
    private int mTitleTextColor;
    private float mTitleTop;
    private float mTitleBottom;

    private float mDescTop;
    private float mDescTextSize;
    private int mDescTextColor;
    private float mDescRight;

    private float mDescCircleRadius;
    private float mDescCircleRight;

    /**
     * Tallest legend name and total legend row width, both set by setDatas and read when measuring
     * and in drawDesc.
     */
    private float mDescTitleMaxHeight;
    private float mDescTotalWidth;


    public RingPieChart(Context context) {
        super(context);
    }

    public RingPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RingPieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Requires a non-null list and the legend paint from init. The width counts, per item, a dot
     * diameter, the gap after the dot and the name's width, plus one mDescRight gap between
     * neighbors; e.g. two items with the default radius and gaps of 10 and names 30 and 40 wide
     * give 2 * (20 + 10) + 10 + 70 = 140. drawDesc advances x by the same amounts, so the two must
     * change together.
     */
    public void setDatas(ArrayList<RingPieChartItem> datas){
        mDatas = datas;
        int size = mDatas.size();
        mDescTotalWidth = size * (mDescCircleRadius * 2 + mDescCircleRight) + (size - 1) * mDescRight;
        for (RingPieChartItem item : mDatas) {
            mDescTotalWidth += mDescPaint.measureText(item.getName());
            mDescTitleMaxHeight = Math.max(mDescTitleMaxHeight, measureTextHeight(mDescPaint, item.getName()));
        }
    }

    @Override
    protected void initAttributes(AttributeSet attrs, int defStyleAttr) {
        super.initAttributes(attrs, defStyleAttr);
        // Without attributes the fields keep Java defaults, zero sizes and colors and a null
        // title, which init turns into an empty string.
        if(attrs == null) return;
        TypedArray ta = getContext().obtainStyledAttributes(attrs,
                R.styleable.RingChart, defStyleAttr, 0);
        // Fallback dimensions are used as raw pixel values; the pie text size falls back to the
        // title's default size.
        mRingRadius = ta.getDimension(R.styleable.RingChart_ringRadius, 144);
        mInnerRadius = ta.getDimension(R.styleable.RingChart_innerRadius, 66);
        mInnerColor = ta.getColor(R.styleable.RingChart_innerColor, Color.WHITE);
        mPieSpace = ta.getDimension(R.styleable.RingChart_pieSpace, 0);
        mPieSpaceColor = ta.getColor(R.styleable.RingChart_pieSpaceColor, Color.WHITE);
        mPieTextSize = ta.getDimension(R.styleable.RingChart_pieTextSize, DEFAULT_TITLE_TEXT_SIZE);
        mPieTextColor = ta.getColor(R.styleable.RingChart_pieTextColor, Color.WHITE);
        mTitle = ta.getString(R.styleable.RingChart_title);
        mTitleTextSize = ta.getDimension(R.styleable.RingChart_titleTextSize, DEFAULT_TITLE_TEXT_SIZE);
        mTitleTextColor = ta.getColor(R.styleable.RingChart_titleTextColor, DEFAULT_TITLE_TEXT_COLOR);
        mTitleTop = ta.getDimension(R.styleable.RingChart_titleTop, DEFAULT_TITLE_TOP);
        mTitleBottom = ta.getDimension(R.styleable.RingChart_titleBottom, DEFAULT_TITLE_BOTTOM);
        mDescTop = ta.getDimension(R.styleable.RingChart_descTop, 0);
        mDescTextSize = ta.getDimension(R.styleable.RingChart_descTextSize, DEFAULT_DESC_TEXT_SIZE);
        mDescTextColor = ta.getColor(R.styleable.RingChart_descTextColor, DEFAULT_DESC_TEXT_COLOR);
        mDescRight = ta.getDimension(R.styleable.RingChart_descRight, DEFAULT_DESC_RIGHT);
        mDescCircleRadius = ta.getDimension(R.styleable.RingChart_descCircleRadius, DEFAULT_DESC_CIRCLE_RADIUS);
        mDescCircleRight = ta.getDimension(R.styleable.RingChart_descCircleRight, DEFAULT_DESC_CIRCLE_RIGHT);
        // Returns the TypedArray to the system, so no reads may follow this line.
        ta.recycle();
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        if (mTitle == null) mTitle = "";
        mTitlePaint =  buildPaint(Paint.Style.FILL, 0, mTitleTextColor);
        mTitlePaint.setTextSize(mTitleTextSize);
        mRingPaint = buildPaint(Paint.Style.FILL, 0, Color.WHITE);
        mPieTextPaint =  buildPaint(Paint.Style.FILL, 0, mPieTextColor);
        mPieTextPaint.setTextSize(mPieTextSize);
        mInnerCirclePaint = buildPaint(Paint.Style.FILL, 0, mInnerColor);
        mRingSpaceLinePaint = buildPaint(Paint.Style.FILL, mPieSpace, mPieSpaceColor);

        mDescPaint = buildPaint(Paint.Style.FILL, 0, mDescTextColor);
        mDescPaint.setTextSize(mDescTextSize);
        mDescCirclePaint = buildPaint(Paint.Style.FILL, 0, 0);
    }

    @Override
    protected int measureHeight(int measureSpec) {
        return Math.round(getChartHeight());
    }

    @Override
    protected int measureWidth(int measureSpec) {
        return Math.round(getChartWidth());
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The percentages are fractions of one; a total of zero or below, or above 1 by more than
        // float rounding, draws nothing. A total below 1 leaves part of the ring unfilled.
        if(CollectionUtils.isEmpty(mDatas)) return;
        // The total is checked before anything is drawn, so bad data draws no title, ring or
        // legend. The tolerance is one float ulp of 1 (2^-23, about 1.2e-7) per item, so a float
        // sum landing a hair above 1 still draws.
        float sum = 0;
        for (RingPieChartItem item : mDatas) {
            sum += item.getPercentage();
        }

        /*
         *  检测是否存在错误数据
         */
        if( sum <= 0 || sum > 1.0 + mDatas.size() * Math.ulp(1.0f))
            return;
        mXCenter = getChartWidth() / 2;
        // The ring's top touches the bottom of the title band, so its center is one radius below
        // it.
        mYCenter = getTitleHeight() + mRingRadius;
        mTextRadius = mInnerRadius + (mRingRadius - mInnerRadius) / 2;

        drawTitle(canvas);
        drawRingPie(canvas);
        drawDesc(canvas);
    }


    private void drawTitle(Canvas canvas){
        float x, y;
        // Centers the title across the chart width, with its baseline one text height below the
        // top.
        x = getChartStartX() + (getChartWidth() - mTitlePaint.measureText(mTitle)) / 2;
        y = getChartStartY() + measureTextHeight(mTitlePaint, mTitle);
        canvas.drawText(mTitle, x, y, mTitlePaint);
    }

    private void drawRingPie(Canvas canvas) {
        // Order matters: whole wedges first, then labels and separator lines, and the inner circle
        // last covers the wedge centers and the inner part of each line, leaving a ring. Labels
        // stay visible because they sit beyond the inner radius.
        drawPieChart(canvas);
        drawPieText(canvas);

        drawPieSpace(canvas);
        /*
         *  把内圆盖上
         */
        canvas.drawCircle(mXCenter, mYCenter, mInnerRadius, mInnerCirclePaint);
    }


    /**
     *  画扇形
     */
    private void drawPieChart(Canvas canvas){
        float start = PIE_START;
        float sweep;

        /*
         *  确定扇形所占的矩形区域
         */
        RectF rectF = new RectF();
        // Bounding square of the outer circle; right and bottom work out to center plus radius.
        rectF.left = mXCenter - mRingRadius;
        rectF.top = mYCenter - mRingRadius;

        rectF.right = mXCenter - mRingRadius + mRingRadius * 2;
        rectF.bottom = mYCenter - mRingRadius + mRingRadius * 2;

        for (RingPieChartItem item : mDatas) {

            // Zero slices draw nothing here, and drawPieText and drawPieSpace skip the same items.
            if(item.getPercentage() == 0) continue;

            mRingPaint.setColor(item.getColor());
            // e.g. 0.25 sweeps 90 degrees, from -90 to 0 for a first slice; useCenter true fills
            // the wedge to the center.
            sweep = item.getPercentage() * 360;
            canvas.drawArc(rectF, start, sweep, true, mRingPaint);
            start += sweep;
        }

    }

    /**
     * 画扇形上的文字
     */
    private void drawPieText(Canvas canvas) {
        float currentAngle = 0.0f;
        for (RingPieChartItem item : mDatas) {
            if(item.getPercentage() == 0) continue;

            float sweep = 360 * item.getPercentage();
            // The label is the percentage times 100 passed to NumberUtils.setScale with 3, so 0.25
            // passes 25.
            String text = "" + NumberUtils.setScale(3, 100 * item.getPercentage());
            float rawAngle = currentAngle % 360;
            // Middle of the slice, in degrees clockwise from twelve o'clock.
            double testAngle = sweep / 2 + rawAngle;


            // The angle within its quadrant picks sin or cos for each axis, then the signs place
            // the point: x turns negative on the left half (180 to 360), and y is negated on the
            // upper half because screen y grows downward. e.g. a first slice of 0.25 has mid-angle
            // 45, giving x = sin45 * r and y = -cos45 * r, the upper right.
            double radian = Math.abs(testAngle % 90) * Math.PI / 180;
            double x, y;
            if((testAngle >= 0 && testAngle < 90) || (testAngle >= 180 && testAngle < 270)) {
                x = Math.abs(Math.sin(radian) * mTextRadius);
                y = Math.abs(Math.cos(radian) * mTextRadius);
            }else{
                x = Math.abs(Math.cos(radian) * mTextRadius);
                y = Math.abs(Math.sin(radian) * mTextRadius);
            }

            if(testAngle >= 180 && testAngle <= 360){
                x *= -1;
            }

            // Moves the label left by half its width to center it horizontally; y stays the text
            // baseline.
            x -= mPieTextPaint.measureText(text) / 2;

            if(testAngle >= 270 || testAngle <= 90) {
                y *= -1;
            }

            canvas.drawText(text, (float)(mXCenter + x), (float)(mYCenter + y), mPieTextPaint);
            // The next slice's label angle starts where this slice ends.
            currentAngle = rawAngle + sweep;
        }
    }

    /**
     *  画圆盘之间的线条
     */
    private void drawPieSpace(Canvas canvas){
        // Same angle-to-point mapping as drawPieText, but at each non-zero slice's start angle and
        // the outer radius, so one line runs from the center to the rim per slice.
        float currentAngle = 0.0f;
        for (RingPieChartItem item : mDatas) {
            if(item.getPercentage() == 0) continue;
            float testAngle = currentAngle % 360;
            double radian = Math.abs(testAngle % 90) * Math.PI / 180;
            double x, y;

            if((testAngle >= 0 && testAngle < 90) || (testAngle >= 180 && testAngle < 270)) {
                x = Math.abs(Math.sin(radian) * mRingRadius);
                y = Math.abs(Math.cos(radian) * mRingRadius);
            }else{
                x = Math.abs(Math.cos(radian) * mRingRadius);
                y = Math.abs(Math.sin(radian) * mRingRadius);
            }

            if(testAngle >= 180 && testAngle <= 360){
                x *= -1;
            }

            if(testAngle >= 270 || testAngle <= 90) {
                y *= -1;
            }

            canvas.drawLine(mXCenter, mYCenter, (float)(mXCenter + x), (float)(mYCenter + y), mRingSpaceLinePaint);
            // Advances to the start edge of the next slice.
            currentAngle = testAngle + item.getPercentage() * 360;
        }
    }

    /**
     * 描述
     */
    private void drawDesc(Canvas canvas) {
        if(CollectionUtils.isEmpty(mDatas)) return;
        float x, y;
        // Centers the legend row using the width from setDatas; the row's top is mDescTop below
        // the ring's bottom.
        x = getChartStartX() + (getChartWidth() - mDescTotalWidth) / 2;
        y = getChartStartY() + getTitleHeight() + mRingRadius * 2 + mDescTop;

        float tempX;
        for (RingPieChartItem item : mDatas) {
            mDescCirclePaint.setColor(item.getColor());
            // The dot's bounding box has its top-left corner at (x, y).
            canvas.drawCircle(x + mDescCircleRadius, y + mDescCircleRadius, mDescCircleRadius, mDescCirclePaint);
            tempX = x + mDescCircleRadius * 2 + mDescCircleRight;
            // All names share one baseline, the tallest name's height below the row top.
            canvas.drawText(item.getName(), tempX, mDescTitleMaxHeight + y, mDescPaint);
            x = tempX + mDescPaint.measureText(item.getName()) + mDescRight;
        }
    }


    private float getChartWidth() {
        float chartWidth;
        // The chart is as wide as its widest part: the legend row, the ring diameter or the title.
        chartWidth = Math.max(mDescTotalWidth, mRingRadius * 2);
        chartWidth = Math.max(mTitlePaint.measureText(mTitle), chartWidth);
        return chartWidth;
    }

    private float getChartStartX(){
        // Left edge that centers the chart in the view's actual width.
        return (getWidth() - getChartWidth()) / 2;
    }

    private float getChartStartY() {
        return 0;
    }

    private float getChartHeight() {
        return getTitleHeight() + mRingRadius * 2 + getDescHeight();
    }

    private float getTitleHeight() {
        // Title band: both margins, the text height and the font's bottom metric below the
        // baseline.
        return mTitleTop + mTitleBottom + measureTextHeight(mTitlePaint, mTitle) + mTitlePaint.getFontMetrics().bottom;
    }

    private float getDescHeight() {
        // Legend band: top gap, tallest name height and the font's bottom metric.
        return mDescTop + mDescTitleMaxHeight + + mDescPaint.getFontMetrics().bottom;
    }
}
