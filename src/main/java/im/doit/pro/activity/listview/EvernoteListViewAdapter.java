/*
 * Adapter that shows media items as rows, each with a title and an optional delete button. Tapping
 * a title opens the notes viewer, and tapping delete removes the item after a confirm dialog.
 * getView builds each row once and wires its listeners, then on every bind stores the row's
 * position and Media as view tags for those listeners to read. Deletion runs in order: the delete
 * tap saves the Media in mCurrentMedia, and the dialog's remove button calls removeTaskEvernote.
 * Both taps stop at a dialog for users who are not pro.
 */
package im.doit.pro.activity.listview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.activity.ViewNotesActivity;
import im.doit.pro.model.Media;
import im.doit.pro.ui.component.DMessageDialog;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class EvernoteListViewAdapter extends BaseAdapter {

  public interface OnRemoveClickListener {
    void onRemove(Media media);
  }

  /**
   * Same list object the caller passed in, so removals here change the caller's list too.
   */
  protected ArrayList<Media> mMedias;
  protected Activity mActivity;
  /**
   * Set by a delete tap and read when the dialog's remove button fires; it is cleared back to null
   * after a removal.
   */
  protected Media mCurrentMedia;

  private OnRemoveClickListener mRemoveListener;
  protected boolean mIsEditable;

  public void setOnRemoveClickListener(OnRemoveClickListener listener) {
    mRemoveListener = listener;
  }

  public EvernoteListViewAdapter(Activity activity, ArrayList<Media> medias, boolean isEditable) {
    mActivity = activity;
    mMedias = medias;
    mIsEditable = isEditable;
  }

  @Override
  public int getCount() {
    // A null or empty list gives zero rows, so no position is ever requested from a null list.
    return CollectionUtils.isEmpty(mMedias) ? 0 : mMedias.size();
  }

  @Override
  public Media getItem(int position) {
    return mMedias.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    EvernoteViewHolder holder;
    if (convertView != null) {
      // A reused row already has the listeners it got when it was built, so only its content is
      // rebound.
      holder = (EvernoteViewHolder) convertView;
    } else {
      holder = buildViewHolder();
      initItemListener(holder);
    }
    // Runs for new and reused rows alike and refreshes the tags that the click listeners depend
    // on.
    setViewContent(position, holder);

    return holder;
  }

  protected EvernoteViewHolder buildViewHolder() {
    return new EvernoteViewHolder(mActivity);
  }

  protected void initItemListener(EvernoteViewHolder holder) {
    // Edit mode is fixed at construction, so every row of one adapter either shows or hides the
    // delete button.
    if (mIsEditable) {
      holder.deleteBtn.setVisibility(View.VISIBLE);
      holder.deleteBtn.setOnClickListener(onDeleteEvernoteNoteClick);
    } else {
      holder.deleteBtn.setVisibility(View.GONE);
    }

    holder.titleView.setOnClickListener(onViewEvernoteClick);
  }

  protected void setViewContent(int position, EvernoteViewHolder holder) {
    Media media = getItem(position);
    holder.titleView.setTag(position);
    holder.titleView.setText(media.getTitle());
    holder.deleteBtn.setTag(media);
  }

  protected class EvernoteViewHolder extends RelativeLayout {
    public TextView titleView;
    public ImageView deleteBtn;

    public EvernoteViewHolder(Context context) {
      super(context);
      View.inflate(context, R.layout.layout_listview_detail_evernote_item, this);

      titleView = (TextView) findViewById(R.id.evernote_title);
      deleteBtn = (ImageView) findViewById(R.id.evernote_delete_btn);
    }

  }

  private View.OnClickListener onViewEvernoteClick = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      if (UserUtils.isNotPro()) {
        AlertDialogUtils.showJustForProDialog(mActivity);
        return;
      }

      // The tag holds the boxed position set in setViewContent; for example, row 2 gives index 2.
      int index = Integer.parseInt(v.getTag().toString());
      // Collects every media URL in list order, so the viewer gets the whole list plus the
      // starting index.
      String[] taskEvernotes = new String[mMedias.size()];
      int i = 0;
      for (Media media : mMedias) {
        taskEvernotes[i] = media.getUrl();
        i++;
      }
      Intent intent = new Intent(mActivity, ViewNotesActivity.class);
      intent.putExtra("position", index);
      intent.putExtra("shared_urls", taskEvernotes);
      mActivity.startActivity(intent);
    }
  };

  private View.OnClickListener onDeleteEvernoteNoteClick = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      if (UserUtils.isNotPro()) {
        AlertDialogUtils.showJustForProDialog(mActivity);
        return;
      }

      mCurrentMedia = (Media) v.getTag();
      showRemoveEvernoteNoteDialog();
    }
  };

  private void showRemoveEvernoteNoteDialog() {
    Bundle dialogArgs = new Bundle();
    dialogArgs.putInt("dialog_message", R.string.remove_note_msg);
    // The positive button is the cancel action and the negative button removes, so removal is
    // wired to the negative click below.
    dialogArgs.putInt("dialog_positive_button", R.string.cancel);
    dialogArgs.putInt("dialog_negative_button", R.string.remove);

    DMessageDialog dialog = AlertDialogUtils.createDialog(mActivity, dialogArgs);
    dialog.setOnNegativeButtonClickListener(onRemoveEvernoteClick);
    dialog.show(mActivity.getFragmentManager(), "remove note dialog");
  }

  private DMessageDialog.OnButtonClickListener onRemoveEvernoteClick = new DMessageDialog.OnButtonClickListener() {

    @Override
    public void onClick(View view) {
      removeTaskEvernote();
    }
  };

  private void removeTaskEvernote() {
    // Removes the item before notifying, so the listener sees the list without it.
    mMedias.remove(mCurrentMedia);
    if (mRemoveListener != null) {
      mRemoveListener.onRemove(mCurrentMedia);
    }
    mCurrentMedia = null;
  }

}
