/*
 * A single-method interface that gives implementations one boolean flag and expects no result
 * back.
 */
package im.doit.pro.activity.listener;

public interface OnCompleteGoalFinishListener {

    void click(boolean canComplete);

}
