/*
 * Layout that tells registered listeners the soft keyboard has appeared or gone away, judging from
 * a change in height at each measure pass.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Reports the soft keyboard showing or hiding, seen as this layout being measured shorter or taller.
 */
public class KeyboardDetectorRelativeLayout extends RelativeLayout {

    public interface IKeyboardChanged {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    private ArrayList<IKeyboardChanged> mListeners = new ArrayList<IKeyboardChanged>();

    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
        mListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int actualHeight = getHeight();
        // Compares the height from the last layout with the height now offered: 1800 now against
        // 1000 offered means the layout is shrinking, taken as the keyboard shown. Hidden is
        // reported only when actualHeight is above 0, because getHeight is 0 before the first
        // layout. Listeners fire on every measure pass in which the two heights differ.
        if (actualHeight > proposedHeight) {
            for (IKeyboardChanged listener : mListeners) {
                listener.onKeyboardShown();
            }
        } else if (actualHeight < proposedHeight && actualHeight > 0) {
            for (IKeyboardChanged listener : mListeners) {
                listener.onKeyboardHidden();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
