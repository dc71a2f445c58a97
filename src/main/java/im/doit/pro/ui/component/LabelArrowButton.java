/*
 * A clickable row that shows a label and a content text, built by inflating a layout into this
 * RelativeLayout. Constructors that receive XML attributes first read both strings with initAttrs.
 * init then inflates the layout, applies row height and background, finds the two TextViews,
 * copies the strings into them and installs the click handler. Setters called later write to the
 * TextViews directly. Clicks reach the OnLayoutClickListener only while the view is enabled, and
 * the listener is handed this whole row rather than an inner child.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.activity.listener.OnLayoutClickListener;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.v4.R;

public class LabelArrowButton extends RelativeLayout {

    private Context mContext;

	private OnLayoutClickListener mClickListener;

	private String mLabelText;
	private String mContentText;

	private TextView labelView;
	private TextView contentView;

	public LabelArrowButton(Context context) {
		super(context);
		init(context);
	}

	public LabelArrowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// initAttrs must run before init, because setViewContent in init copies mLabelText and
		// mContentText into the inflated TextViews; the one-argument constructor skips it, so both
		// strings stay null.
		initAttrs(attrs);
		init(context);
	}

	public LabelArrowButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(attrs);
		init(context);
	}

	/**
	 * Writes straight to the TextView and leaves mLabelText unchanged; that field is only read
	 * once, during init.
	 */
	public void setLabel(String label) {
		labelView.setText(label);
	}

	public void setLabel(int label) {
		labelView.setText(label);
	}

	public void setText(String text) {
		contentView.setText(text);
	}

	public void setTextColorResource(int colorId) {
		contentView.setTextColor(ViewUtils.getColor(colorId));
	}

	/**
	 * Same as setTextColorResource, but the color resource is resolved through ViewUtils.getColors
	 * instead of getColor.
	 */
	public void setTextColorsResource(int colorId) {
		contentView.setTextColor(ViewUtils.getColors(colorId));
	}

	/**
	 * Passing null stops click delivery, since the click handler checks for null before calling
	 * it.
	 */
	public void setOnLayoutClickListener(OnLayoutClickListener clickListener) {
		this.mClickListener = clickListener;
	}

	private void initAttrs(AttributeSet attrs) {
		if (attrs != null) {
			// Reads the TextViewWithLabel styleable with no default style attribute or resource;
			// the TypedArray is recycled once both indexes are read.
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

		// Inflating with this as root attaches the layout's children to this view, so initView can
		// find label and content by id.
		LayoutInflater.from(mContext).inflate(R.layout.layout_label_arrow, this);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		setMinimumHeight(ViewUtils.getDimensionPixelSize(R.dimen.task_detail_text_with_label_height));
		setLayoutParams(params);
		// Blocking descendant focus keeps the inner TextViews from taking focus, so the row acts
		// as one control.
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
        // The row takes clicks itself but stays out of focus traversal; isEnabled is checked at
        // click time, so disabling the row silences the listener without removing it.
        setFocusable(false);
        setClickable(true);

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEnabled() && mClickListener != null) {
					mClickListener.click(LabelArrowButton.this);
				}
			}
		});
	}
}
