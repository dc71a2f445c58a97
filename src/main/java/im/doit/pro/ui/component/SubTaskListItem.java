/*
 * Builds one row for a subtask: it inflates the row layout, fills the complete toggle, title
 * editor and delete button from the SubTask, and wires them based on whether the task is editable
 * and the user is pro. The row never changes the SubTask itself. Save, complete, delete and focus
 * events go out through four listener interfaces, and each child's tag carries the row position so
 * the receiver can tell which subtask is meant. A custom "completed" drawable state follows
 * mIsCompleted so the row's drawables can style finished subtasks.
 */
package im.doit.pro.ui.component;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import im.doit.pro.model.SubTask;
import im.doit.pro.model.Task;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

public class SubTaskListItem extends LinearLayout {
	/**
	 * Set while the delete button is being handled, so focus changes during a delete neither
	 * notify the focus listener nor trigger a save.
	 */
	private boolean isDeleting = false;

	private Activity mActivity;

	private Task mTask;
	private SubTask mSubTask;
	/**
	 * Row index, copied into the tags of all three child views.
	 */
	private int mPosition;

	public ImageView completeBtn;
	public SubTaskTitleView titleEditText;
	public ImageView deleteBtn;

	private final int[] COMPLETED = { R.attr.completed };

	/**
	 * Read only when the drawable state is rebuilt, in onCreateDrawableState.
	 */
	private boolean mIsCompleted = false;

	public SubTaskListItem(Activity activity, Task task, SubTask subTask, int position) {
		super(activity);
		this.mActivity = activity;
		this.mTask = task;
		this.mSubTask = subTask;
		this.mPosition = position;
		init();
	}

	public void setCompleted(boolean isCompleted) {
		this.mIsCompleted = isCompleted;
	}

	public boolean isCompleted() {
		return mIsCompleted;
	}

	private SubTaskListItem(Context context) {
		super(context);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Reserves one extra slot for the custom completed attribute, which is merged in only when
		// mIsCompleted is true.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if (mIsCompleted)
			mergeDrawableStates(drawableState, COMPLETED);
		return drawableState;
	}

	private onSubTaskSaveListener mSaveListener;

	public void setOnSubTaskSaveListener(onSubTaskSaveListener listener) {
		this.mSaveListener = listener;
	}

	private onSubTaskCompleteListener mCompleteListener;

	public void setOnSubTaskCompleteListener(onSubTaskCompleteListener listener) {
		this.mCompleteListener = listener;
	}

	private onSubTaskDeleteListener mDeleteListener;

	public void setOnSubTaskDeleteListener(onSubTaskDeleteListener listener) {
		this.mDeleteListener = listener;
	}

	private onSubTaskFocusListener mFocusListener;

	public void setOnSubTaskFocusListener(onSubTaskFocusListener listener) {
		this.mFocusListener = listener;
	}

	/**
	 * The layout must be inflated before initView looks up children, and the views must exist
	 * before content and listeners are applied.
	 */
	private void init() {
		View.inflate(mActivity, R.layout.layout_listview_subtask_item, this);
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		initView();

		setViewContent();

		registerListner();
	}

	private void initView() {
		this.completeBtn = (ImageView) SubTaskListItem.this.findViewById(R.id.subtask_complete_btn);
		this.titleEditText = (SubTaskTitleView) SubTaskListItem.this.findViewById(R.id.subtask_edit_title);
		this.deleteBtn = (ImageView) SubTaskListItem.this.findViewById(R.id.subtask_delete_btn);
	}

	private void setViewContent() {

		// complete content
		setCompleteViewContent();

		// title content
		setTitleViewContent();

		// delete content
		setDeleteViewContent();
	}

	private void setCompleteViewContent() {
		completeBtn.setTag(mPosition);

		completeBtn.setSelected(this.mSubTask.isCompleted());
	}

	private void setTitleViewContent() {
		this.titleEditText.setVisibility(View.VISIBLE);

		this.titleEditText.setTag(mPosition);

		this.titleEditText.setText(this.mSubTask.getTitle());

		this.titleEditText.setComplete(this.mSubTask.isCompleted());
	}

	private void setDeleteViewContent() {
		this.deleteBtn.setTag(mPosition);
	}

	private void registerListner() {

		// A read-only task disables the title and the complete button. Non-pro users keep an
		// enabled but unfocusable title, so a tap still reaches the click listener that shows the
		// pro dialog. Only pro users get both views explicitly enabled.
		if (!mTask.isEditable()) {
			// read only
			this.setViewEnable(this.titleEditText, false);
			this.setViewEnable(this.completeBtn, false);
		} else {
			if (UserUtils.isNotPro()) {
				// title cannot take focus
				this.setViewFocus(this.titleEditText, false);
			} else {
				this.setViewEnable(this.titleEditText, true);
				this.setViewEnable(this.completeBtn, true);
			}
		}

		// done
		this.titleEditText.setOnDoneListener(new NoEnterEditText.OnDoneListener() {

			@Override
			public void done(EditText editText) {
				save(editText);
			}
		});

		this.titleEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (isDeleting) {
					return;
				}

				if (mFocusListener != null) {
					mFocusListener.focus((EditText) view, hasFocus);
				}

				// The delete button is shown only while the title has focus, and losing focus
				// saves the current text.
				if (hasFocus) {
					deleteBtn.setVisibility(View.VISIBLE);
				} else {
					deleteBtn.setVisibility(View.GONE);

					save((EditText) view);
				}
			}
		});

		this.titleEditText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (UserUtils.isNotPro()) {
					v.clearFocus();
					AlertDialogUtils.showJustForProDialog(mActivity);
				}
			}
		});

		this.completeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCompleteListener != null) {
					// Requests the opposite of the current selected state without flipping it
					// here; for example a selected button reports false, and the listener is
					// expected to apply it.
					mCompleteListener.complete(v, !v.isSelected());
				}
			}
		});

		this.deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Raised before the listener runs so that removing the row, which can drop focus
				// from the title, does not also save it.
				isDeleting = true;
				if (UserUtils.isNotPro()) {
					AlertDialogUtils.showJustForProDialog(mActivity);
					return;
				}
				if (mDeleteListener != null) {
					mDeleteListener.delete(v);
				}
				isDeleting = false;
			}
		});
	}

	/**
	 * Returns whether a save listener received the text; without one the edit is not stored
	 * anywhere.
	 */
	private boolean save(EditText editText) {
		if (mSaveListener != null) {
			mSaveListener.save(editText);
			return true;
		} else {
			return false;
		}
	}

	private void setViewEnable(View view, boolean enable) {
		view.setEnabled(enable);
	}

	private void setViewFocus(View view, boolean focus) {
		view.setFocusable(focus);

		view.setFocusableInTouchMode(focus);
	}

	public interface onSubTaskSaveListener {
		public void save(EditText editText);
	}

	public interface onSubTaskCompleteListener {
		public void complete(View view, boolean isCompleted);
	}

	public interface onSubTaskDeleteListener {
		public void delete(View view);
	}

	public interface onSubTaskFocusListener {
		public void focus(EditText editText, boolean hasFocus);
	}
}
