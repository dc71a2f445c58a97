/*
 * Shows a dialog for picking one project, or none, from the projects that are not dead, sorted by
 * status. It can also create a new project typed into the last row. initProjects fills a list with
 * a null slot at each end. showDialog inflates the views, wires the clicks and marks the row whose
 * uuid matches the given one. A pick or a new project hands its uuid (null for "unset") to the
 * listener, then the dialog is closed with the keyboard hidden.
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
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Project;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.QueryUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.UUID;

public class SelectProjectDialog {

	private Activity mActivity;
	private LayoutInflater mInflater;
	private Dialog mDialog;

	private TextView titleView;
	private LinearLayoutForListView listView;
	private Button cancelBtn;

	/**
	 * Index 0 is null (the "unset" row), the last index is null (the add row), and the sorted
	 * projects are in between. With 2 projects the size is 4 and position 3 is the add field.
	 */
	private ArrayList<Project> mProjects;

	/**
	 * Uuid of the selected project; null selects the "unset" row.
	 */
	private String mDefaultProject;

	/**
	 * Replaced with a fresh adapter on each showDialog.
	 */
	private ListAdapter mAdapter;

	public void setOnProjectFinishListner(
			OnProjectFinishListner onProjectFinishListner) {
		this.onProjectFinishListner = onProjectFinishListner;
	}

	private OnProjectFinishListner onProjectFinishListner;

	public SelectProjectDialog(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		initProjects();
	}

	public void showDialog(String defaultProject) {
		mDefaultProject = defaultProject;
		mDialog = new Dialog(mActivity, R.style.Theme_Doit_Light_Dialog);
		View mListDialogView = mInflater.inflate(
				R.layout.dialog_with_single_choice_linearlayout_for_listview,
				null, false);

		titleView = (TextView) mListDialogView.findViewById(androidx.media.R.id.title);

		cancelBtn = (Button) mListDialogView.findViewById(R.id.cancel_btn);

		initListView(mListDialogView);

		titleView.setText(R.string.project);

		mDialog.setContentView(mListDialogView);
		mDialog.show();

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
	}

	private void initListView(View mListDialogView) {
		listView = (LinearLayoutForListView) mListDialogView
				.findViewById(R.id.list_view);
		listView.setOnItemClickLinstener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the position set in getView, used as an index into mProjects.
				int i = Integer.parseInt(v.getTag().toString());
				Project p = mProjects.get(i);
				if (p == null) {
					mDefaultProject = null;
				} else {
					mDefaultProject = mProjects.get(i).getUuid();
				}
				v.setSelected(true);
				// Reports the choice and dismisses; a null row reports null.
				selectProjectDone(mDefaultProject);
			}
		});

		mAdapter = new ListAdapter();
		listView.setAdapter(mAdapter);
	}

	private void selectProjectDone(String uuid) {
		// The listener is optional; without one the dialog only closes.
		if (onProjectFinishListner != null) {
			onProjectFinishListner.finish(uuid);
		}
		dismissDialog();
	}

	private void dismissDialog() {
		if (mDialog != null) {
			// The add row's text field may hold the keyboard, so it is hidden before the dialog is
			// dismissed.
			View editText = mDialog.findViewById(R.id.add);
			if (editText != null && editText instanceof EditText) {
				ViewUtils.hideSoftKeyboard((EditText) editText);
			}
			mDialog.dismiss();
		}
	}

	private void initProjects() {
		// Projects are ordered by QueryUtils using status grouping without group headers, so the
		// dialog follows that order.
		ArrayList<BaseEntityWithPos> projects = QueryUtils.sortDatasWithoutGrouper(DoitApp.persist().projectDao.findAllNotDead(),GroupByType.status);
		mProjects = new ArrayList<Project>();
		// The raw cast lets the sorted base-entity list be copied into the Project list.
		mProjects.addAll((ArrayList) projects);
		// These two nulls become the unset row at the top and the add row at the bottom.
		mProjects.add(0, null);
		mProjects.add(mProjects.size(), null);
	}

	private class ListAdapter extends BaseAdapter {
		private final int TYPE_ADD = 0;
		private final int TYPE_ITEM = 1;

		@Override
		public int getItemViewType(int position) {
			// The last position is the add row; all others, including the null at 0, are project
			// rows.
			return position == getCount() - 1 ? TYPE_ADD : TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return CollectionUtils.isEmpty(mProjects) ? 0 : mProjects.size();
		}

		@Override
		public Project getItem(int position) {
			return mProjects.get(position);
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
					holder = new ProjectViewHolder(mActivity);
				} else {
					holder = new AddProjectViewHolder(mActivity);
				}
			} else {
				holder = (ViewHolder) convertView;
			}

			// The position is stored as the tag for the click handler to parse back.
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

		private class ProjectViewHolder extends ViewHolder {

			public TextView nameTV;

			public ProjectViewHolder(Context context) {
				super(context);
				inflate(context, R.layout.dialog_with_listview_item, this);
				nameTV = (TextView) findViewById(R.id.name);
			}

			public void setViewContent(int position) {
				Project project = ListAdapter.this.getItem(position);

				// 显示设置
				boolean isSelected;
				if (project == null) {
					// The unset row is selected only when no default project is given.
					isSelected = mDefaultProject == null;
					nameTV.setText(R.string.unset);
				} else {
					isSelected = project.getUuid().equals(mDefaultProject);
					nameTV.setText(project.getName());
				}
				Drawable drawable = ViewUtils
						.getDrawable(project == null ? R.drawable.icon_pop_project_unset
								: R.drawable.icon_pop_project);
				nameTV.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
						null, null);

				// The selected state lets the row draw its highlight.
				setSelected(isSelected);
			}
		}

		private class AddProjectViewHolder extends ViewHolder {

			public NoEnterEditText addView;

			public AddProjectViewHolder(Context context) {
				super(context);
				inflate(context, R.layout.dialog_with_listview_add_item, this);
				((ImageView) findViewById(androidx.media.R.id.icon))
						.setImageResource(R.drawable.icon_pop_project_disabled);
				addView = (NoEnterEditText) findViewById(R.id.add);
				InputFilter[] filters = {new InputFilter.LengthFilter(
						ViewUtils.getInteger(R.integer.project_name_max_length))};
				addView.setFilters(filters);
				addView.setHint(R.string.new_project);
				addView.setOnDoneListener(new NoEnterEditText.OnDoneListener() {
					@Override
					public void done(EditText editText) {
						String name = editText.getText().toString();
						if (StringUtils.isNotEmpty(name)) {
							// An existing name stops creation here, leaving the typed text in
							// place.
							if (ToastUtils.ProjectExist(mActivity, null, name)) {
								return;
							}
							// The field is cleared and unfocused before saving, because the dialog
							// closes right after.
							editText.setText(null);
							editText.clearFocus();

							Project p = new Project();
							p.setUuid(UUID.randomUUID().toString());
							p.setName(name);
							// New projects from this dialog always start with the status "active".
							p.setStatus("active");
							DoitApp.persist().projectDao.createAndSaveLog(p);
							// The new project's uuid goes to the listener as the choice, and the
							// dialog closes.
							selectProjectDone(p.getUuid());
						}
					}
				});
			}

			@Override
			public void setViewContent(int position) {
			}

		}
	}

	public interface OnProjectFinishListner {
		public void finish(String uuid);
	}

}
