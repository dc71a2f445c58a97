/*
 * Image view that draws its image clipped to the largest centred circle. While setMask(true) is in
 * effect, it also paints translucent black over that circle.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its bitmap cut to a circle, darkened while masked.
 */
public class DRoundedBitmapImageView extends ImageView {
    private Path mClipPath = new Path();
    private Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mMask = false;

    public DRoundedBitmapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint.setColor(0x66000000);
    }

    public void setMask(boolean mask) {
        mMask = mask;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        mClipPath.reset();
        mClipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // save and restore bracket the clip, so later drawing on the same canvas is not cut to the
        // circle. The mask's drawPaint fills only the clipped circle.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        if (mMask) {
            canvas.drawPaint(mMaskPaint);
        }
        canvas.restore();
    }
}
