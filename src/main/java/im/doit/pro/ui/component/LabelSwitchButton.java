/*
 * A settings row that shows a label next to a DSwitch toggle. Constructors with XML attributes
 * read the label from index 0 of the TextViewWithLabel styleable first. init then inflates the row
 * layout, sets its height and background, finds the label and switch, and shows the label. Each
 * checked-state change of the switch is forwarded to an optional OnSwitchCheckedChangeListener.
 * setEnabled keeps the row, the switch and the label color in step.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.v4.R;

public class LabelSwitchButton extends RelativeLayout {

	private Context mContext;
	private String mLabelText;

	private TextView labelView;
	private DSwitch switchBtn;

	private OnSwitchCheckedChangeListener mSwitchCheckedChangeListener;

	/**
	 * Receives the inner switch as buttonView together with its new state; it is called from the
	 * switch's own change listener.
	 */
	public interface OnSwitchCheckedChangeListener {
		void onChange(CompoundButton buttonView, boolean isChecked);
	}

	public LabelSwitchButton(Context context) {
		super(context);
		init(context);
	}

	public LabelSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(attrs);
		init(context);
	}

	public LabelSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(attrs);
		init(context);
	}

	public void setOnSwitchCheckedChangeListener(OnSwitchCheckedChangeListener listener) {
		this.mSwitchCheckedChangeListener = listener;
	}

	/**
	 * Delegates to the inner switch; the row keeps no checked flag of its own.
	 */
	public void setChecked(boolean isChecked) {
		switchBtn.setChecked(isChecked);
	}

	/**
	 * Unlike the attribute path, this also stores the text in mLabelText, so the field matches
	 * what is shown.
	 */
	public void setLabel(String text) {
		this.mLabelText = text;
		labelView.setText(mLabelText);
	}

	private void initAttrs(AttributeSet attrs) {
		if (attrs != null) {
			// Only index 0 of the shared TextViewWithLabel styleable is read; a content text given
			// there is ignored by this row.
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TextViewWithLabel, 0, 0);
			// index 0: label text
			if (typedArray.hasValue(0)) {
				mLabelText = typedArray.getString(0);
			}
			typedArray.recycle();
		}

	}

	private void init(Context context) {
		mContext = context;

		LayoutInflater.from(mContext).inflate(R.layout.layout_label_switch, this);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		setMinimumHeight(ViewUtils.getDimensionPixelSize(R.dimen.task_detail_text_with_label_height));
		setLayoutParams(params);
		// Descendant focus is blocked, so the switch cannot take focus, but it still receives
		// touches because this row installs no click handler of its own.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setBackgroundResource(R.drawable.task_detail_cell_bg_with_bottom_line);

		initView();
		setViewContent();
		registerListner();
	}

	private void initView() {
		labelView = (TextView) findViewById(R.id.label);
		switchBtn = (DSwitch) findViewById(R.id.switch_btn);
	}

	private void setViewContent() {
		labelView.setText(mLabelText);
	}

	private void registerListner() {

		switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The listener field is read at each change, so one set after construction still
				// gets events; with none set, changes are dropped.
				if (mSwitchCheckedChangeListener != null) {
					mSwitchCheckedChangeListener.onChange(buttonView, isChecked);
				}
			}
		});
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Disabling a ViewGroup does not disable its children, so the switch is disabled
		// explicitly and the label takes the disabled color resource.
		super.setEnabled(enabled);
		switchBtn.setEnabled(enabled);

		if (enabled) {
			labelView.setTextColor(ViewUtils.getColor(R.color.textview_with_label_label_color));
		} else {
			labelView.setTextColor(ViewUtils.getColor(R.color.textview_with_label_label_disabled_color));
		}
	}
}
