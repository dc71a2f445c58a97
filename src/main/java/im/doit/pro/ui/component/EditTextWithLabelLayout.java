/*
 * A compound row that inflates a label and a single-line edit field, fills them from XML
 * attributes, and relays edits and the IME done action to optional listeners. Each constructor
 * runs initAttrs, when it has attributes, before init, so the strings are stored before init
 * inflates the layout, finds the child views and writes the strings into them. Watchers are
 * attached last. Most public setters forward straight to the inner edit field or to the clickable
 * container.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.v4.R;

/**
 * TextView 加上一个标签
 */
public class EditTextWithLabelLayout extends RelativeLayout {

    private Context mContext;
    private OnContentChangeListener mChangeListener;
    private OnContentDoneListener mDoneListener;

    /**
     * Always refers to this view itself after init; the inflated children are added to it.
     */
    private RelativeLayout layoutView;
    private RelativeLayout clickableLayout;
    private TextView labelView;
    private NoEnterEditText contentView;
    /**
     * Stay null when no attributes are given or an index is absent, so the label and field start
     * empty.
     */
    private String mLabelText;
    private String mContentText;

    public EditTextWithLabelLayout(Context context) {
        super(context);
        // No attributes here, so the label and content text stay null.
        init(context);
    }

    public EditTextWithLabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        init(context);
    }

    public EditTextWithLabelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs);
        init(context);
    }

    public void setText(String string) {
        this.contentView.setText(string);
    }

    public void setTextColorResource(int resId) {
        this.contentView.setTextColor(ViewUtils.getColor(resId));
    }

    public void setTextColorsResource(int resId) {
        this.contentView.setTextColor(ViewUtils.getColors(resId));
    }

    public void setOnContentChangeListener(OnContentChangeListener listener) {
        this.mChangeListener = listener;
    }

    public void setOnContentDoneListener(OnContentDoneListener listener) {
        this.mDoneListener = listener;
    }

    @Override
    public void setBackgroundResource(int resId) {
        // Applies the drawable to the inner clickable container rather than to this view, so the
        // drawn background covers only that child.
        this.clickableLayout.setBackgroundResource(resId);
    }

    public void setInputType(int type) {
        this.contentView.setInputType(type);
    }

    /**
     * 设置输入字数上限
     */
    public void setMaxLength(int maxLength) {
        // Replaces every existing filter on the field with this single length filter; with
        // maxLength 10, typing or pasting past 10 characters is cut to 10.
        this.contentView.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(maxLength)
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Also disables the inner field, since disabling this container alone would leave the
        // field editable.
        this.contentView.setEnabled(enabled);
    }

    private void initAttrs(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.TextViewWithLabel, 0, 0);
            try {
                // Index 1 feeds the label and index 0 the initial content; each is read only when
                // set, so missing values leave the fields null.
                if (a.hasValue(1)) {
                    this.mLabelText = a.getString(1);
                }

                if (a.hasValue(0)) {
                    this.mContentText = a.getString(0);
                }
            } finally {
                // Runs even if reading fails, so the TypedArray is always released.
                a.recycle();
            }
        }
    }

    private void init(Context context) {
        this.mContext = context;

        LayoutInflater mInflater = LayoutInflater.from(this.mContext);
        // Inflating into this view must come first, because initView looks the child views up
        // inside it.
        mInflater.inflate(R.layout.layout_edittext_with_label, this);

        this.layoutView = this;
        // 设置layout view的宽高
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Width fills the parent and height wraps the content.
        this.layoutView.setLayoutParams(layoutParams);
        initView();
        // The text is written before the watcher is registered, so the initial content never
        // reaches the change listener.
        setViewContent();
        registerListner();
    }

    private void initView() {
        // 确定顶层容器
        this.clickableLayout = (RelativeLayout) this.layoutView
                .findViewById(R.id.clickable_layout);
        // 确定label
        this.labelView = (TextView) this.layoutView.findViewById(R.id.label);
        // 确定输入文本框
        this.contentView = (NoEnterEditText) this.layoutView.findViewById(R.id.content);
        // Makes the keyboard show a done action, which NoEnterEditText reports through its done
        // listener.
        this.contentView.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    private void setViewContent() {
        this.labelView.setText(this.mLabelText);
        this.contentView.setText(this.mContentText);
    }

    private void registerListner() {
        this.contentView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Listeners are read at each event, so one set after construction still receives
                // later edits; with none set, edits are ignored.
                if (mChangeListener != null) {
                    mChangeListener.change(s);
                }
            }
        });

        this.contentView.setOnDoneListener(new NoEnterEditText.OnDoneListener() {

            public void done(EditText editText) {
                // Forwards the inner field itself, letting the receiver read or clear its text.
                if (mDoneListener != null)
                    mDoneListener.done(editText);
            }
        });
    }

    public interface OnContentChangeListener {
        public void change(Editable s);
    }

    public interface OnContentDoneListener {
        public void done(EditText editText);
    }
}
