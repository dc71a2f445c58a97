/*
 * Drives a home menu ListView of boxes and reports the user's choice to an OnHomeMenuListListener.
 * The box list comes from BoxUtils.prepareBoxesForView, and the current box starts as
 * DoitApp.currentBox(). Row clicks go through changeSelectedBox, which calls changeBox when a
 * different box is picked and closeMenuList when the current one is picked again. The isFirst flag
 * makes getView run changeSelectedBox once on the current box's row after construction or after a
 * fallback to the today box. It replaces mCurrentBox with the list's own instance and then calls
 * closeMenuList.
 */
package im.doit.pro.ui.component;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Box;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class DHomeMenuList {

    private Activity mActivity;

    private Box mCurrentBox;
    private ArrayList<Box> mBoxes;
    private ListView mMenuList;
    private MenuListAdapter mMenuAdapter;
    private OnHomeMenuListListener mListener;

    /**
     * True until the current box's row has been bound once; checkCurrentBoxIsExist sets it again
     * after falling back to the today box.
     */
    private boolean isFirst = true;

    public DHomeMenuList(Activity activity, ListView view, OnHomeMenuListListener listener) {
        mActivity = activity;
        initData();

        mMenuList = view;
        mListener = listener;

        mMenuAdapter = new MenuListAdapter();
        mMenuList.setAdapter(mMenuAdapter);

        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into mBoxes because the adapter shows the list one
                // row per box.
                Box box = mBoxes.get(position);
                changeSelectedBox(box);
            }
        });

    }

    public void reloadDataAndRefresh() {
        // Reloads the boxes and checks the current box still exists before notifying, so the rows
        // rebind against a valid current box.
        mBoxes = BoxUtils.prepareBoxesForView(mActivity);
        checkCurrentBoxIsExist();
        mMenuAdapter.notifyDataSetChanged();
    }

    public Box getCurrentBox() {
        return mCurrentBox;
    }

    // check current box is exist and if not exist, change current box to today box
    private void checkCurrentBoxIsExist() {

        boolean isExistedCurrentBox = false;

        for(Box box : mBoxes) {
            if(isCurrentBox(box)) {
                isExistedCurrentBox = true;
                break;
            }
        }

        if(isExistedCurrentBox == false) {
            // When the current box is gone from the reloaded list, the today box from the DAO
            // becomes current, and isFirst re-arms so the next bind of its row goes through
            // changeSelectedBox.
            mCurrentBox = DoitApp.persist().boxDao.findToday();
            isFirst = true;
        }
    }

    private void initData() {
        // prepare current box
        mCurrentBox = DoitApp.currentBox();

        // prepare menu items
        mBoxes = BoxUtils.prepareBoxesForView(mActivity);
    }

    private boolean isCurrentBox(Box box) {
        // Needs mCurrentBox to be non-null. A matching non-empty uuid counts as current, and so
        // does any box of the same type even when the uuids differ.
        if(StringUtils.isNotEmpty(mCurrentBox.getUuid()) && mCurrentBox.getUuid().equals(box.getUuid())) {
            return true;
        }

        if(mCurrentBox.getType().equals(box.getType())) {
            return true;
        }

        return false;
    }

    private void changeSelectedBox(Box selectedBox) {
        // Compared before mCurrentBox is overwritten; otherwise the choice would always look
        // unchanged.
        boolean isChangedBox = !isCurrentBox(selectedBox);

        // Remember selected box as current box
        mCurrentBox = selectedBox;

        if(isChangedBox) {
            mListener.changeBox(selectedBox);
        } else {
            mListener.closeMenuList();
        }
    }

    private class MenuListAdapter extends BaseAdapter {

        /**
         * Rows whose box type string contains "group" are header text rows, and all other rows are
         * box rows.
         */
        private final int TYPE_BOX = 0;
        private final int TYPE_TEXT = 1;

        @Override
        public int getCount() {
            if(CollectionUtils.isEmpty(mBoxes)) {
                return 0;
            } else {
                return mBoxes.size();
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            Box box = getItem(position);

            String typeOfBox = box.getType().toString();
            if(typeOfBox.contains("group")) {
                return TYPE_TEXT;
            } else {
                return TYPE_BOX;
            }
        }

        @Override
        public Box getItem(int position) {
            return mBoxes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Box box = getItem(position);
            int listItemType = getItemViewType(position);

            ViewHolder holder;
            if (convertView == null) {

                if (listItemType == TYPE_BOX) {
                    holder = new BoxViewHolder(mActivity);
                } else {
                    holder = new TextViewHolder(mActivity);
                }
            } else {
                // The holder is itself the row view, so a recycled row is cast back to its holder.
                holder = (ViewHolder) convertView;
            }

            // Processing with Current Box Item
            if (isCurrentBox(box)) {
                holder.setSelected(true);
                // Marks the row checked in the ListView as well as styling the holder.
                mMenuList.setItemChecked(position, true);

                if(isFirst) {
                    // isFirst is cleared after the call, so later binds of this row do not notify
                    // the listener again.
                    changeSelectedBox(box);
                    isFirst = false;
                }
            } else {
                holder.setSelected(false);
            }

            holder.setViewContent(box);
            // The background depends on the previous row, so it is recomputed on every bind.
            setBackground(position, holder);

            return holder;
        }

        /**
         * A LinearLayout that inflates its own layout and doubles as the row view; subclasses fill
         * nameTV and fill in content per box.
         */
        private abstract class ViewHolder extends LinearLayout {
            public abstract void setViewContent(Box box);

            public TextView nameTV;

            public ViewHolder(Context context) {
                super(context);
            }
        }

        private class BoxViewHolder extends ViewHolder {

            public TextView countOverdueTV;
            public TextView countTotalTV;
            public LinearLayout countWrap;
            public View dividerCount;


            public BoxViewHolder(Context context) {
                super(context);
                LayoutInflater inflater = LayoutInflater.from(context);
                inflater.inflate(R.layout.menu_list_box_item, this);

                // Setting field variable
                nameTV = (TextView) findViewById(R.id.name);

                countWrap = (LinearLayout) findViewById(R.id.count_wrap);
                countOverdueTV = (TextView) findViewById(R.id.count_overdue);

                // Divider
                dividerCount = findViewById(R.id.divider_count);

                countTotalTV = (TextView) findViewById(R.id.count_total);
            }

            @Override
            public void setViewContent(Box box) {
                nameTV.setText(box.getNameResId());
                nameTV.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getDrawable(box.getIconResId()), null, null, null);

                // With a total of 5 and 2 overdue, both counts and the divider show. With a total
                // of 5 and 0 overdue, only "5" shows. With a total of 0, the whole count area is
                // hidden, whatever the overdue count is.
                if (box.getCountTotal() > 0) {
                    countWrap.setVisibility(View.VISIBLE);
                    countTotalTV.setText("" + box.getCountTotal());
                    dividerCount.setVisibility(View.GONE);

                    if (box.getCountOverdue() > 0) {
                        countOverdueTV.setVisibility(View.VISIBLE);
                        countOverdueTV.setText("" + box.getCountOverdue());
                        dividerCount.setVisibility(View.VISIBLE);
                    } else {
                        countOverdueTV.setVisibility(View.GONE);
                    }
                } else {
                    countWrap.setVisibility(View.GONE);
                }
            }
        }

        private class TextViewHolder extends ViewHolder {
            public TextViewHolder(Context context) {
                super(context);
                LayoutInflater inflater = LayoutInflater.from(context);
                inflater.inflate(R.layout.menu_list_title_item, this);

                // Setting field variable
                nameTV = (TextView) findViewById(R.id.name);
            }

            @Override
            public void setViewContent(Box box) {
                nameTV.setText(box.getNameResId());
            }
        }

        private void setBackground(int position, ViewHolder viewHolder) {
            // Only the row directly above matters for the background choice.
            Box previousBox = null;
            if(position > 0) {
                previousBox = getItem(position - 1);
            }

            // For the rows [group, today, inbox], the group row and the today row get the plain
            // background and inbox gets the divider background. A box row gets the divider only
            // when it is the first row or follows another box row.
            if(getItemViewType(position) == TYPE_BOX
                    && (previousBox == null || getItemViewType(position - 1) == TYPE_BOX)) {
                viewHolder.setBackgroundResource(R.drawable.d_menulist_item_bg_with_divider);
            } else {
                viewHolder.setBackgroundResource(R.drawable.d_menulist_item_bg);
            }
        }

        @Override
        public boolean isEnabled(int position) {

            // Header rows cannot be clicked or selected.
            if (getItemViewType(position) == TYPE_TEXT) {
                return false;
            } else {
                return super.isEnabled(position);
            }
        }

    }

    /**
     * Implemented by the host: changeBox gets a newly chosen box, and closeMenuList is called when
     * the current box is chosen again.
     */
    public interface OnHomeMenuListListener {
        void changeBox(Box box);
        void closeMenuList();
    }
}
