/*
 * Draws a grouped bar chart as a custom view: a centered title, x and y axes, alternating dashed
 * and solid gridlines with numeric labels, groups of side-by-side bars with value and group
 * labels, and a centered legend row. initAttributes reads style values from XML, init turns them
 * into paints and the gridline spacing, and setBars and setBarDescs then derive the x-axis length,
 * the top scale value and the text heights that onDraw and the measure methods read. setBars and
 * setBarDescs measure text with paints built in init, so with non-empty lists they need init to
 * have run first. Vertical positions are sums of section heights from the top of the view;
 * horizontal positions are centered in the view's width.
 */
package im.doit.pro.ui.component.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;

import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

/**
 * 条形图组件
 */
public class BarChart extends BaseView {

	/**
	 * 坐标轴线相关
	 */
	private final float DEFAULT_AXIS_WIDTH = 1;// 轴线默认宽度
	private final int DEFAULT_AXIS_COLOR = Color.BLACK;// 轴线默认颜色
	private float mAxisWidth;// 轴线宽度
	private int mAxisColor;// 轴线颜色

	// Y轴设定
	private float mAxisYHeight;// y轴高度
	private float mAxisYTop;// y轴超出上端高度

	// X轴设定
	private final float DEFAULT_AXIS_X_LENGTH = 600;
	private float mAxisXRight;// x轴超出右端长度
	/**
	 * Width the bars need, recomputed by setBars; getXLength adds mAxisXRight to it.
	 */
	private float mAxisXLength = DEFAULT_AXIS_X_LENGTH;

	/**
	 * 坐标轴文字相关
	 */
	private final float DEFAULT_AXIS_TEXT_SIZE = 14;// 坐标轴文字默认大小
	private final int DEFAULT_AXIS_TEXT_COLOR = Color.BLACK;// 坐标轴文字默认颜色
	private float mAxisTextSize;// 坐标轴文字大小
	private int mAxisTextColor;// 坐标轴文字颜色

	/**
	 * 标题相关
	 */
	private final float DEFAULT_TITLE_TEXT_SIZE = 16;// 标题文件默认大小
	private final int DEFAULT_TITLE_TEXT_COLOR = Color.BLACK;// 标题文字默认颜色
	private final float DEFAULT_TITLE_TOP = 0;// 标题上边距默认值
	private final float DEFAULT_TITLE_BOTTOM = 0;// 标题下边距默认值

	private float mTitleTextSize;// 标题文字大小
	private int mTitleTextColor;// 标题文字颜色
	private float mTitleTop;// 标题上边距
	private float mTitleBottom;// 标题下边距

	// Y轴标题宽度
	private final float DEFAULT_Y_TITLE_WIDTH = 50;
	private float mYTitleWidth;
	// x轴y轴标题
	private final float DEFAULT_X_TITLE_TOP = 0;
	private final float DEFAULT_X_TITLE_BOTTOM = 0;

	private float mXTitleBottom;
	private float mXTitleTop;
	/**
	 * 纬度线相关
	 */
	private final int DEFAULT_LATITUDE_COLOR = 0xff888888;// 纬度线颜色
	private final float DEFAULT_LATITUDE_WIDTH = 1;// 纬度线默认宽度
	private final int DEFAULT_LATITUDE_MAX_VALUE = 12;// 最大值
	public final PathEffect DEFAULT_DASH_EFFECT = new DashPathEffect(new float[] { 3, 3, 3, 3 }, 1);// 默认虚线间隔参数

	/**
	 * Pixel distance between neighbouring gridlines, set once in init from mAxisYHeight and
	 * mLatitudeNum.
	 */
	private float mLatitudeOffset;// 纬度线间隔
	/**
	 * Scale value at the top gridline; stays 12 until setBars recomputes it from the data.
	 */
	private int mLatitudeMaxValue = DEFAULT_LATITUDE_MAX_VALUE;
	private int mLatitudeColor;// 纬度线颜色
	private float mLatitudeWidth;// 纬度线宽度
	// 虚线间隔参数
	private PathEffect dashEffect = DEFAULT_DASH_EFFECT;

