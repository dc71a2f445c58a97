/*
 * A vertical block showing a title and a body message for an empty list. Both strings may come
 * from the ListViewEmptyView styleable, read before init, or be set later through setTitle and
 * setBody. Each TextView is shown only when StringUtils.isNotEmpty accepts its string; otherwise
 * it is set to GONE, so an unset title or body takes no space.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

public class ListViewEmptyView extends LinearLayout {

	private Context mContext;
	private TextView mTitleView;
	private TextView mBodyView;
	private String mTitleText;
	private String mBodyText;

	public ListViewEmptyView(Context context) {
		super(context);
		init(context);
	}

	public ListViewEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(attrs);
		init(context);
	}

	public ListViewEmptyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(attrs);
		init(context);

	}

	public void setTitle(String title) {
		// Stores the title and refreshes the view at once, so it can be called any time after
		// construction.
		mTitleText = title;
		setTitleViewContent();
	}

	public void setBody(String body) {
		mBodyText = body;
		setBodyViewContent();
	}

	private void initAttrs(AttributeSet attrs) {
		if (attrs != null) {
			// Index 0 is read as the title and index 1 as the body; the array is recycled once
			// both are read.
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ListViewEmptyView, 0, 0);
			// index 0: title text, index 1: body text
			if (typedArray.hasValue(0)) {
				mTitleText = typedArray.getString(0);
			}

			if (typedArray.hasValue(1)) {
				mBodyText = typedArray.getString(1);
			}
			typedArray.recycle();
		}
	}

	private void init(Context context) {
		mContext = context;

		LayoutInflater.from(mContext).inflate(R.layout.layout_listview_empty, this);

		// The weight of 1 only takes effect if these params reach a LinearLayout parent; a parent
		// that assigns its own layout params replaces them.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				1);

		setLayoutParams(params);
		// Vertical orientation stacks the inflated title above the body.
		setOrientation(VERTICAL);

		initView();
		setViewContent();
	}

	private void initView() {
		mTitleView = (TextView) findViewById(R.id.empty_msg_title);
		mBodyView = (TextView) findViewById(R.id.empty_msg);
	}

	private void setViewContent() {
		setTitleViewContent();
		setBodyViewContent();
	}

	private void setTitleViewContent() {
		// When the title is rejected, the view is set to GONE and its earlier text is left in
		// place, only hidden.
		if (StringUtils.isNotEmpty(mTitleText)) {
			mTitleView.setText(mTitleText);
			mTitleView.setVisibility(View.VISIBLE);
		} else {
			mTitleView.setVisibility(View.GONE);
		}
	}

	private void setBodyViewContent() {
		// Same rule as the title: the body is shown only with accepted text, otherwise hidden with
		// its old text kept.
		if (StringUtils.isNotEmpty(mBodyText)) {
			mBodyView.setText(mBodyText);
			mBodyView.setVisibility(View.VISIBLE);
		} else {
			mBodyView.setVisibility(View.GONE);
		}
	}
}
