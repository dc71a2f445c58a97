/*
 * Shows a single-choice dialog that lists every task context the DAO returns as not deleted, plus
 * an "unset" row and a row for typing a new context name. The constructor pads the list with a
 * null at index 0 for "unset" and a null at the end for the input row, and the adapter and click
 * handler rely on those two positions. Tapping a context row, or submitting a new name, passes the
 * chosen uuid (null for unset) to the listener through selectTaskContextDone, which then dismisses
 * the dialog. showDialog must be called after construction and may be called again, since it
 * rebuilds the dialog each time.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.TaskContext;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.UUID;

public class SelectTaskContextDialog {
	private Activity mActivity;

	private ArrayList<TaskContext> mTaskContexts;
	/**
	 * Uuid of the currently selected context, or null when "unset" is selected; rows compare
	 * against it to draw their selected state.
	 */
	private String mDefaultTaskContext;
	private Dialog mDialog;
	private LayoutInflater mInflater;

	private OnTaskContextFinishListner onTaskContextFinishListner;
	private LinearLayoutForListView listView;
	private Button cancelBtn;
	private TextView titleView;

	public void setOnTaskContextFinishListner(OnTaskContextFinishListner onTaskContextFinishListner) {
		this.onTaskContextFinishListner = onTaskContextFinishListner;
	}

	public SelectTaskContextDialog(Activity activity) {
		this.mActivity = activity;
		mInflater = LayoutInflater.from(activity);

		// After the two additions below, a list of N contexts has size N + 2: index 0 is "unset",
		// 1..N are contexts, and N + 1 is the add row.
		mTaskContexts = DoitApp.persist().taskContextDao.findAllNotDeleted();

		mTaskContexts.add(0, null);
		mTaskContexts.add(null);
	}

	public void showDialog(String defaultTaskContext) {
		mDefaultTaskContext = defaultTaskContext;

		mDialog = new Dialog(mActivity, R.style.Theme_Doit_Light_Dialog);
		View contentView = mInflater.inflate(R.layout.dialog_with_single_choice_linearlayout_for_listview, null, false);

		this.titleView = (TextView) contentView.findViewById(androidx.media.R.id.title);
		this.cancelBtn = (Button) contentView.findViewById(R.id.cancel_btn);
		this.listView = (LinearLayoutForListView) contentView.findViewById(R.id.list_view);

		listView.setOnItemClickLinstener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the adapter position that getView stored on each row view.
				int index = Integer.parseInt(v.getTag().toString());
				// The last position is the add row, whose input handles itself, so a tap on it
				// selects nothing; with 3 contexts the list size is 5, and tag 4 is ignored.
				if (index == mTaskContexts.size() - 1) {
					return;
				}

				// Index 0 holds null, so choosing it clears the selection instead of reading a
				// uuid.
				if (mTaskContexts.get(index) == null) {
					mDefaultTaskContext = null;
				} else {
					mDefaultTaskContext = mTaskContexts.get(index).getUuid();
				}
				v.setSelected(true);
				selectTaskContextDone(mDefaultTaskContext);
			}
		});

		listView.setAdapter(new ListAdapter());

		titleView.setText(R.string.context);

		mDialog.setContentView(contentView);
		mDialog.show();

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
	}

	/**
	 * Adapter over mTaskContexts with two row types: every position but the last is a context or
	 * "unset" row, and the last is the input row for a new context.
	 */
	private class ListAdapter extends BaseAdapter {
		private final int TYPE_ADD = 0;
		private final int TYPE_ITEM = 1;

		@Override
		public int getItemViewType(int position) {
			if (position == getCount() - 1) {
				return TYPE_ADD;
			}

			return TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			// After the constructor the list always holds at least the two null entries, so with a
			// non-null list this returns the list size of 2 or more.
			if (CollectionUtils.isEmpty(mTaskContexts)) {
				return 0;
			} else {
				return mTaskContexts.size();
			}
		}

		@Override
		public TaskContext getItem(int position) {
			return mTaskContexts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows act as their own holders: each is a RelativeLayout that getView returns directly,
		 * and a recycled convertView is cast back to this type.
		 */
		private abstract class ViewHolder extends RelativeLayout {
			public ViewHolder(Context context) {
				super(context);
			}

			public abstract void setViewContent(int position);
		}

		private class TaskContextViewHolder extends ViewHolder {
			public TextView nameTV;

			public TaskContextViewHolder(Context context) {
				super(context);

				inflate(context, R.layout.dialog_with_listview_item, this);
				nameTV = (TextView) this.findViewById(R.id.name);
			}

			@Override
			public void setViewContent(int itemposition) {
				// Position 0 yields null, which is drawn as the "unset" entry.
				TaskContext taskContext = getItem(itemposition);

				boolean isSelected = false;

				int icon;
				if (taskContext == null) {
					// "Unset" shows as selected exactly when no context uuid is chosen.
					isSelected = (mDefaultTaskContext == null);

					nameTV.setText(R.string.unset);
					icon = R.drawable.icon_pop_context_unset;

				} else {
					// Uuid equality against the current choice; a null mDefaultTaskContext never
					// matches here.
					isSelected = taskContext.getUuid().equals(mDefaultTaskContext);

					nameTV.setText(taskContext.getName());
					icon = R.drawable.icon_pop_context;

				}

				nameTV.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getDrawable(icon), null, null, null);

				this.setSelected(isSelected);
			}
		}

		private class AddContextViewHolder extends ViewHolder {
			public NoEnterEditText addView;

			public AddContextViewHolder(Context context) {
				super(context);
				inflate(context, R.layout.dialog_with_listview_add_item, this);

				ImageView icon = (ImageView) findViewById(androidx.media.R.id.icon);

				icon.setImageResource(R.drawable.icon_pop_context_disabled);

				addView = (NoEnterEditText) this.findViewById(R.id.add);

				// The length limit comes from the app's integer resource, so names typed here
				// can't exceed the configured maximum.
				addView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ViewUtils.getInteger(R.integer.context_name_max_length)) });

				addView.setHint(R.string.new_context);

				addView.setOnDoneListener(new NoEnterEditText.OnDoneListener() {

					@Override
					public void done(EditText editText) {
						String value = editText.getText().toString();
						// Empty input is ignored and leaves the dialog open.
						if (StringUtils.isNotEmpty(value)) {

							// When ToastUtils.ContextExist returns true for this name, nothing is
							// created and the typed text stays in the field.
							if (ToastUtils.ContextExist(null, value)) {
								return;
							}

							editText.setText(null);

							editText.clearFocus();

							// The new context gets a random uuid and is saved through the DAO
							// before its uuid is reported, so the listener receives a context that
							// already exists in storage.
							TaskContext newTaskContext = new TaskContext();

							newTaskContext.setUuid(UUID.randomUUID().toString());

							newTaskContext.setName(value);

							DoitApp.persist().taskContextDao.createAndSaveLog(newTaskContext);

							selectTaskContextDone(newTaskContext.getUuid());
						}
					}
				});
			}

			/**
			 * The input row shows no per-position content, so binding it does nothing.
			 */
			@Override
			public void setViewContent(int position) {

			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);

			ViewHolder holder;

			// A new row is built only when there is no view to reuse; the type decides which
			// holder class, so the last position always gets the input row.
			if (convertView == null) {
				if (viewType == TYPE_ADD) {
					holder = new AddContextViewHolder(mActivity);
				} else {
					holder = new TaskContextViewHolder(mActivity);
				}
			} else {
				holder = (ViewHolder) convertView;
			}

			// Stored so the list's click listener can map a tapped view back to its index in
			// mTaskContexts.
			holder.setTag(position);

			holder.setViewContent(position);

			return holder;
		}
	}

	/**
	 * Notifies the listener first, then closes the dialog, so a missing listener still closes it.
	 */
	private void selectTaskContextDone(String defaultTaskContext) {
		if(onTaskContextFinishListner!=null){
			onTaskContextFinishListner.finish(defaultTaskContext);
		}
		
		dismissDialog();
	}

	private void dismissDialog() {
		if(mDialog!=null
				){
			// The input row's EditText may hold the keyboard; it is hidden before dismissing so
			// the keyboard does not stay on screen after the dialog closes.
			View focusView = mDialog.findViewById(R.id.add);
			
			
			
			if(focusView!=null && focusView instanceof EditText){
				ViewUtils.hideSoftKeyboard((EditText) focusView);
			}
			
			mDialog.dismiss();
		}
	}

	public interface OnTaskContextFinishListner {
		public void finish(String defaultTaskContext);
	}
}
