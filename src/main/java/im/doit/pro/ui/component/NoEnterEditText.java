/*
 * A one-line text field that reports completion instead of accepting line breaks: the Done or
 * Search keyboard action, or any newline typed or pasted, calls the registered OnDoneListener.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class NoEnterEditText extends DEditText {

	private OnDoneListener mOnDoneListener;

	public NoEnterEditText(Context ctx) {
		super(ctx);
		init();
	}

	public NoEnterEditText(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init();
	}

	public NoEnterEditText(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		init();
	}

	private void init() {
		OnEditorActionListener action;
			action = new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Returning true consumes these two actions; any other action falls through to
					// default handling.
					if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
						done();
						return true;
					} 
					
					return false;
				}
			};
		
		setOnEditorActionListener(action);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// A newline is stripped rather than kept, e.g. pasted "milk\neggs" becomes "milkeggs".
		// setText re-enters this method with clean text, which takes the else branch, and the
		// cursor is moved to the end before done fires.
		if (text != null && text.toString().contains("\n")) {
			setText(text.toString().replaceAll("\n", ""));
			Selection.setSelection(getText(), getText().length());
			done();
		} else {
			super.onTextChanged(text, start, lengthBefore, lengthAfter);
		}
	}

	public void setOnDoneListener(OnDoneListener listener) {
		this.mOnDoneListener = listener;
	}
	
	private void done() {
		if(mOnDoneListener != null) {
			mOnDoneListener.done(this);
		}
	}

	public interface OnDoneListener {
		void done(EditText et);
	}
}
