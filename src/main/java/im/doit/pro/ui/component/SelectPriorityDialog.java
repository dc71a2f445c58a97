/*
 * Shows a single-choice dialog listing four priority levels, each with a label and an icon. The
 * row matching the passed priority is shown as checked. Tapping a row reports that priority to the
 * listener and closes the dialog; Cancel just closes it.
 */
package im.doit.pro.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.activity.utils.TaskUIHelper;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class SelectPriorityDialog {

	private Context mContext;
	private LayoutInflater mInflater;
	private Dialog mDialog;

	private TextView titleView;
	private ListView listView;
	private Button cancelBtn;

	/**
	 * Holds the values 0, 1, 2 and 3 in that order, so a row's position equals its priority.
	 */
	private ArrayList<Integer> mPriorities;

	/**
	 * Set by the adapter's constructor to the passed default, and overwritten by a click. getView
	 * compares each row against it.
	 */
	private int mDefaultPriority;

	public void setOnPriorityFinishListner(
			OnPriorityFinishListner onPriorityFinishListner) {
		this.onPriorityFinishListner = onPriorityFinishListner;
	}

	private OnPriorityFinishListner onPriorityFinishListner;

	public SelectPriorityDialog(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mPriorities = new ArrayList<Integer>();
		mPriorities.add(0);
		mPriorities.add(1);
		mPriorities.add(2);
		mPriorities.add(3);
	}

	public void showDialog(int defaultPriority) {
		mDialog = new Dialog(mContext, R.style.Theme_Doit_Light_Dialog);
		View mListDialogView = mInflater.inflate(
				R.layout.dialog_with_single_choice_listview, null, false);

		titleView = (TextView) mListDialogView.findViewById(androidx.media.R.id.title);
		cancelBtn = (Button) mListDialogView.findViewById(R.id.cancel_btn);
		listView = (ListView) mListDialogView.findViewById(R.id.list_view);

		titleView.setText(R.string.priority);
		// The adapter is built per showDialog, which resets the default to the new argument.
		listView.setAdapter(new ListAdapter(defaultPriority));

		mDialog.setContentView(mListDialogView);
		mDialog.show();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For example, tapping position 2 yields priority 2, which is passed to the
				// listener.
				mDefaultPriority = mPriorities.get(position);
				listView.setItemChecked(position, true);
				if (onPriorityFinishListner != null) {
					onPriorityFinishListner.finish(mDefaultPriority);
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
		
		public ListAdapter(int defaultPriority) {
			// Writes the outer field, not an adapter field, so the click handler and getView share
			// the same value.
			mDefaultPriority = defaultPriority;
		}

		@Override
		public int getCount() {
			return CollectionUtils.isEmpty(mPriorities) ? 0: mPriorities.size();
		}

		@Override
		public Integer getItem(int position) {
			return mPriorities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder(mContext);
			} else {
				holder = (ViewHolder) convertView;
			}
			int priority = getItem(position);
			boolean isSelected;
			isSelected = priority == mDefaultPriority;
			// The result is a string resource id, which is why it is an int and is passed to
			// setText.
			int priorityStr = TaskUIHelper
					.formatPriorityForSelectDialog(priority);
			int priorityIconId = TaskUIHelper
					.getPriorityIconForSelectDialog(priority);
			
			// Re-applies the check on every bind, so the default row (or a cleared one) stays
			// correct as rows are recycled.
			listView.setItemChecked(position, isSelected);
			holder.nameTV.setText(priorityStr);
			Drawable drawable = ViewUtils.getDrawable(priorityIconId);
			holder.nameTV.setCompoundDrawablesWithIntrinsicBounds(drawable,
					null, null, null);
			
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

	public interface OnPriorityFinishListner {
		public void finish(int priority);
	}

}
