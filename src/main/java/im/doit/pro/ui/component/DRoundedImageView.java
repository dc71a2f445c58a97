/*
 * Image view that draws a circular border ring under its image and, while masked, a translucent
 * black disc over it. The ring is stroked 2dp wide in the avatar border colour unless
 * setBorderColor replaces that colour.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.v4.R;

/**
 * Round border ring around an avatar's initial, darkened while masked.
 */
public class DRoundedImageView extends ImageView {
    private Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mMask = false;

    public DRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setColor(ViewUtils.getColor(R.color.avatar_border_color));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mMaskPaint.setColor(0x66000000);
    }

    public void setBorderColor(int borderColor) {
        mBorderPaint.setColor(borderColor);
        invalidate();
    }

    public void setMask(boolean mask) {
        mMask = mask;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // The stroke straddles the path, so the radius shrinks by half the stroke: a 100 px view
        // at density 2 has stroke 4 and radius 48, which keeps the ring between 46 and 50 px. The
        // ring is drawn before super.onDraw so the image lies on top of it.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - mBorderPaint.getStrokeWidth() / 2, mBorderPaint);
        super.onDraw(canvas);
        if (mMask) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mMaskPaint);
        }
    }
}
