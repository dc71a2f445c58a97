/*
 * Shows a rounded avatar that is either a bitmap or, when no bitmap is given, the upper-cased
 * first letter of a user name, with a separate rounded border view drawn on top. The layout is
 * inflated into this FrameLayout and its child views are looked up once. XML attributes are read
 * first, so that the first pass over the views can apply the name color, text size and border
 * color. Later setters update both the stored field and the matching child view.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

public class DRoundedAvatarView extends FrameLayout {

    private Context mContext;

    private DRoundedBitmapImageView senderAvatarIV;

    private TextView senderNameTV;
    /**
     * Field initializers run after the FrameLayout constructor returns but before initAttrs, so
     * this default stays unless the XML sets its own name color.
     */
    private int nameColor = ViewUtils.getColor(R.color.avatar_name_color);

    private float mAvatarTextSize;
    private int borderColor;
    /**
     * Set only when the border color attribute is present; otherwise initView leaves the border
     * view's own color untouched.
     */
    private boolean mHasBorderColor = false;
    private boolean mMask = false;

    private DRoundedImageView borderView;

    public DRoundedAvatarView(Context context) {
        super(context);
        init(context);
    }

    public DRoundedAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before init, because initView applies the stored color and size
        // as soon as the layout is inflated.
        initAttrs(attrs);
        init(context);
    }

    public DRoundedAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
        init(context);
    }
    
    public void setMask(boolean mask) {
        mMask = mask;
        senderAvatarIV.setMask(mMask);
        borderView.setMask(mMask);
    }

    public void setAvatar(Bitmap avatar, String userName) {
        if (avatar != null) {
            senderAvatarIV.setVisibility(VISIBLE);
            senderAvatarIV.setImageBitmap(avatar);
            senderNameTV.setVisibility(GONE);
        } else {
            senderAvatarIV.setVisibility(GONE);
            senderNameTV.setVisibility(VISIBLE);
            if (StringUtils.isNotEmpty(userName)) {
                // Trims, upper-cases and keeps the first character, so " alice" shows "A". An
                // empty or null name leaves whatever letter the view showed before.
                senderNameTV.setText(userName.trim().toUpperCase().charAt(0) + "");
            }
        }
    }
    
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        borderView.setBorderColor(borderColor);
    }

    public void setNameColor(int nameColor) {
        this.nameColor = nameColor;
        setNameColor();
    }

    private void setNameColor() {
        if (senderNameTV != null) {
            senderNameTV.setTextColor(nameColor);
        }
    }

    public void setSize(int width, int height) {
        View wrap = findViewById(R.id.avatar_wrap);
        // Replaces the wrapper's layout params outright with plain FrameLayout params, so any
        // margins or gravity it had are dropped.
        wrap.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        wrap.invalidate();
    }

    public void setNameTextSize(int nameTextSize) {
        mAvatarTextSize = nameTextSize;
        setNameTextSize();
    }

    private void initAttrs(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DAvatar, 0, 0);

            // Index 2 feeds the name text size, 0 the border color and 1 the name color. Each is
            // read only when present, so absent ones keep their defaults.
            if (a.hasValue(2)) {
                mAvatarTextSize = a.getDimension(2,
                        ViewUtils.getDimens(R.dimen.task_list_item_sender_text_size));
            }
            if (a.hasValue(0)) {
                borderColor = a.getColor(0, ViewUtils.getColor(R.color.avatar_border_color));
                mHasBorderColor = true;
            }
            if (a.hasValue(1)) {
                nameColor = a.getColor(1, ViewUtils.getColor(R.color.avatar_name_color));
            }

            a.recycle();
        }
    }

    private void init(Context context) {
        mContext = context;
        inflate(context, R.layout.layout_rounded_avatar, this);
        initView();
    }

    private void initView() {
        senderAvatarIV = (DRoundedBitmapImageView) findViewById(R.id.avatar);
        
        senderNameTV = (TextView) findViewById(R.id.name);
        setNameColor();
        setNameTextSize();
        borderView = (DRoundedImageView) findViewById(R.id.round_border);
        if (mHasBorderColor) {
            borderView.setBorderColor(borderColor);
        }
    }
    
    private void setNameTextSize() {
        // A size of zero or less means none was set, so the TextView keeps the size from its
        // layout. The stored value is in pixels.
        if (senderNameTV != null && mAvatarTextSize > 0) {
            senderNameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAvatarTextSize);
        }
    }

}
