/*
 * A row view that inflates a layout holding a label and a switch, fills the label from XML
 * attributes or setLabel, and passes the switch's checked changes to one optional listener. Each
 * constructor reads attributes first, then inflates, looks up the child views, copies the label
 * text in and hooks the switch, so every public setter assumes init has already run.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.v4.R;

public class TextViewWithSwitch extends RelativeLayout {
	private RelativeLayout layoutView;
	private RelativeLayout clickableLayout;
	
	/**
	 * One listener slot: a new one replaces the old, and null just silences callbacks while the
	 * internal switch listener stays attached.
	 */
	private OnSwitchCheckedChangeListener mSwitchCheckedChangeListener;
	
	private TextView labelView;
	private DSwitch switchBtn;

	private String mLabelText;
	private Context mContext;
	
	public TextViewWithSwitch(Context context) {
		super(context);
		init(context);
	}
	
	public TextViewWithSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read before init so mLabelText is already set when setViewContent copies
		// it into the label.
		initAttrs(attrs);
		init(context);
	}

	public TextViewWithSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(attrs);
		init(context);
	}
	
	public void setOnSwitchCheckedChangeListener(OnSwitchCheckedChangeListener l) {
		mSwitchCheckedChangeListener = l;
	}
	
	/**
	 * The background goes onto the inner clickable layout, not onto this outer RelativeLayout.
	 */
	@Override
	public void setBackgroundResource(int resid) {
		clickableLayout.setBackgroundResource(resid);
	}

	/**
	 * Goes through the switch, so a registered listener receives onChange when the state actually
	 * changes.
	 */
	public void setChecked(boolean isChecked) {
		switchBtn.setChecked(isChecked);
	}
	
	public void setLabel(String text) {
		mLabelText = text;
		labelView.setText(mLabelText);
	}
	
	private void initAttrs(AttributeSet attrs) {
        if(attrs != null){
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TextViewWithLabel, 0, 0);
            // first attribute of TextViewWithLabel holds the label text
            if(typedArray.hasValue(0)){
            	mLabelText = typedArray.getString(0);
            }
            typedArray.recycle();
        }
	}

	private void init(Context context) {
		mContext = context;
		LayoutInflater.from(mContext)
			.inflate(R.layout.layout_textview_with_switch, this);
		
		// This view is the inflate parent itself, so the children are looked up from it.
		layoutView = this;

		initView();
		setViewContent();
		registerListner();
	}

	private void initView() {
		clickableLayout = (RelativeLayout) layoutView.findViewById(R.id.clickable_layout);
		labelView = (TextView) clickableLayout.findViewById(R.id.label);
		switchBtn = (DSwitch) clickableLayout.findViewById(R.id.switch_btn);
	}
	
	private void setViewContent() {
		labelView.setText(mLabelText);
	}
	
	private void registerListner() {
		switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(mSwitchCheckedChangeListener != null) {
					mSwitchCheckedChangeListener.onChange(buttonView, isChecked);
				}
			}
		});
	}
	
	/**
	 * Updates the outer enabled state, the switch and the label colour together; the inner
	 * clickable layout keeps its own enabled state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// enable the switch and change color of the label depending on enabled state
		switchBtn.setEnabled(enabled);
		if(enabled) {
			labelView.setTextColor(ViewUtils.getColor(R.color.textview_with_label_label_color));
		} else {
			labelView.setTextColor(ViewUtils.getColor(R.color.textview_with_label_label_disabled_color));
		}
	}
	
	public interface OnSwitchCheckedChangeListener {
		public void onChange(CompoundButton buttonView, boolean isChecked);
	}
	
}