	/**
	 * 描述文字相关
	 */
	private final float DEFAULT_DESC_TEXT_SIZE = 16;
	private final int DEFAULT_DESC_TEXT_COLOR = 0xff888888;

	private float mDescTextSize;// 描述文字大小
	private int mDescTextColor;// 描述文字颜色
	private float mDescTop;// 描述上边距
	private float mDescRight;// 描述右间距
	private float mDescIconWidth;// 描述图标宽度
	private float mDescCircleRight;// 描述图标与字间距
	private final float DEFAULT_DESC_RIGHT = 10;
	private final float DEFAULT_DESC_CIRCLE_RADIUS = 10;
	private final float DEFAULT_DESC_CIRCLE_RIGHT = 10;
	/**
	 * Tallest legend title, used both as the legend text baseline offset and in the measured
	 * height.
	 */
	private float mDescTitleMaxHeight;

	/**
	 * 条形图属性
	 */
	private final float DEFAULT_BAR_WIDTH = 50;// 默认条形宽度
	private final float DEFAULT_BAR_LEFT = 20;// 默认条形左侧间距
	private float mBarWidth;// 条形宽度
	private float mBarLeft;// 条形左侧间距
	private float mBarTextSize;// 文字大小
	private int mBarTextColor;// 文字颜色
	private float mBarTextBottom;// 图表文字下边距
	private float mBarTextMaxHeight;// 标题文字的最大高度

	/**
	 * 初始数据设定
	 */
	private String mTitle;// 表格标题
	private int mLatitudeNum;// 纬线条数字
	private ArrayList<BarChartItem> mBarItems;// 条形
	private ArrayList<BarChartDescItem> mDescItems;// 描述列表

	private Paint mAxisPaint;// 轴线画笔
	private Paint mAxisTextPaint;// 轴线文字画笔
	private Paint mTitlePaint;// 标题画笔
	private Paint mLatitudePaint;// 纬度线画笔
	private Paint mBarPaint;// 条形图画笔
	private Paint mBarStrokePaint;// 条形图边框画笔
	private Paint mBarTextPaint;// 条形文字画笔
	private Paint mDescIconPaint;// 描述图标画笔
	private Paint mDescIconStrokePaint;// 描述图笔边框画笔
	private Paint mDescTextPaint;// 描述文字画笔

