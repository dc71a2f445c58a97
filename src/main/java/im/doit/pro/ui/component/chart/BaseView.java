/*
 * Abstract chart view that routes every constructor to the three-argument one, which calls
 * initAttributes and then init as hooks for subclasses. It sizes itself through the subclass's
 * measureWidth and measureHeight. buildPaint and measureTextHeight are helpers for subclass
 * drawing code.
 */
package im.doit.pro.ui.component.chart;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the charts: reads attributes, then builds paints in init, and sizes itself from the chart content.
 */
public abstract class BaseView extends View {

    public BaseView(Context context) {
        this(context, null, 0);
    }

    public BaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // These hooks run inside the super-constructor chain, before any subclass field
        // initializers. An override must therefore not rely on such fields already holding their
        // values, and anything it assigns to a field that has an initializer is overwritten
        // afterwards.
        initAttributes(attrs, defStyle);
        init(context);
    }

    protected void initAttributes(AttributeSet attrs, int defStyle) {
    }

    protected void init(Context context) {
    }

    protected abstract int measureWidth(int measureSpec);

    protected abstract int measureHeight(int measureSpec);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    protected Paint buildPaint(Paint.Style style, int strokeWidth, int color) {
        return buildPaint(style, (float) strokeWidth, color);
    }

    protected Paint buildPaint(Paint.Style style, float strokeWidth, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        return paint;
    }

    /**
     * Returns the height of the tight bounds of the given glyphs, not the font's line height, so
     * the result varies with the text.
     */
    protected float measureTextHeight(Paint paint, String text) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }
}
