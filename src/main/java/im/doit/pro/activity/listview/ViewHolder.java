/*
 * Abstract base for list rows: a LinearLayout that fills the width and wraps its content height.
 * It owns the complete button and its complete and uncomplete listeners, while subclasses inflate
 * their own content and bind an entity through setViewContent.
 */
package im.doit.pro.activity.listview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import im.doit.pro.model.BaseEntityWithPos;

public abstract class ViewHolder extends LinearLayout {

	public ImageView completeBtn;

	public ViewHolder(Context context) {
		super(context);
		// Setting the params here gives every subclass row the full list width without each one
		// doing it.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Both listeners stay null until set, so a subclass must check for null before calling them,
	 * as TaskViewHolder does.
	 */
	protected OnCompleteClickListener mOnCompleteClickListener;
	protected OnUncompleteClickListener mOnUncompleteClickListener;

	public interface OnCompleteClickListener {
		public void complete(View view);
	}

	public interface OnUncompleteClickListener {
		public void uncomplete(View view);
	}

	public void setOnCompleteClickListener(OnCompleteClickListener onClickListener) {
		mOnCompleteClickListener = onClickListener;
	}

	public void setOnUncompleteClickListener(OnUncompleteClickListener onClickListener) {
		mOnUncompleteClickListener = onClickListener;
	}

	public void setItemBackgroud(int resid) {
		setBackgroundResource(resid);
	}

	/**
	 * Called on each bind; each subclass decides how the flags are read.
	 */
	public abstract void setViewContent(BaseEntityWithPos entity, boolean hideContext, 
			boolean hideProject, 
			boolean hideStartAt, 
			boolean enabledNow, 
			boolean hideEndAt, 
			boolean enabledEnd);
}
