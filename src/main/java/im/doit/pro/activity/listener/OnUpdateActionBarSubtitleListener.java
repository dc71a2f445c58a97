/*
 * A single-method interface that passes one String to implementations and expects no result back.
 */
package im.doit.pro.activity.listener;

public interface OnUpdateActionBarSubtitleListener {

    void updateActionBarSubTitle(String subTitle);

}
