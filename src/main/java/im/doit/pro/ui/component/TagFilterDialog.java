/*
 * Shows a multiple-choice dialog for filtering by tag. The list starts with fixed "All" and
 * "Untagged" rows, followed by the caller's tags, so tag rows are offset by two. Tapping a fixed
 * row reports that choice to the listener and closes the dialog at once. Tapping a tag toggles it
 * in the selection, which is reported only when OK is pressed. Check marks are rebuilt from
 * mIsAll, mIsUntagged and mSelectedTags each time a row is bound.
 */
package im.doit.pro.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.ui.model.TagFilter;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class TagFilterDialog {

    private Context mContext;

    private LayoutInflater mInflater;

    private Dialog mDialog;

    private Button cancelBtn;

    private Button okBtn;

    private ListView listView;

    private TextView titleView;

    /**
     * Checked state of the "All" row: true when no tags are selected and untagged is off.
     */
    private boolean mIsAll;

    private boolean mIsUntagged;

    /**
     * Names of the ticked tags, handed as-is to selectTagsComplete.
     */
    private ArrayList<String> mSelectedTags = new ArrayList<String>();

    /**
     * Row labels: index 0 is "All", index 1 is "Untagged", then the caller's tags.
     */
    private ArrayList<String> mTags = new ArrayList<String>();

    private ListAdapter listAdapter;

    private OnTagFilterFinishListener onTagFilterFinishListner;

    public void setOnTagFilterFinishListener(OnTagFilterFinishListener l) {
        onTagFilterFinishListner = l;
    }

    public TagFilterDialog(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Each call loads the filter, builds and shows a new Dialog, then attaches the click listeners
     * to that dialog's views.
     */
    public void showDialog(TagFilter mFilter, ArrayList<String> tags) {
        initData(mFilter, tags);
        initViewAndViewContent();
        this.listView.setOnItemClickListener(onItemClick);
        this.cancelBtn.setOnClickListener(onCancalClick);
        this.okBtn.setOnClickListener(onOKClick);
    }

    private void initViewAndViewContent() {
        mDialog = new Dialog(mContext, R.style.Theme_Doit_Light_Dialog);
        View view = mInflater.inflate(R.layout.dialog_with_multiple_choice_listview, null, false);
        titleView = (TextView) view.findViewById(R.id.title);
        cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
        okBtn = (Button) view.findViewById(R.id.ok_btn);

        titleView.setText(R.string.tag_filter);

        listView = (ListView) view.findViewById(R.id.list_view);
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);

        mDialog.setContentView(view);
        mDialog.show();
    }

    /**
     * Copies the filter's tags into the selection. mIsUntagged is assigned only when a filter is
     * given. For example, a filter with no tags and untagged off leaves mIsAll true.
     */
    private void initData(TagFilter mFilter, ArrayList<String> tags) {
        mSelectedTags.clear();
        if (mFilter != null) {
            if (CollectionUtils.isNotEmpty(mFilter.getTags())) {
                mSelectedTags.addAll(mFilter.getTags());
            }
            this.mIsUntagged = mFilter.isUntagged();
        }

        this.mIsAll = CollectionUtils.isEmpty(mSelectedTags) && !mIsUntagged;

        mTags.clear();
        // The two fixed rows go first so that positions 0 and 1 in onItemClick and getView refer
        // to them.
        mTags.add(ViewUtils.getText(R.string.all));
        mTags.add(ViewUtils.getText(R.string.untagged));
        mTags.addAll(tags);

    }

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The fixed rows close the dialog without going through OK, so the tag selection is
            // not reported.
            if (position == 0) {
                if (onTagFilterFinishListner != null) {
                    onTagFilterFinishListner.selectAllTags();
                }
                dismissDialog();
                return;
            }
            if (position == 1) {
                if (onTagFilterFinishListner != null) {
                    onTagFilterFinishListner.selectUntagged();
                }
                dismissDialog();
                return;
            }
            // Toggles the tag by name using equals, so duplicate names share one entry. For
            // example, tapping "work" twice adds it and then removes it, leaving the selection
            // unchanged.
            String tag = mTags.get(position);
            if (!mSelectedTags.contains(tag)) {
                mSelectedTags.add(tag);
            } else {
                mSelectedTags.remove(tag);
            }
            // Any tag change turns untagged off. A selection that becomes empty turns "All" back
            // on.
            if (CollectionUtils.isEmpty(mSelectedTags)) {
                mIsAll = true;
                mIsUntagged = false;
            } else {
                mIsAll = false;
                mIsUntagged = false;
            }
            // Rebinds the rows so the check marks follow the updated fields.
            listAdapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener onCancalClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissDialog();
        }
    };

    private View.OnClickListener onOKClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes the live selection list, which is empty if every tag was unticked.
            if (onTagFilterFinishListner != null) {
                onTagFilterFinishListner.selectTagsComplete(mSelectedTags);
            }
            dismissDialog();
        }
    };

    private void dismissDialog() {
        if (null != mDialog) {
            mDialog.dismiss();
        }
    }

    public interface OnTagFilterFinishListener {
        void selectAllTags();

        void selectUntagged();

        void selectTagsComplete(ArrayList<String> tags);
    }

    /**
     * Adapter over mTags. Each row is a ViewHolder layout, reused directly as convertView.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (CollectionUtils.isEmpty(mTags)) {
                return 0;
            } else {
                return mTags.size();
            }
        }

        @Override
        public String getItem(int position) {
            return mTags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder(mContext);
            } else {
                holder = (ViewHolder) convertView;
            }

            String tag = getItem(position);
            boolean isSelected;
            int imgId;
            // The fixed rows take their check state from the two flags. A tag row is checked when
            // its name is in the selection.
            if (position == 0) {
                imgId = R.drawable.icon_pop_tag_all;
                isSelected = mIsAll;
            } else if (position == 1) {
                isSelected = mIsUntagged;
                imgId = R.drawable.icon_pop_tag_untagged;
            } else {
                isSelected = mSelectedTags.contains(tag);
                imgId = R.drawable.icon_pop_tag;
            }
            // The ListView's check mark for this row is set from these fields on every bind.
            listView.setItemChecked(position, isSelected);
            holder.nameTV.setText(tag);
            holder.nameTV.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getDrawable(imgId), null, null, null);
            return holder;
        }

        private class ViewHolder extends RelativeLayout {
            public TextView nameTV;

            public ViewHolder(Context context) {
                super(context);
                inflate(context, R.layout.dialog_with_listview_item, this);
                nameTV = (TextView) findViewById(R.id.name);
            }
        }
    }
}
