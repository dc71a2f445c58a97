/*
 * An EditText that can swap to a separate text size while it is empty, exposes a custom drawable
 * state while it holds text, and can be switched into a read-only mode. Every text change runs
 * through onTextChanged, which first reapplies the size rule and then refreshes the drawable state
 * so onCreateDrawableState can merge the content flag. The normal size is captured lazily on the
 * first size switch, and the empty-text size comes from layout attributes or setHintTextSize.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

public class DEditText extends EditText {

    /**
     * Read by onTextContextMenuItem to decide whether cut and paste are swallowed.
     */
    private boolean editable = true;

    Context mContext;
    float mTextSize;
    /**
     * Size in pixels used while the field is empty; zero turns the size switching off entirely.
     */
    float mHintTextSize;

    // Custom state for drawable list
    private final static int[] CONTAIN_CONTENT = { R.attr.state_contain_content };
    /**
     * Set by onTextChanged, read by onCreateDrawableState, so selectors can style a filled field
     * differently.
     */
    private boolean mContainContent = false;

    public DEditText(Context context) {
        super(context);
        mContext = context;
    }

    public DEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initAttrs(attrs);
    }

    public DEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initAttrs(attrs);
    }

    public void setHintTextSize(float size) {
        mHintTextSize = size;
        // Applies the new size at once, so an already empty field shrinks or grows without waiting
        // for a text change.
        setTextSize();
    }

    public void setEditable(boolean is) {
        editable = is;
        if(editable) {
            setLongClickable(true);
            setFocusable(true);
            setEnabled(true);
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            // Disabled and unfocusable, but the text stays selectable so it can still be copied.
            setTextIsSelectable(true);
            setFocusable(false);
            setEnabled(false);
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Cut and paste are reported as handled without doing anything when not editable; copy and
        // other items fall through to the default handling.
        if(id == android.R.id.cut) {
            if(editable == false) {
                return true;
            }
        } else if(id == android.R.id.paste){
            if(editable == false) {
                return true;
            }
        }
        return super.onTextContextMenuItem(id);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // The size is reapplied before the state refresh because the text length decides both.
        setTextSize();

        // Set state of drawable
        if(text != null && StringUtils.isNotEmpty(text.toString())) {
            mContainContent = true;
        } else {
            mContainContent = false;
        }
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room for CONTAIN_CONTENT.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mContainContent) {
            mergeDrawableStates(drawableState, CONTAIN_CONTENT);
        }
        return drawableState;
    }

    private void initAttrs(AttributeSet attrs) {
        if(attrs != null) {
            // Reads the first attribute of the DTextView styleable as a pixel dimension; when it
            // is absent the default of 0 leaves size switching off.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DTextView, 0, 0);
            mHintTextSize = a.getDimension(0, 0.f);
            a.recycle();
        }
    }

    private void setTextSize() {
        if(mHintTextSize == 0) {
            return;
        }

        if(mTextSize == 0) {
            // The first call still sees the untouched normal size, so it is stored once and reused
            // for non-empty text.
            mTextSize = getTextSize();
        }

        Editable text = getText();
        // With a normal size of 42px and an empty-text size of 28px, an empty field shows 28px and
        // typing "a" returns it to 42px; a negative value falls through to the normal size.
        if(mHintTextSize > 0 && (text == null || text.toString().length() == 0)) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mHintTextSize);
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }
    }
}
