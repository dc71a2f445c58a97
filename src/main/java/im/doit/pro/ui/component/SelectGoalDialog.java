/*
 * Shows a dialog for picking one goal, or none, from the goals that are not dead. It can also
 * create a new goal from a text field in the last row. The constructor loads the goals once and
 * wraps them with two null slots. showDialog builds the views and marks the row matching the given
 * uuid as selected. Choosing a row, or confirming a new name, passes a uuid (or null for "unset")
 * to the listener and then closes the dialog.
 */
package im.doit.pro.ui.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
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
import im.doit.pro.model.Goal;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.UUID;

public class SelectGoalDialog {

	private Activity mActivity;
	private LayoutInflater mInflater;
	private Dialog mDialog;

	private TextView titleView;
	private LinearLayoutForListView listView;
	private Button cancelBtn;

	/**
	 * Layout: index 0 is null (the "unset" row), the last index is null (the add row), and goals
	 * sit in between. With 3 goals the size is 5: position 0 is unset, positions 1–3 are goals,
	 * and position 4 is the add field.
	 */
	private ArrayList<Goal> mGoals;

	/**
	 * Uuid of the currently selected goal; null means the "unset" row is the selected one.
	 */
	private String mDefaultGoal;

	public void setOnGoalFinishListner(OnGoalFinishListner onGoalFinishListner) {
		this.onGoalFinishListner = onGoalFinishListner;
	}

	private OnGoalFinishListner onGoalFinishListner;

	public SelectGoalDialog(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		{
			// Loaded only here, so goals created later by other code appear only in a new instance
			// of this dialog.
			mGoals = DoitApp.persist().goalDao.findAllNotDead();
			// This null and the one added after it are placeholders that the adapter turns into
			// the unset row and the add row.
			mGoals.add(0, null);
			mGoals.add(null);
		}
	}

	public void showDialog(String defaultGoal) {
		mDefaultGoal = defaultGoal;
		mDialog = new Dialog(mActivity, R.style.Theme_Doit_Light_Dialog);
		View mListDialogView = mInflater.inflate(
				R.layout.dialog_with_single_choice_linearlayout_for_listview,
				null, false);

		titleView = (TextView) mListDialogView.findViewById(androidx.media.R.id.title);
		titleView.setText(R.string.goal);

		cancelBtn = (Button) mListDialogView.findViewById(R.id.cancel_btn);

		listView = (LinearLayoutForListView) mListDialogView
				.findViewById(R.id.list_view);

		listView.setOnItemClickLinstener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the position that getView stored on the row, so it indexes straight
				// into mGoals.
				int i = Integer.parseInt(v.getTag().toString());
				Goal g = mGoals.get(i);
				if (g == null) {
					mDefaultGoal = null;
				} else {
					mDefaultGoal = g.getUuid();
				}
				v.setSelected(true);
				selectGoalDone(mDefaultGoal);
			}
		});

		listView.setAdapter(new ListAdapter());

		mDialog.setContentView(mListDialogView);
		mDialog.show();

		// Cancel closes without calling the listener, so the caller's value stays unchanged.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
	}

	private void selectGoalDone(String uuid) {
		// The listener is optional; with none set the dialog only closes. A null uuid here means
		// "no goal".
		if (onGoalFinishListner != null) {
			onGoalFinishListner.finish(uuid);
		}
		dismissDialog();
	}

	private void dismissDialog() {
		if (mDialog != null) {
			// The add row's field may still hold focus and the keyboard, so the keyboard is hidden
			// before the dialog goes away.
			View editText = mDialog.findViewById(R.id.add);
			if (editText != null && editText instanceof EditText) {
				ViewUtils.hideSoftKeyboard((EditText) editText);
			}
			mDialog.dismiss();
		}
	}

	private class ListAdapter extends BaseAdapter {
		private final int TYPE_ADD = 0;
		private final int TYPE_ITEM = 1;

		@Override
		public int getItemViewType(int position) {
			// The last position is always the add row; every earlier position, including the null
			// at 0, is an ordinary row.
			return position == getCount() - 1 ? TYPE_ADD : TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return CollectionUtils.isEmpty(mGoals) ? 0 : mGoals.size();
		}

		@Override
		public Goal getItem(int position) {
			return mGoals.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder;
			if (convertView == null) {
				if (type == TYPE_ITEM) {
					holder = new GoalViewHolder(mActivity);
				} else {
					holder = new AddGoalViewHolder(mActivity);
				}
			} else {
				holder = (ViewHolder) convertView;
			}
			// Stores the position for the click handler, which parses it back into an index.
			holder.setTag(position);
			holder.setViewContent(position);
			return holder;
		}

		private abstract class ViewHolder extends RelativeLayout {
			public ViewHolder(Context context) {
				super(context);
			}

			public abstract void setViewContent(int position);
		}

		private class GoalViewHolder extends ViewHolder {

			public TextView nameTV;

			public GoalViewHolder(Context context) {
				super(context);
				inflate(context, R.layout.dialog_with_listview_item, this);
				nameTV = (TextView) findViewById(R.id.name);
			}

			public void setViewContent(int position) {
				Goal goal = ListAdapter.this.getItem(position);

				// 显示设置
				boolean isSelected;
				if (goal == null) {
					// The null row counts as selected exactly when no default goal is set.
					isSelected = mDefaultGoal == null;
					nameTV.setText(R.string.unset);
				} else {
					isSelected = goal.getUuid().equals(mDefaultGoal);
					nameTV.setText(goal.getName());
				}
				Drawable drawable = ViewUtils
						.getDrawable(goal == null ? R.drawable.icon_pop_goal_unset
								: R.drawable.icon_pop_goal);
				nameTV.setCompoundDrawablesWithIntrinsicBounds(drawable,
						null, null, null);

				// The selected state lets the row draw its highlight for the current choice.
				setSelected(isSelected);
			}
		}

		private class AddGoalViewHolder extends ViewHolder {

			public NoEnterEditText addView;

			public AddGoalViewHolder(Context context) {
				super(context);
				inflate(context, R.layout.dialog_with_listview_add_item, this);
				((ImageView) findViewById(androidx.media.R.id.icon))
						.setImageResource(R.drawable.icon_pop_goal_disabled);
				addView = (NoEnterEditText) findViewById(R.id.add);
				// The name length is capped by an integer resource.
				InputFilter[] filters = {new InputFilter.LengthFilter(
						ViewUtils.getInteger(R.integer.goal_name_max_length))};
				addView.setFilters(filters);
				addView.setHint(R.string.new_goal);
				addView.setOnDoneListener(new NoEnterEditText.OnDoneListener() {
					@Override
					public void done(EditText editText) {
						String name = editText.getText().toString();
						if (StringUtils.isNotEmpty(name)) {
							// If this check reports that the name is already used, input is left
							// as typed and nothing is created.
							if (ToastUtils.GoalExist(null, name)) {
								return;
							}
							// The field is cleared and loses focus before the goal is saved and
							// the dialog closes.
							editText.setText(null);
							editText.clearFocus();

							Goal g = new Goal();
							g.setUuid(UUID.randomUUID().toString());
							g.setName(name);
							DoitApp.persist().goalDao.createAndSaveLog(g);
							// The new goal becomes the choice: the listener gets its fresh uuid
							// and the dialog is dismissed.
							selectGoalDone(g.getUuid());
						}
					}
				});
			}

			@Override
			public void setViewContent(int position) {
			}
		}

	}

	public interface OnGoalFinishListner {
		public void finish(String uuid);
	}

}
