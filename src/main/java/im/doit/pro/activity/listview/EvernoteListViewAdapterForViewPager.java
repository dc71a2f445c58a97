/*
 * Subclass of the media-list adapter that differs only in the row it builds: buildViewHolder
 * returns a holder whose title gets a left padding taken from a dimension resource.
 */
package im.doit.pro.activity.listview;

import android.app.Activity;
import android.content.Context;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Media;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class EvernoteListViewAdapterForViewPager extends EvernoteListViewAdapter {

  public EvernoteListViewAdapterForViewPager(Activity activity, ArrayList<Media> medias,
      boolean isEditable) {
    super(activity, medias, isEditable);
  }

  @Override
  protected EvernoteViewHolder buildViewHolder() {
    return new ViewHolder(mActivity);
  }

  private class ViewHolder extends EvernoteListViewAdapter.EvernoteViewHolder {

    public ViewHolder(Context context) {
      super(context);

      // Although named for the right side, this value is applied as the title's left padding; top,
      // right and bottom padding are set to zero.
      int rightPadding =
          (int) ViewUtils.getDimens(R.dimen.project_detail_evernote_item_padding_right);
      titleView.setPadding(rightPadding, 0, 0, 0);
    }
  }

}
