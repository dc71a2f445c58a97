/*
 * A single-method interface that hands implementations an Android View and expects no result back.
 */
package im.doit.pro.activity.listener;

import android.view.View;

public interface OnLayoutClickListener {

    void click(View v);

}
