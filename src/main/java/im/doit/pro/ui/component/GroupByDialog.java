/*
 * Shows a dialog with a single-choice list of grouping options and marks the current choice. A tap
 * reports the picked option to a listener and closes the dialog. showDialog builds a new Dialog
 * each time, and the list adapter stores the options and the current choice in the outer fields,
 * which the item click handler then reads. A null entry in the list stands for no grouping, and
 * Cancel closes without calling the listener.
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
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class GroupByDialog {

	private Context mContext;
	private LayoutInflater mInflater;

	private Dialog mDialog;

	private TextView titleView;
	private ListView listView;
	private Button cancelBtn;

	/**
	 * Filled by the ListAdapter constructor, so it holds a value only after showDialog has run.
	 */
	private ArrayList<GroupByType> mGroupbys;
	/**
	 * The current choice, compared with equals to place the check mark. Null means the no-grouping
	 * entry is checked.
	 */
	private GroupByType mDefaultGroupby;

	private OnGroupByFinishListener onGroupByFinishListner;

	public void setOnGroupByFinishListener(OnGroupByFinishListener onGroupByFinishListner) {
		this.onGroupByFinishListner = onGroupByFinishListner;
	}

	public GroupByDialog(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public void showDialog(GroupByType defaultGroupby, ArrayList<GroupByType> groubys) {
		mDialog = new Dialog(mContext, R.style.Theme_Doit_Light_Dialog);
		View view = mInflater.inflate(R.layout.dialog_with_single_choice_listview, null, false);
		titleView = (TextView) view.findViewById(R.id.title);
		cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		listView = (ListView) view.findViewById(R.id.list_view);

		titleView.setText(R.string.group_by);
		ListAdapter listAdapter = new ListAdapter(defaultGroupby, groubys);
		listView.setAdapter(listAdapter);
		mDialog.setContentView(view);
		mDialog.show();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Indexes the same list the adapter shows, so the position maps directly to an
				// option.
				mDefaultGroupby = mGroupbys.get(position);
				listView.setItemChecked(position, true);
				if (onGroupByFinishListner != null) {
					// The listener is read at click time, so it may be set before or after
					// showDialog.
					onGroupByFinishListner.finish(mDefaultGroupby);
				}
				dismissDialog();
			}

		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});

	}

	private void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	private class ListAdapter extends BaseAdapter {

		public ListAdapter(GroupByType defaultGroupby, ArrayList<GroupByType> groubys) {
			mDefaultGroupby = defaultGroupby;
			mGroupbys = groubys;
		}

		@Override
		public int getCount() {
			// An empty list, as judged by CollectionUtils.isEmpty, gives zero rows.
			if (CollectionUtils.isEmpty(mGroupbys)) {
				return 0;
			} else {
				return mGroupbys.size();
			}
		}

		@Override
		public GroupByType getItem(int position) {
			return mGroupbys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder(mContext);
			} else {
				// Recycled rows come from this adapter's own getView, so they are ViewHolder
				// instances.
				viewHolder = (ViewHolder) convertView;
			}

			boolean checked = false;
			GroupByType groupby = getItem(position);
			int nameResId = 0;
			int iconId = 0;
			if (groupby == null) {
				// A null option is the "none" entry. It is checked when there is no current
				// choice, and it reuses the start-time icon.
				checked = mDefaultGroupby == null;
				nameResId = R.string.groupby_none;
				iconId = R.drawable.icon_groupby_starttime;
			} else {
				checked = groupby.equals(mDefaultGroupby);
				nameResId = groupby.getName();
				iconId = groupby.getIcon();
			}

			// Sets the ListView's checked state as each row is drawn, so the mark follows
			// mDefaultGroupby even on reused rows.
			listView.setItemChecked(position, checked);

			viewHolder.nameTV.setText(nameResId);
			viewHolder.nameTV.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getDrawable(iconId), null, null, null);

			return viewHolder;
		}

		/**
		 * The row view serves as its own holder and inflates the item layout into itself.
		 */
		private class ViewHolder extends RelativeLayout {

			public TextView nameTV;

			public ViewHolder(Context context) {
				super(context);
				View view = inflate(context, R.layout.dialog_with_listview_item, this);
				nameTV = (TextView) view.findViewById(R.id.name);
			}

		}
	}

	public interface OnGroupByFinishListener {

		abstract void finish(GroupByType selected);
	}

}
