/*
 * A DialogFragment that shows an optional title, optional message and up to three buttons, all
 * driven by the argument Bundle. Each part is keyed by a resource id ("dialog_title",
 * "dialog_message", "dialog_*_button") and, for title and message, also by a plain string.
 * onCreateView builds the layout and hands it to one helper per part, and each helper hides or
 * fills its part from the arguments. Button callbacks live only in fields set through the chained
 * setters, so a recreated instance has none until they are set again.
 */
package im.doit.pro.ui.component;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

public class DMessageDialog extends DialogFragment {

    private OnButtonClickListener positiveButtonListener;
    private OnButtonClickListener negativeButtonListener;
    private OnButtonClickListener neutralButtonListener;

    /**
     * The Bundle must carry the keys read below; a missing int reads as 0, which hides that part.
     */
    public static DMessageDialog newInstance(Bundle args) {

        DMessageDialog f = new DMessageDialog();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The values are copied from the arguments, not from any edited state, because the views
        // are always rebuilt from the arguments.
        outState.putInt("dialog_title", getArguments().getInt("dialog_title"));
        outState.putString("dialog_title_str", getArguments().getString("dialog_title_str"));
        outState.putInt("dialog_message", getArguments().getInt("dialog_message"));
        outState.putString("dialog_message_str", getArguments().getString("dialog_message_str"));
        outState.putInt("dialog_positive_button", getArguments().getInt("dialog_positive_button"));
        outState.putInt("dialog_neutral_button", getArguments().getInt("dialog_neutral_button"));
        outState.putInt("dialog_negative_button", getArguments().getInt("dialog_negative_button"));
    }

    public DMessageDialog setOnPositiveButtonClickListener(OnButtonClickListener listener) {
        positiveButtonListener = listener;

        return this;
    }

    public DMessageDialog setOnNeutralButtonClickListener(OnButtonClickListener listener) {
        neutralButtonListener = listener;

        return this;
    }

    public DMessageDialog setOnNegativeButtonClickListener(OnButtonClickListener listener) {
        negativeButtonListener = listener;

        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is created, to take effect.
        setStyle(STYLE_NORMAL, R.style.Theme_Doit_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_for_message, container, false);

        // Dialog Title
        setTitleViewContent(view);
        setBodyViewContent(view);

        setPositiveButtonViewContent(view);
        setNeutralButtonViewContent(view);
        setNegativeButtonViewContent(view);

        return view;
    }

    // Sets the title text and its visibility
    private void setTitleViewContent(View view) {
        int title = getArguments().getInt("dialog_title");
        String title_str = getArguments().getString("dialog_title_str");
        View titleWrap = view.findViewById(R.id.title_wrap);
        TextView titleTV = (TextView) view.findViewById(R.id.title);

        // Title precedence: a non-empty string wins over the resource id. Title 5 with the string
        // "X" shows "X"; with neither, the title area is hidden.
        if (title > 0) {
            titleWrap.setVisibility(View.VISIBLE);
            titleTV.setText(title);
        }

        if (StringUtils.isNotEmpty(title_str)) {
            titleWrap.setVisibility(View.VISIBLE);
            titleTV.setText(title_str);
        } else if (title <= 0) {
            titleWrap.setVisibility(View.GONE);
        }
    }

    private void setBodyViewContent(View view) {
        int message = getArguments().getInt("dialog_message");
        String message_str = getArguments().getString("dialog_message_str");
        TextView bodyTV = (TextView) view.findViewById(R.id.body);

        // Message precedence is the reverse of the title's: a positive resource id wins over the
        // string.
        if(message > 0) {
            bodyTV.setVisibility(View.VISIBLE);
            bodyTV.setText(message);
        } else if(StringUtils.isNotEmpty(message_str)) {
            bodyTV.setVisibility(View.VISIBLE);
            bodyTV.setText(message_str);
        } else {
            bodyTV.setVisibility(View.GONE);
        }
    }

    private void setPositiveButtonViewContent(View view) {
        int positiveButton = getArguments().getInt("dialog_positive_button");

        // The shared button bar and this button's wrapper are shown only when a positive resource
        // id is given.
        if (positiveButton > 0) {
            view.findViewById(R.id.btns_wrap).setVisibility(View.VISIBLE);
            view.findViewById(R.id.positive_btn_wrap).setVisibility(View.VISIBLE);
            Button positiveBtn = (Button) view.findViewById(R.id.positive_btn);
            positiveBtn.setText(positiveButton);

            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog dismisses itself only when cancelable; otherwise the listener
                    // must close it. State loss is allowed so a click after the state is saved
                    // cannot fail.
                    if(isCancelable()) {
                        dismissAllowingStateLoss();
                    }
                    // The listener runs after the dismiss request, and it is skipped when none is
                    // set.
                    if(positiveButtonListener != null) {
                        positiveButtonListener.onClick(v);
                    }
                }
            });
        }
    }

    private void setNeutralButtonViewContent(final View view) {
        int neutralButton = getArguments().getInt("dialog_neutral_button");

        // The neutral button follows the same rules as the positive one: shown only for a positive
        // id, dismissed only when cancelable, then the listener is called.
        if (neutralButton > 0) {
            view.findViewById(R.id.btns_wrap).setVisibility(View.VISIBLE);
            view.findViewById(R.id.neutral_btn_wrap).setVisibility(View.VISIBLE);
            Button neutralBtn = (Button) view.findViewById(R.id.neutral_btn);
            neutralBtn.setText(neutralButton);

            neutralBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isCancelable()) {
                        dismissAllowingStateLoss();
                    }
                    if(neutralButtonListener != null) {
                        neutralButtonListener.onClick(v);
                    }
                }
            });
        }
    }

    private void setNegativeButtonViewContent(View view) {
        int negativeButton = getArguments().getInt("dialog_negative_button");

        // Unlike the other two buttons, the negative button is shown on the button itself rather
        // than through a wrapper view.
        if (negativeButton > 0) {
            view.findViewById(R.id.btns_wrap).setVisibility(View.VISIBLE);
            Button negativeBtn = (Button) view.findViewById(R.id.negative_btn);
            negativeBtn.setVisibility(View.VISIBLE);
            negativeBtn.setText(negativeButton);

            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isCancelable()) {
                        dismissAllowingStateLoss();
                    }
                    if(negativeButtonListener != null) {
                        negativeButtonListener.onClick(v);
                    }
                }
            });
        }
    }

    /**
     * One callback type is shared by all three buttons, and each gets the clicked view.
     */
    public interface OnButtonClickListener {
        void onClick(View v);
    }
}
