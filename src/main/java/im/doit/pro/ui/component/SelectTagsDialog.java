/*
 * Shows a multi-choice tag picker that lists every stored tag. The user can toggle up to
 * MAX_SELECTED names, create a new tag inline, or clear the choice. mTags backs the list adapter
 * and holds two null placeholders in front of the stored tags: position 0 is the inline add row
 * and position 1 is the unset row. Selection lives in mSelectedTags as tag names, and every change
 * calls refreshView to redraw the rows. OK reports the names to the listener, the unset row
 * reports null and closes at once, and Cancel closes without reporting.
 */
package im.doit.pro.ui.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Tag;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.UUID;

public class SelectTagsDialog {


	/**
	 * Holds names, not Tag objects, of the selected tags; the click and add handlers cap it at
	 * MAX_SELECTED.
	 */
	private ArrayList<String> mSelectedTags = new ArrayList<String>();
	private ArrayList<Tag> mTags = new ArrayList<Tag>();

	private Activity mActivity;
	private Dialog mDialog;
	private LayoutInflater mInflater;

	private OnSelectTagFinishListner onSelectTagFinishListner;

	private TextView titleView;
	private LinearLayoutForListView listView;
	private ListAdapter listAdapter;
	private Button cancelBtn;
	private Button okBtn;

	public void setOnSelectTagFinishListner(OnSelectTagFinishListner onSelectTagFinishListner) {
		this.onSelectTagFinishListner = onSelectTagFinishListner;
	}

	public SelectTagsDialog(Activity activity) {
		this.mActivity = activity;
		this.mInflater = LayoutInflater.from(mActivity);
	}

	/**
	 * initData must run before the views are built because the adapter reads mTags; the buttons
	 * are wired afterwards since they are bound while building the views.
	 */
	public void showDialog(ArrayList<String> selectedTagNames) {
		initData(selectedTagNames);
		initViewAndViewContent();
		cancelBtn.setOnClickListener(onCancalClick);
		okBtn.setOnClickListener(onOKClick);
	}

