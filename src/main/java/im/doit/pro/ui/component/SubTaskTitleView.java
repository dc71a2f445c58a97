/*
 * Extends NoEnterEditText for a sub-task title. It adds a custom "completed" drawable state while
 * mIsComplete is set, and refreshes a state-dependent shadow color whenever the drawable state
 * changes. It also shrinks its text to 14sp while empty and uses 16sp once it holds text.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;

import im.doit.pro.v4.R;

/**
 * Sub-task title field with a "completed" drawable state and a smaller text
 * size while it is empty.
 */
public class SubTaskTitleView extends NoEnterEditText {

    private boolean mIsComplete = false;

    /**
     * The extra drawable state merged in while the title is complete. onCreateDrawableState
     * reserves one slot for it.
     */
    private final int[] COMPLETED = {R.attr.completed };

    private ColorStateList mShadowColors;

    private float mShadowDx;

    private float mShadowDy;

    private float mShadowRadius;

    private int mInputType;

    private int mHintTextSize = 14;

    private int mRealTextSize = 16;

    public SubTaskTitleView(Context context) {
        super(context);
        setTextSize();
    }

    public SubTaskTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize();
    }

    public SubTaskTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextSize();
    }

     /**
      * Does nothing unless shadow colors are set. Otherwise it uses the color for the current
      * drawable state, defaulting to 0.
      */
     private void updateShadowColor() {
     if (mShadowColors != null) {
     setShadowLayer(mShadowRadius, mShadowDx, mShadowDy,
     mShadowColors.getColorForState(getDrawableState(), 0));
     invalidate();
     }
     }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateShadowColor();
    }

    /**
     * Only stores the flag. The completed state appears the next time the drawable state is built.
     */
    public void setComplete(boolean complete) {
        mIsComplete = complete;
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that merging the single COMPLETED attribute fits in the
        // returned array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mIsComplete) {
            mergeDrawableStates(drawableState, COMPLETED);
        }
        return drawableState;
    }

    /**
     * Sets whether the text can be changed by the user by switching the
     * widget's input type.
     * 
     * @param enable True if the text can be changed by the user.
     */
    @Override
    public void setEditable(boolean enable) {
        // If not previously set, remember the original input type
        if (mInputType == 0) {
            mInputType = getInputType();
        }

        if (enable) {
            setInputType(mInputType);
        } else {
            // TYPE_NULL blocks typing. Enabling again restores the input type captured on the
            // first call.
            setInputType(InputType.TYPE_NULL);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The size is chosen before the base handling, so an edit that empties or fills the field
        // switches size right away.
        setTextSize();
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    /**
     * Picks 14sp when the text is null or empty, and 16sp otherwise. Each constructor calls it so
     * the starting size matches the starting text.
     */
    private void setTextSize() {
        Editable text = getText();
        if (text == null || text.toString().length() == 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, mHintTextSize);
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, mRealTextSize);
        }
    }
}
