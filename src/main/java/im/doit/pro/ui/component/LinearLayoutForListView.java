package im.doit.pro.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * Vertical LinearLayout filled from an adapter, for short lists inside a scrolling view.
 */
public class LinearLayoutForListView extends LinearLayout {
    private View.OnClickListener mOnItemClickListener;

    public LinearLayoutForListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Adds one child per adapter item; callers clear old rows with removeAllViews first.
     */
    public void setAdapter(Adapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // No convertView is passed, so the adapter builds every row anew.
            View view = adapter.getView(i, null, this);
            if (mOnItemClickListener != null) {
                // All rows share one listener, which must tell them apart by the clicked view.
                // Rows added earlier keep the old listener.
                view.setOnClickListener(mOnItemClickListener);
            }
            addView(view);
        }
    }

    public void setOnItemClickLinstener(View.OnClickListener listener) {
        mOnItemClickListener = listener;
    }
}
