package im.doit.pro.ui.component.pullrefresh;

import android.view.View;

/** Internal class used for compatibility actions */
class CompatBase {

    /**
     * Does nothing, so callers get no fade effect through this path and the view's alpha stays
     * unchanged.
     */
    static void setAlpha(View view, float alpha) {
        // NO-OP
    }

    /**
     * Runs the runnable about 10 ms later through the view's message queue rather than on the next
     * animation frame.
     */
    static void postOnAnimation(View view, Runnable runnable) {
        view.postDelayed(runnable, 10);
    }
}