	public BarChart(Context context) {
		super(context);
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs, -1);
	}

	public BarChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * 设置条形图属性
	 */
	public void setBars(ArrayList<BarChartItem> items) {
		// The x length comes first and the scale second; neither step calls invalidate or
		// requestLayout, so a new size or picture shows only after the next layout or draw.
		mBarItems = items;
		calculateAsisXLength();
		calculateAboutBars();
	}

	/**
	 * 设置条形图图例属性
	 */
	public void setBarDescs(ArrayList<BarChartDescItem> items) {
		mDescItems = items;
		calculateAboutBarDescs();
	}

	@Override
	protected void initAttributes(AttributeSet attrs, int defStyle) {
		// Without attributes every unset field keeps the Java default of 0, e.g. mLatitudeNum 0
		// makes both gridline methods return early and mBarWidth 0 gives zero-width bars.
		if (attrs == null) {
			return;
		}
		final TypedArray array = getContext().obtainStyledAttributes(attrs,
				R.styleable.BarChart, defStyle, 0);
		mAxisWidth = array
				.getDimension(R.styleable.BarChart_axis_width, DEFAULT_AXIS_WIDTH);
		mAxisColor = array.getColor(R.styleable.BarChart_axis_color,
				DEFAULT_AXIS_COLOR);
		mAxisYHeight = array.getDimension(R.styleable.BarChart_axis_y_height, 0);
		mAxisYTop = array.getDimension(R.styleable.BarChart_axis_y_top, 0);
		mAxisXRight = array.getDimension(R.styleable.BarChart_axis_x_right, 0);
		mAxisTextSize = array.getDimension(R.styleable.BarChart_axis_text_size,
				DEFAULT_AXIS_TEXT_SIZE);
		mAxisTextColor = array.getColor(R.styleable.BarChart_axis_text_color,
				DEFAULT_AXIS_TEXT_COLOR);
		mTitle = array.getString(R.styleable.BarChart_title);
		mTitleTextSize = array.getDimension(R.styleable.BarChart_title_text_size,
				DEFAULT_TITLE_TEXT_SIZE);
		mTitleTextColor = array.getColor(R.styleable.BarChart_title_text_color,
				DEFAULT_TITLE_TEXT_COLOR);
		mTitleTop = array.getDimension(R.styleable.BarChart_title_top,
				DEFAULT_TITLE_TOP);
		mTitleBottom = array.getDimension(R.styleable.BarChart_title_bottom,
				DEFAULT_TITLE_BOTTOM);
		mXTitleTop = array.getDimension(R.styleable.BarChart_x_title_top,
				DEFAULT_X_TITLE_TOP);
		mXTitleBottom = array.getDimension(R.styleable.BarChart_x_title_bottom,
				DEFAULT_X_TITLE_BOTTOM);
		mYTitleWidth = array.getDimension(R.styleable.BarChart_y_title_width,
				DEFAULT_Y_TITLE_WIDTH);

		// The count includes the x axis position, so the default 4 gives 3 intervals above the
		// axis.
		mLatitudeNum = array.getInteger(R.styleable.BarChart_latitude_num, 4);
		mLatitudeColor = array.getColor(R.styleable.BarChart_latitude_color,
				DEFAULT_LATITUDE_COLOR);
		mLatitudeWidth = array.getDimension(R.styleable.BarChart_latitude_width,
				DEFAULT_LATITUDE_WIDTH);
		mDescTop = array.getDimension(R.styleable.BarChart_desc_top, 0);
		mDescTextSize = array.getDimension(R.styleable.BarChart_desc_text_size,
				DEFAULT_DESC_TEXT_SIZE);
		mDescTextColor = array.getColor(R.styleable.BarChart_desc_text_color,
				DEFAULT_DESC_TEXT_COLOR);
		mDescRight = array.getDimension(R.styleable.BarChart_desc_right,
				DEFAULT_DESC_RIGHT);
		mDescIconWidth = array.getDimension(R.styleable.BarChart_desc_icon_width,
				DEFAULT_DESC_CIRCLE_RADIUS);
		mDescCircleRight = array.getDimension(R.styleable.BarChart_desc_circle_right,
				DEFAULT_DESC_CIRCLE_RIGHT);
		mBarWidth = array.getDimension(R.styleable.BarChart_bar_width, DEFAULT_BAR_WIDTH);
		mBarLeft = array.getDimension(R.styleable.BarChart_bar_left, DEFAULT_BAR_LEFT);
		mBarTextSize = array.getDimension(R.styleable.BarChart_bar_text_size,
				DEFAULT_AXIS_TEXT_SIZE);
		mBarTextColor = array.getColor(R.styleable.BarChart_bar_text_color,
				DEFAULT_AXIS_TEXT_COLOR);
		mBarTextBottom = array.getDimension(R.styleable.BarChart_bar_text_bottom, 0);
		array.recycle();
	}

	@Override
	protected void init(Context context) {
		super.init(context);
		// Depends on mAxisYHeight and mLatitudeNum already read from attributes; e.g. height 300
		// with 4 gridlines gives a spacing of 300 / 3 = 100.
		mLatitudeOffset = mAxisYHeight / (mLatitudeNum - 1);

		mTitlePaint = buildPaint(Paint.Style.FILL, 0, mTitleTextColor);
		mTitlePaint.setTextSize(mTitleTextSize);
		mAxisPaint = buildPaint(Paint.Style.FILL, 0, mAxisColor);
		mLatitudePaint = buildPaint(Paint.Style.FILL, mLatitudeWidth, mLatitudeColor);
		mAxisTextPaint = buildPaint(Paint.Style.FILL, 0, mAxisTextColor);
		mAxisTextPaint.setTextSize(mAxisTextSize);
		// Blue is only a starting colour; drawBars sets each bar's fill colour before drawing it.
		mBarPaint = buildPaint(Paint.Style.FILL, 0, Color.BLUE);
		// Width and colour are set per bar in drawBars, since each bar can have its own border.
		mBarStrokePaint = buildPaint(Paint.Style.STROKE, 0, 0);
		mBarTextPaint = buildPaint(Paint.Style.FILL, 0, mBarTextColor);
		mBarTextPaint.setTextSize(mBarTextSize);
		mDescIconPaint = buildPaint(Paint.Style.FILL, 0, mBarTextColor);
		mDescIconStrokePaint = buildPaint(Paint.Style.STROKE, 0, mBarTextColor);
		mDescTextPaint = buildPaint(Paint.Style.FILL, 0, mDescTextColor);
		mDescTextPaint.setTextSize(mDescTextSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Later calls paint over earlier ones, so bars cover the gridlines and the legend is drawn
		// last.
		drawTitle(canvas);
		drawAxisX(canvas);
		drawAxisY(canvas);
		drawLatitudeLine(canvas);
		drawLatitudeTitle(canvas);
		drawBars(canvas);
		drawDesc(canvas);
	}

	@Override
	protected int measureHeight(int measureSpec) {
		// measureSpec is ignored; the size comes only from the chart's own geometry.
		return Math.round(getChartHeight());
	}

	@Override
	protected int measureWidth(int measureSpec) {
		return Math.round(getChartWidth());
	}

	/**
	 * 绘制标题
	 * 
	 * @param canvas
	 */
	private void drawTitle(Canvas canvas) {
		if (!isTitleDisplay()) {
			return;
		}
		// Centered horizontally within the chart width; the baseline sits mTitleTop plus the text
		// height below the view top.
		float startX = getChartStartX()
				+ (getChartWidth() - mTitlePaint.measureText(mTitle)) / 2;
		float startY = mTitleTop + measureTextHeight(mTitlePaint, mTitle);
		canvas.drawText(mTitle, startX, startY, mTitlePaint);
	}

	/**
	 * 绘制X轴
	 * 
	 * @param canvas
	 */
	private void drawAxisX(Canvas canvas) {
		// The x axis lies at the bottom of the y axis and spans the bar width plus mAxisXRight.
		float startX = getAxisXStartPosition();
		float startY = getAxisYEndPosition();
		float endX = startX + getXLength();
		float endY = startY;
		canvas.drawLine(startX, startY, endX, endY, mAxisPaint);
	}

	/**
	 * 绘制Y轴
	 * 
	 * @param canvas
	 */
	private void drawAxisY(Canvas canvas) {
		float startX = getAxisXStartPosition();
		float startY = getAxisYStartPosition();
		float endX = startX;
		float endY = startY + getAxisYLength();
		canvas.drawLine(startX, startY, endX, endY, mAxisPaint);
	}

	/**
	 * 绘制纬线
	 * 
	 * @param canvas
	 */
	private void drawLatitudeLine(Canvas canvas) {
		// Index 0 is skipped because that line would coincide with the x axis; lines rise from the
		// axis by mLatitudeOffset per index, so the top one sits mAxisYHeight above it, leaving
		// mAxisYTop of y axis above.
		if (mLatitudeNum == 0) {
			return;
		}
		float startX = getAxisXStartPosition();
		float startY = getAxisYEndPosition();
		float endX = startX + getXLength();
		float endY = startY;
		for (int num = 0; num < mLatitudeNum; num++) {
			if (num == 0) {
				continue;
			}
			endY = startY - mLatitudeOffset * num;
			// The shared paint's path effect is reset every pass, giving dashed lines at odd
			// indices and solid ones at even indices.
			if (num % 2 == 0) {
				mLatitudePaint.setPathEffect(null);
			} else {
				mLatitudePaint.setPathEffect(dashEffect);
			}
			canvas.drawLine(startX, endY, endX, endY, mLatitudePaint);
		}
	}

	/**
	 * 绘制纬线刻度
	 * 
	 * @param canvas
	 */
	private void drawLatitudeTitle(Canvas canvas) {
		if (mLatitudeNum == 0) {
			return;
		}
		float offset = getAxisYEndPosition();
		// Integer division before widening to float; e.g. a top value of 12 over 4 lines gives 4,
		// and labels print as 0.0, 4.0, 8.0, 12.0.
		float value = mLatitudeMaxValue / (mLatitudeNum - 1);
		for (int i = 0; i < mLatitudeNum; i++) {
			float startY = offset - mLatitudeOffset * i;
			String title = "" + i * value;
			float width = mAxisTextPaint.measureText(title);
			// Centers the label inside the y-title column to the left of the y axis.
			float startX = getAxisXStartPosition() - getAxisYTitleWidth()
					+ (getAxisYTitleWidth() - width) / 2;
			// Adding half the text height moves the baseline down so the label is vertically
			// centered on its gridline.
			canvas.drawText(title, startX,
					startY + measureTextHeight(mAxisTextPaint, title) / 2, mAxisTextPaint);
		}
	}

	/**
	 * 绘制条形
	 * 
	 * @param canvas
	 */
	private void drawBars(Canvas canvas) {
		if (CollectionUtils.isEmpty(mBarItems)) {
			return;
		}
		// x轴开始位置
		float startX = getAxisXStartPosition();
		float startY = getAxisYEndPosition();
		float left = startX;
		float right = startX;
		float top = startY;
		float bottom = startY;
		// x轴标题开始位置
		float configX = 0;
		// Group titles start below the x axis line and its mXTitleTop margin.
		float configY = startY + mAxisWidth + mXTitleTop;
		// Pixels per data unit: with spacing 50, top value 12 and 4 lines, 50 / (12 / 3) = 12.5,
		// so a value of 8 reaches 100 pixels above the axis.
		float k = mLatitudeOffset / (mLatitudeMaxValue / (mLatitudeNum - 1f));

		for (BarChartItem model : mBarItems) {
			if (CollectionUtils.isEmpty(model.getItems())) {
				continue;
			}
			// Each group begins with an mBarLeft gap; a group with no items is skipped entirely,
			// so it takes no gap and gets no title.
			left = left + mBarLeft;
			right = left;
			for (BarItem temp : model.getItems()) {
				top = startY - temp.getData() * k;
				right = left + mBarWidth;
				// Bars with values of 0 or less get no fill or border but still take their width
				// and get a value label.
				if (temp.getData() > 0) {
					mBarPaint.setColor(temp.getFillColor());
					canvas.drawRect(left, top, right, bottom, mBarPaint);
					// 边框由路径组成，不绘制底边
					if (temp.getStrokeWidth() > 0) {
						mBarStrokePaint.setStrokeWidth(temp.getStrokeWidth());
						mBarStrokePaint.setColor(temp.getStrokeColor());
						// Insetting by half the stroke width keeps the border inside the filled
						// rectangle; the open path leaves the bottom edge undrawn so it does not
						// cover the x axis.
						float offset = temp.getStrokeWidth() / 2;
						float strokeLeft = left + offset;
						float strokeTop = top + offset;
						float strokeRight = right - offset;
						Path p = new Path();
						p.moveTo(strokeLeft, bottom);
						p.lineTo(strokeLeft, strokeTop);
						p.lineTo(strokeRight, strokeTop);
						p.lineTo(strokeRight, bottom);
						canvas.drawPath(p, mBarStrokePaint);
					}
				}

				String value = "" + temp.getData();
				// 重置画笔属性
				mBarTextPaint.setTextSize(mBarTextSize);
				mBarTextPaint.setColor(temp.getTextColor());
				// The value is centered over its bar with its baseline mBarTextBottom above the
				// bar top.
				float textLeft = left + (mBarWidth - mBarTextPaint.measureText(value)) / 2;
				canvas.drawText(value, textLeft, top - mBarTextBottom, mBarTextPaint);
				left = right;
			}
			// x轴条码附属标题
			float bw = mAxisTextPaint.measureText(model.getTitle());
			// 当前位置 = left + (条形总宽度-标题宽度)/2
			configX = left - mBarWidth * model.getItems().size()
					+ (mBarWidth * model.getItems().size() - bw) / 2f;
			// After the inner loop left is the right edge of the group's last bar, so subtracting
			// the group width finds its start; e.g. start 100, two bars of 50 and a title 30 wide
			// give left 200 and x = 100 + (100 - 30) / 2 = 135.
			canvas.drawText(model.getTitle(), configX,
					configY + mBarTextMaxHeight, mAxisTextPaint);
		}
	}

	/**
	 * 绘制描述
	 * 
	 * @param canvas
	 */
	private void drawDesc(Canvas canvas) {
		if (CollectionUtils.isEmpty(mDescItems)) {
			return;
		}
		// 整个描述按照自定义的间隔计算
		float descs = mDescItems.size() * (mDescIconWidth + mDescCircleRight)
				+ (mDescItems.size() - 1) * mDescRight;
		// The total legend width is icon plus icon gap per item, spacing between items, plus all
		// title widths; e.g. two items with 10 for each spacing and titles 40 and 60 wide give 2 ×
		// 20 + 10 + 100 = 150, which is then centered in the chart width below the group-title
		// band.
		for (BarChartDescItem item : mDescItems) {
			descs += mDescTextPaint.measureText(item.getTitle());
		}
		float w = getChartWidth();
		// 居中状态下的开始位置
		float startX = getChartStartX() + (w - descs) / 2;
		// 居中状态下的开始位置
		float startY = getAxisYEndPosition() + getAxisXTitleHeight() + mDescTop;
		float endX = startX;
		for (BarChartDescItem item : mDescItems) {
			mDescIconPaint.setColor(item.getFillColor());
			// Square icon of side mDescIconWidth; the border, when present, is drawn over the same
			// rectangle.
			canvas.drawRect(startX, startY, startX + mDescIconWidth,
					startY + mDescIconWidth, mDescIconPaint);
			if (item.getStrokeWidth() > 0) {
				mDescIconStrokePaint.setStrokeWidth(item.getStrokeWidth());
				mDescIconStrokePaint.setColor(item.getStrokeColor());
				canvas.drawRect(startX, startY, startX + mDescIconWidth,
						startY + mDescIconWidth, mDescIconStrokePaint);
			}
			// Text follows the icon after mDescCircleRight, and the next item starts mDescRight
			// after the text ends.
			endX = startX + mDescIconWidth + mDescCircleRight;
			canvas.drawText(item.getTitle(), endX,
					startY + mDescTitleMaxHeight, mDescTextPaint);
			startX = endX + mDescTextPaint.measureText(item.getTitle()) + mDescRight;
		}
	}

	/**
	 * 获取图表总的宽度
	 * 
	 * @return
	 */
	private float getChartWidth() {
		// Chart width is the y-title column plus the axis width plus the x length.
		return getXLength() + getAxisYTitleWidth() + mAxisWidth;
	}

	/**
	 * 获取图表总的高度
	 * 
	 * @return
	 */
	private float getChartHeight() {
		// Sections stacked from the top: title, y axis, axis width, x-axis title band and legend.
		return getTitleHeight()
				+ (getAxisYLength() + mAxisWidth + getAxisXTitleHeight())
				+ getDescHeight();
	}

	/**
	 * 获取图表起始X位置，默认居中
	 */
	private float getChartStartX() {
		// Horizontal start that centers the chart in the view's actual width; there is no vertical
		// counterpart.
		return (getWidth() - getChartWidth()) / 2;
	}

	/**
	 * 获取标题高度
	 * 
	 * @return
	 */
	private float getTitleHeight() {
		if (isTitleDisplay()) {
			// Adds the font's descent below the baseline so descenders are not clipped.
			return mTitleTop + mTitleBottom + measureTextHeight(mTitlePaint, mTitle)
					+ mTitlePaint.getFontMetrics().bottom;
		}
		return 0f;
	}

	private float getDescHeight() {
		// Counted even when no legend items are set, in which case mDescTitleMaxHeight keeps its
		// last value.
		return mDescTop + mDescTitleMaxHeight + mDescTextPaint.getFontMetrics().bottom;
	}

	/**
	 * 获取X轴开始点的绘制位置
	 */
	private float getAxisXStartPosition() {
		// Half the axis width is added to the y-title column so the y axis sits centered in the
		// axis-width strip.
		return getChartStartX() + getAxisYTitleWidth() + mAxisWidth / 2;
	}

	private void calculateAsisXLength() {
		if (CollectionUtils.isEmpty(mBarItems)) {
			mAxisXLength = DEFAULT_AXIS_X_LENGTH;
			return;
		}
		mAxisXLength = 0;
		// Allows room for two bars per group plus one mBarLeft gap each; e.g. 3 groups, width 50,
		// gap 20 give 300 + 60 = 360.
		mAxisXLength += 2 * mBarItems.size() * mBarWidth;
		mAxisXLength += mBarItems.size() * mBarLeft;
	}

	/**
	 * 获取X轴绘制长度
	 */
	private float getXLength() {
		return mAxisXLength + mAxisXRight;
	}

	/**
	 * 获取X轴结束点的绘制位置
	 */
	private float getAxisXEndPosition() {
		return getAxisXStartPosition() + getXLength();
	}

	private float getAxisXTitleHeight() {
		// Group-title band: its margins, the tallest group title and the axis font's descent.
		return mXTitleTop + mXTitleBottom + mBarTextMaxHeight
				+ mAxisTextPaint.getFontMetrics().bottom;
	}

	/**
	 * 获取Y轴开始点的绘制位置
	 */
	private float getAxisYStartPosition() {
		return getTitleHeight();
	}

	/**
	 * 获取Y轴绘制长度
	 */
	private float getAxisYLength() {
		// The y axis runs mAxisYTop above the top gridline.
		return mAxisYHeight + mAxisYTop;
	}

	/**
	 * 获取Y轴结束点的绘制位置
	 */
	private float getAxisYEndPosition() {
		return getAxisYStartPosition() + getAxisYLength();
	}

	/**
	 * 获取y轴标题所宽度
	 * 
	 * @return
	 */
	private float getAxisYTitleWidth() {
		return mYTitleWidth;
	}

	/**
	 * 标题信息是否显示
	 * 
	 * @return
	 */
	private boolean isTitleDisplay() {
		// A title made only of whitespace counts as absent, which also removes its height from the
		// layout.
		return mTitle != null && mTitle.trim().length() > 0;
	}

	/**
	 * 计算条形设置
	 */
	private void calculateAboutBars() {
		if (CollectionUtils.isEmpty(mBarItems)) {
			return;
		}
		// Reset so the heights of a previous data set do not carry over.
		mBarTextMaxHeight = 0;
		// 计算数据的最大值
		float maxData = 0;
		for (BarChartItem model : mBarItems) {
			for (BarItem temp : model.getItems()) {
				maxData = Math.max(temp.getData(), maxData);
			}
			mBarTextMaxHeight = Math.max(mBarTextMaxHeight,
					measureTextHeight(mAxisTextPaint, model.getTitle()));
		}
		// 设置最大值为三的倍数
		if (maxData > 0 && maxData % 3 == 0) {
			// A positive maximum that is already a multiple of 3 is kept as it is.
			mLatitudeMaxValue = Math.round(maxData);
		} else {
			// Otherwise the value rounds to the nearest multiple of 3 and one more step is added:
			// 10 gives (3 + 1) × 3 = 12, 11 gives (4 + 1) × 3 = 15, 0 gives 3.
			mLatitudeMaxValue = (Math.round(maxData / 3f) + 1) * 3;
		}
		// 设置最大值为分割数的倍数
		if (mLatitudeMaxValue % (mLatitudeNum - 1) != 0) {
			mLatitudeMaxValue = mLatitudeMaxValue
					- mLatitudeMaxValue % (mLatitudeNum - 1) + (mLatitudeNum - 1) * 3;
		}
	}

	/**
	 * 计算条形描述设置
	 */
	private void calculateAboutBarDescs() {
		if (CollectionUtils.isEmpty(mDescItems)) {
			return;
		}
		// An empty list returns before this, keeping the previous height.
		mDescTitleMaxHeight = 0;
		for (BarChartDescItem item : mDescItems) {
			mDescTitleMaxHeight = Math.max(mDescTitleMaxHeight,
					measureTextHeight(mDescTextPaint, item.getTitle()));
		}
	}
}
