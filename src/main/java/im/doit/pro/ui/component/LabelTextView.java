/*
 * A clickable row that shows a label and a content text, with optional compound drawables on the
 * content text. Constructors that receive XML attributes read both strings from the
 * TextViewWithLabel styleable before init. init inflates the row layout, applies height, layout
 * params and background, finds the two TextViews, copies the strings in and installs a click
 * handler. Clicks reach the OnLayoutClickListener only while the view is enabled. The listener is
 * handed the clicked view, which is this row because the handler is set on it.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.activity.listener.OnLayoutClickListener;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.v4.R;

public class LabelTextView extends RelativeLayout {

    private Context mContext;

	private OnLayoutClickListener mClickListener;

	private String mLabelText;
	private String mContentText;

	private TextView labelView;
	private TextView contentView;

	public LabelTextView(Context context) {
		super(context);
		init(context);
	}

	public LabelTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// initAttrs runs first so that setViewContent in init sees the attribute strings; the
		// one-argument constructor leaves both null.
		initAttrs(attrs);
		init(context);
	}

	public LabelTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(attrs);
		init(context);
	}

	public void setText(String text) {
		contentView.setText(text);
	}

	/**
	 * res is a string resource id, resolved by TextView.setText(int).
	 */
	public void setText(int res) {
		contentView.setText(res);
	}

	public void setTextColorResource(int colorId) {
		contentView.setTextColor(ViewUtils.getColor(colorId));
	}

	public void setTextColorsResource(int colorId) {
		contentView.setTextColor(ViewUtils.getColors(colorId));
	}

	public void setOnLayoutClickListener(OnLayoutClickListener clickListener) {
		this.mClickListener = clickListener;
	}

	public void setLeftDrawable(Drawable image) {
		// Sets all four compound drawables at once, so a left drawable removes any right one set
		// earlier.
		contentView.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
	}

	public void setRightDrawable(Drawable image) {
		// Likewise replaces every compound drawable, so any left drawable is cleared.
		contentView.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
	}

	private void initAttrs(AttributeSet attrs) {
		if (attrs != null) {
			// The TypedArray is recycled after both indexes are read and must not be used after
			// that.
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TextViewWithLabel, 0, 0);
			// index 0: label text, index 1: content text
			if (typedArray.hasValue(0)) {
				mLabelText = typedArray.getString(0);
			}

			if (typedArray.hasValue(1)) {
				mContentText = typedArray.getString(1);
			}
			typedArray.recycle();
		}
	}

	private void init(Context context) {
		mContext = context;

		// Inflating with this as root makes label and content children of this view, which
		// initView then looks up by id.
		LayoutInflater.from(mContext).inflate(R.layout.layout_label_textview, this);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// The minimum height comes from a dimension resource, so short content still yields a
		// full-height row.
		setMinimumHeight(ViewUtils.getDimensionPixelSize(R.dimen.task_detail_text_with_label_height));
		setLayoutParams(params);
		// Blocking descendant focus keeps the inner TextViews from taking focus away from the row.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setBackgroundResource(R.drawable.task_detail_cell_bg_with_bottom_line);

		initView();
		setViewContent();
		registerListner();
	}

	private void initView() {
		labelView = (TextView) findViewById(R.id.label);
		contentView = (TextView) findViewById(R.id.content);
	}

	private void setViewContent() {
		labelView.setText(mLabelText);
		contentView.setText(mContentText);
	}

	private void registerListner() {
        // The row takes clicks itself while staying out of focus traversal.
        setClickable(true);
        setFocusable(false);
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// v is this row, since the handler is attached to it; the enabled state is checked
				// at click time, so a disabled row drops clicks.
				if (isEnabled() && mClickListener != null) {
					mClickListener.click(v);
				}
			}
		});
	}
}