	private void initViewAndViewContent() {
		mDialog = new Dialog(mActivity, R.style.Theme_Doit_Light_Dialog);
		View v = mInflater.inflate(R.layout.dialog_with_multiple_choice_linearlayout_for_listview, null, false);
		titleView = (TextView) v.findViewById(androidx.media.R.id.title);
		listView = (LinearLayoutForListView) v.findViewById(R.id.list_view);
		cancelBtn = (Button) v.findViewById(R.id.cancel_btn);
		okBtn = (Button) v.findViewById(R.id.ok_btn);
		titleView.setText(R.string.tag);

		listView.setOnItemClickLinstener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The index comes from the tag that getView sets on each row.
				int index = Integer.parseInt(view.getTag().toString());
				// Index 0 is the add row; clicks on it outside the text field are ignored.
				if (index == 0) {
					return;
				}
				Tag tag = mTags.get(index);
				// Index 1 is the null "unset" row.
				if (tag == null) {
                    // Unset: clear the selection and finish
                    mSelectedTags.clear();
                    refreshView();
                    if (onSelectTagFinishListner != null) {
                        // The listener gets null here rather than an empty list.
                        onSelectTagFinishListner.finish(null);
                    }
                    dismissDialog();
                    return;
                }
				// At the cap, clicks on unselected tags are ignored, but clicking a selected one
				// still removes it; with five names selected, clicking a sixth tag does nothing.
				if (mSelectedTags.size() >= MAX_SELECTED && !mSelectedTags.contains(tag.getName())) {
					return;
				}

				if (!mSelectedTags.contains(tag.getName())) {
					mSelectedTags.add(tag.getName());
				} else {
					mSelectedTags.remove(tag.getName());
				}
				refreshView();
			}
		});
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		mDialog.setContentView(v);
		mDialog.show();
	}

	private void refreshView() {
		// Rows are dropped and the same adapter is re-attached, which is how every selection
		// change here redraws the list.
		listView.removeAllViews();
        listView.setAdapter(listAdapter);
	}

	private void initData(ArrayList<String> selectedTagNames) {
		mSelectedTags.clear();
		if (CollectionUtils.isNotEmpty(selectedTagNames)) {
			mSelectedTags.addAll(selectedTagNames);
		}
		mTags.clear();
		// Placeholders for the "add" row and the "unset" row
		mTags.add(null);
		mTags.add(null);
		// Stored tags follow the two placeholders, so stored tag k sits at position k + 2.
		mTags.addAll(DoitApp.persist().tagDao.findAll());
	}

	private static final int MAX_SELECTED = 5;
	private android.view.View.OnClickListener onCancalClick = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissDialog();
		}
	};
	private android.view.View.OnClickListener onOKClick = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (onSelectTagFinishListner != null) {
				// The listener receives the dialog's own mSelectedTags list, which initData clears
				// and refills on the next showDialog.
				onSelectTagFinishListner.finish(mSelectedTags);
			}
			dismissDialog();
		}
	};

	private class ListAdapter extends BaseAdapter {

		private final int TYPE_ADD = 0;
		private final int TYPE_ITEM = 1;

		private abstract class ViewHolder extends RelativeLayout {

			public ViewHolder(Context context) {
				super(context);
			}

			public abstract void setViewContent(int index);

		}

		private class TagViewHolder extends ViewHolder {

			public TextView nameTV;

			public TagViewHolder(Context context) {
				super(context);
				inflate(context, R.layout.dialog_with_listview_item, this);
				nameTV = (TextView) findViewById(R.id.name);
			}

			@Override
			public void setViewContent(int index) {

				Tag tag = getItem(index);
				String name = null;
				boolean selected = false;
				int drawable = R.drawable.icon_pop_tag;
                if (tag == null) {
                    // The unset row shows as selected exactly when no tag names are selected.
                    selected = CollectionUtils.isEmpty(mSelectedTags);
                    name = ViewUtils.getText(R.string.unset);
                    drawable =  R.drawable.icon_pop_tag_unset;
                } else {
                	name = tag.getName();
                    selected = mSelectedTags.contains(name);
                }
				nameTV.setText(name);
				nameTV.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getDrawable(drawable), null, null, null);
				setSelected(selected);
			}

		}

		private class AddTagViewHolder extends ViewHolder {

			public NoEnterEditText addView;

			public AddTagViewHolder(Context context) {
				super(context);
				inflate(context, R.layout.dialog_with_listview_add_item, this);
				findViewById(androidx.media.R.id.icon).setVisibility(GONE);
				addView = (NoEnterEditText)findViewById(R.id.add);
                addView.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(ViewUtils.getInteger(R.integer.tag_name_max_length))
                });
				addView.setHint(R.string.new_tag);
				addView.setOnDoneListener(new NoEnterEditText.OnDoneListener() {
					@Override
					public void done(EditText editText) {
						final String tagName = editText.getText().toString();
						if(StringUtils.isNotEmpty(tagName)){
							// When ToastUtils.tagExist returns true the handler stops, leaving the
							// typed text in place.
							if(ToastUtils.tagExist(null,tagName))
								return;
							editText.setText(null);
							editText.clearFocus();
							ViewUtils.hideSoftKeyboard(editText);
							Tag tag = new Tag();
							tag.setUuid(UUID.randomUUID().toString());
							tag.setName(tagName);
							DoitApp.persist().tagDao.createAndSaveLog(tag);
							// Inserting at 2 puts the new tag directly below the add and unset
							// rows, ahead of the stored tags.
							mTags.add(2,tag);
							// The new tag is auto-selected only while fewer than MAX_SELECTED
							// names are chosen, but it is saved either way.
							if(mSelectedTags.size()<MAX_SELECTED){
								mSelectedTags.add(tag.getName());
							}
							refreshView();
						}
					}
				});

			}

			/**
			 * The add row has no per-position content to refresh.
			 */
			@Override
			public void setViewContent(int index) {
			}

		}

		@Override
		public int getItemViewType(int position) {
			// Position 0 gets the add-row view type; every other position gets the tag-row type.
			return position == 0 ? TYPE_ADD : TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {

			return 2;
		}

		@Override
		public int getCount() {

			return CollectionUtils.isEmpty(mTags) ? 0 : mTags.size();
		}

		@Override
		public Tag getItem(int position) {

			return mTags.get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			int type = getItemViewType(index);
			ViewHolder holdler = null;
			if (convertView == null) {
				if (type == TYPE_ADD) {
					holdler = new AddTagViewHolder(mActivity);
				} else {
					holdler = new TagViewHolder(mActivity);
				}
			} else {
				holdler = (ViewHolder) convertView;
			}
			// The position is stored as the view tag so the item click handler can map a click
			// back to mTags.
			holdler.setTag(index);
			holdler.setViewContent(index);
			return holdler;
		}

	}


	private void dismissDialog() {
		// Does nothing before the first showDialog; otherwise it hides the keyboard opened by the
		// add field before closing.
		if (mDialog != null) {
			View view = mDialog.findViewById(R.id.add);
			if (view != null && view instanceof EditText) {
				ViewUtils.hideSoftKeyboard((EditText) view);
			}
			mDialog.dismiss();
		}
	}

	public interface OnSelectTagFinishListner {
		/**
		 * Receives the selected names on OK, or null when the unset row is picked.
		 */
		public void finish(ArrayList<String> tags);
	}
}
