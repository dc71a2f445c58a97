/*
 * A single method with no arguments and no result, so implementations supply the action to run.
 */
package im.doit.pro.activity.listener;

public interface OnSwipeLeftListener {

    void onSwipeLeft();

}
