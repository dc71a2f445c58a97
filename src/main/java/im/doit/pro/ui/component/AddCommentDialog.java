/*
 * Shows one shared dialog where the user types a comment for a task and posts it. getInstance
 * builds the dialog once into a static slot and reuses it until finish clears the slot. showDialog
 * opens the dialog and raises the keyboard. On OK, a TaskComment is built from the typed text and
 * the current user and handed to the registered listener, then the field is cleared and the dialog
 * dismissed. Cancel only clears the field and dismisses the dialog.
 */
package im.doit.pro.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.TaskComment;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;
import java.util.UUID;

public class AddCommentDialog {
	/** 上下文 */
	private Context mContext;
	/** 添加评论的Dialog，内容通过{@link LayoutInflater}加载 */
	private Dialog mDialog;
	/** 加载器 */
	private LayoutInflater mInflater;
	private Button cancelBtn;
	private Button okBtn;

	private EditText contentET;
	/** 添加评论完成监听器 */
	private OnAddCommentFinishListner onAddCommentFinishListener;

	/**
	 * Hides the keyboard before dismissing; dismissDialog also empties the field, so the reused
	 * dialog opens blank the next time it is shown.
	 */
	private View.OnClickListener onCancalClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideSoftInput();
			dismissDialog();
		}
	};

	private View.OnClickListener onOKClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideSoftInput();
			String content = contentET.getText().toString();
			// No comment is built when no listener is set or the text is empty, but the dialog is
			// still dismissed in every case.
			if (onAddCommentFinishListener != null && StringUtils.isNotEmpty(content)) {
				TaskComment comment = new TaskComment();
				// Each comment gets a fresh random UUID, and its created and updated times are
				// both set to now, each from a separate Calendar.
				comment.setUuid(UUID.randomUUID().toString());
				comment.setCreated(Calendar.getInstance());
				comment.setUpdated(Calendar.getInstance());
				comment.setAuthor(DoitApp.user().getUuid());
				comment.setAuthorEmail(DoitApp.user().getLowerEmail());
				comment.setContent(content);
				onAddCommentFinishListener.finish(comment);
			}
			dismissDialog();
		}
	};

	/**
	 * The shared instance keeps the Context it was first built with, so a later getInstance with
	 * another Context still returns the old dialog until finish is called.
	 */
	private static AddCommentDialog _self;

	public void setOnAddCommentFinishListner(OnAddCommentFinishListner onAddCommentFinishListener) {
		this.onAddCommentFinishListener = onAddCommentFinishListener;
	}

	public static AddCommentDialog getInstance(Context context) {
		if (_self == null) {
			_self = new AddCommentDialog(context);
		}
		return _self;
	}

	/**
	 * Drops the shared instance so the next getInstance builds a new dialog with the Context
	 * passed then; the old dialog is not dismissed here.
	 */
	public static void finish() {
		if (_self != null) {
			_self = null;
		}
	}

	private AddCommentDialog(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mDialog = new Dialog(mContext, R.style.Theme_Doit_Light_Dialog);
		View view = mInflater.inflate(R.layout.dialog_for_add_comment, null, false);
		mDialog.setContentView(view);
		initView(view);
		initListener();
	}

	public void showDialog() {
		mDialog.show();
		// Posting the keyboard request to the field's message queue delays it until after the
		// dialog has been shown.
		contentET.post(new Runnable() {

			@Override
			public void run() {
				ViewUtils.showSoftKeyboard(contentET);
			}
		});
	}

	private void initView(View contentview) {
		TextView titleTV = (TextView) contentview.findViewById(androidx.media.R.id.title);
		titleTV.setText(R.string.add_a_comment);

		cancelBtn = (Button) contentview.findViewById(R.id.cancel_btn);

		okBtn = (Button) contentview.findViewById(R.id.ok_btn);
		okBtn.setText(R.string.post);

		contentET = (EditText) contentview.findViewById(R.id.content);
	}

	private void initListener() {
		cancelBtn.setOnClickListener(onCancalClick);
		okBtn.setOnClickListener(onOKClick);
		contentET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				// On every edit, the OK button is enabled when the field holds text and disabled
				// otherwise.
				boolean isEmpty = StringUtils.isNotEmpty(s.toString());
				okBtn.setEnabled(isEmpty);
			}
		});
	}

	private void hideSoftInput() {
		ViewUtils.hideSoftKeyboard(contentET);
	}

	private void dismissDialog() {
		// Clearing the text also runs the text watcher, so the OK button's state is reset before
		// the next showing.
		contentET.setText(null);
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * Receives the built comment when the user posts non-empty text.
	 */
	public interface OnAddCommentFinishListner {
		void finish(TaskComment taskComment);
	}
}
