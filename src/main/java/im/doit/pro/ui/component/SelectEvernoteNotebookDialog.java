/*
 * Shows a full-screen list of notebooks and reports which one the user picks. newInstance turns
 * the given notebooks into parcelable id and name pairs, puts an "all notes" entry first, and
 * stores them with the current id in the arguments. onCreateView reads these back, looks up the
 * current notebook's name for the title, and builds the list, adapter and listeners in that order.
 * Tapping a row reports its id and name to OnNotebookFinishListner and dismisses the dialog.
 * Tapping the title or the area around the list only dismisses it.
 */
package im.doit.pro.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evernote.edam.type.Notebook;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.List;

public class SelectEvernoteNotebookDialog extends DialogFragment {

	private static final String KEY_SELECTED_NOTEBOOK_ID = "selected_notebook_id";
	private static final String KEY_NOTEBOOKS = "notebooks";

	private TextView topbarTitleView;
	private ListView listView;
	private ListAdapter mAdapter;
	private View listViewWrap;

	/**
	 * Each row is compared with this id to decide whether it is shown checked. A row tap replaces
	 * it.
	 */
	private String mSelectedId;
	private String mSelectedName;
	/**
	 * Row position i in the adapter is element i of this list, including the "all notes" entry at
	 * index 0.
	 */
	private List<DNotebook> mNotebooks;


	private OnNotebookFinishListner onNotebookFinishListner;


	public void setOnNotebookFinishListner(OnNotebookFinishListner onNotebookFinishListner) {
		this.onNotebookFinishListner = onNotebookFinishListner;
	}


	/**
	 * The notebooks are stored as a parcelable list in the arguments, so they survive fragment
	 * recreation.
	 */
	public static SelectEvernoteNotebookDialog newInstance(String selectedId, List<Notebook> notebooks) {
		SelectEvernoteNotebookDialog f = new SelectEvernoteNotebookDialog();
		Bundle args = new Bundle();
		args.putString(KEY_SELECTED_NOTEBOOK_ID, selectedId);
		args.putParcelableArrayList(KEY_NOTEBOOKS, convertToParcelable(notebooks));
		f.setArguments(args);
		return f;
	}


	/**
	 * A null input stays null, which gives the list zero rows. An empty input still yields one
	 * row, the "all notes" entry.
	 */
	private static ArrayList<DNotebook> convertToParcelable(List<Notebook> originalNotebooks) {
		if (originalNotebooks == null) {
			return null;
		}

		ArrayList<DNotebook> notebooks = new ArrayList<DNotebook>();
		for (Notebook ori: originalNotebooks) {
			notebooks.add(new DNotebook(ori.getGuid(), ori.getName()));
		}

		// add all notes item manually
		notebooks.add(0, new DNotebook(null, ViewUtils.getText(R.string.all_notes)));

		return notebooks;
	}

	@Override
	public void onStart() {
		super.onStart();

		// set custom height and width for dialog
		Dialog d = getDialog();
		if (d != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			// MATCH_PARENT in both directions makes the dialog window fill the screen instead of
			// using the theme's size.
			d.getWindow().setLayout(width, height);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle args = getArguments();
		mSelectedId = args.getString(KEY_SELECTED_NOTEBOOK_ID);
		mNotebooks = args.getParcelableArrayList(KEY_NOTEBOOKS);

		// When there is no current id or no notebooks, the lookup is skipped. mSelectedName then
		// stays null, and the title keeps its layout text.
		if (StringUtils.isNotEmpty(mSelectedId) && CollectionUtils.isNotEmpty(mNotebooks)) {
			for (DNotebook item: mNotebooks) {
				// mSelectedId is known to be non-empty here, so calling equals on it is fine even
				// for the "all notes" entry, whose id is null.
				if (mSelectedId.equals(item.getId())) {
					mSelectedName = item.getName();
					break;
				}
			}
		}

		View v = inflater.inflate(R.layout.dialog_select_evernote_notebook, container, false);
		initView(v);
		initViewContent();
		initListener();
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Doit_Light_TransparentDialog);
		// Being cancelable lets the back key close the dialog without reporting a choice.
		dialog.setCancelable(true);
		return dialog;
	}

