/*
 * A TextView that reads a boolean from the first attribute of the ListAttributeItem styleable and
 * exposes it through isAlignRight; the view does not change its own layout based on it.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import im.doit.pro.v4.R;

public class DListItemAttributeTextView extends TextView {

    private boolean alignRight = false;

    public DListItemAttributeTextView(Context context) {
        this(context, null);
    }

    public DListItemAttributeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public DListItemAttributeTextView(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);

        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ListAttributeItem, 0, 0);
            // This is false when the attribute is absent or when the view is built in code without
            // attributes.
            alignRight = a.getBoolean(0, false);
            a.recycle();
        }
    }

    public boolean isAlignRight() {
        return alignRight;
    }
}