	private void initView(View rootView) {
		initActionbarViewContent(rootView);

		topbarTitleView = (TextView)rootView.findViewById(R.id.topbar_title);
		listViewWrap = rootView.findViewById(R.id.list_view_wrap);
		listView = (ListView)rootView.findViewById(R.id.list_view);
		// Single choice mode means checking one row unchecks any other.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	private void initViewContent() {
		if (StringUtils.isNotEmpty(mSelectedName)) {
			topbarTitleView.setText(mSelectedName);
		}

		mAdapter = new ListAdapter();
		listView.setAdapter(mAdapter);
	}

	private void initActionbarViewContent(View rootView) {
		rootView.findViewById(R.id.actionbar_wrap).setBackgroundResource(R.drawable.contextual_bg);
		rootView.findViewById(R.id.cancel_btn).setVisibility(View.INVISIBLE);
	}

	private void initListener() {
		topbarTitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listView.setItemChecked(position, true);
				DNotebook notebook = mNotebooks.get(position);
				mSelectedId = mNotebooks.get(position).getId();
				String selectedName = notebook.getName();
				// The "all notes" entry has a null id, so it is reported with a null name as well.
				// An empty id is treated the same way.
				if (StringUtils.isEmpty(mSelectedId)) {
					selectedName = null;
				}
				selectNotebookDone(mSelectedId, selectedName);
			}

		});

		listViewWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
	}

	private void selectNotebookDone(String notebookID, String notebookName) {
		if (onNotebookFinishListner != null) {
			onNotebookFinishListner.finish(notebookID, notebookName);
		}
		dismissDialog();
	}

	private void dismissDialog() {
		// dismissAllowingStateLoss lets the dialog close even after the host's state has been
		// saved, where a plain dismiss would throw.
		dismissAllowingStateLoss();
	}

	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null or empty list both give zero rows.
			if (CollectionUtils.isEmpty(mNotebooks)) {
				return 0;
			} else {
				return mNotebooks.size();
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public DNotebook getItem(int position) {
			return mNotebooks.get(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder vh;
			// Each row view is its own holder, so a recycled convertView is cast back and
			// refilled.
			if (convertView == null) {
				vh = new NotebookViewHolder(getActivity());
			} else {
				vh = (ViewHolder) convertView;
			}

			vh.setTag(position);
			vh.setViewContent(position);
			return vh;
		}

		private abstract class ViewHolder extends RelativeLayout {

			public ViewHolder(Context context) {
				super(context);
			}

			public abstract void setViewContent(int position);
		}

		private class NotebookViewHolder extends ViewHolder {

			public TextView nameTV;

			public NotebookViewHolder(Context context) {
				super(context);
				inflate(context, R.layout.dialog_with_listview_item, this);
				nameTV = (TextView) findViewById(R.id.name);
				Drawable drawable = ViewUtils.getDrawable(R.drawable.icon_attachfromevernote_selectnotebook);
				nameTV.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			}


			@Override
			public void setViewContent(int position) {
				DNotebook notebook = getItem(position);
				nameTV.setText(notebook.getName());
				// The checked state is set again on every bind, so recycled rows match the current
				// mSelectedId.
				boolean isChecked = StringUtils.isEqual(notebook.getId(), mSelectedId);
				listView.setItemChecked(position, isChecked);
			}
		}
	}

	private static class DNotebook implements Parcelable {

		private String id;
		private String name;

		public DNotebook(String id, String name) {
			this.id= id;;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}


		@Override
		public int describeContents() {
			return 0;
		}


		/**
		 * Reads the two strings in the same order writeToParcel writes them: id first, then name.
		 */
		public static final Parcelable.Creator<DNotebook> CREATOR= new Parcelable.Creator<DNotebook>() {
			public DNotebook createFromParcel(Parcel in) {
				return new DNotebook(in.readString(), in.readString());
			}

			public DNotebook[] newArray(int size) {
				return new DNotebook[size];
			}
		};


		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(id);
			dest.writeString(name);
		}

	}



	/**
	 * Receives the chosen notebook's id and name, both null for the "all notes" entry.
	 */
	public interface OnNotebookFinishListner {
		void finish(String id, String name);
	}
}
