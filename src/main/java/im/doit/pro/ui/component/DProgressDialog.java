/*
 * Shows and closes a progress dialog tracked under one fixed fragment tag, so an activity holds at
 * most one at a time through these methods. show puts the message and cancelable flag into the
 * arguments. onCreate reads them back from the saved state if there is one, or from the arguments
 * otherwise. onCreateDialog uses them to pick a theme, set cancelability and show or hide the
 * message text. Key presses are passed on to an optional OnKeyDownListener without being consumed.
 */
package im.doit.pro.ui.component;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.doit.pro.utils.Logger;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

public class DProgressDialog extends DialogFragment {

    private static final String KEY_MESSAGE = "message";
    private static final String KEY_CANCELABLE = "cancelable";

    private String mMessage;
    private boolean mCancelable;
    private OnKeyDownListener mOnKeyDownListener;


    public void setOnKeyDownListener(OnKeyDownListener listener) {
        mOnKeyDownListener = listener;
    }

    /**
     * Shows a dialog with no message that cannot be cancelled, which uses the transparent theme.
     */
    public static DProgressDialog show(Activity activity) {
        return show(activity, null, false);
    }

    public static DProgressDialog show(Activity activity, CharSequence message,
                                    boolean cancelable) {
        return show(activity, message, cancelable, null);
    }

    public static void closeDialog(Activity activity) {
        // Does nothing for a null or finishing activity; otherwise it dismisses the dialog under
        // the fixed tag, allowing state loss so it also works after the state is saved.
        if(activity != null && !activity.isFinishing()) {
            FragmentManager fm = activity.getFragmentManager();
            DProgressDialog progressDialog = (DProgressDialog) fm.findFragmentByTag("DIALOG_TAG_TRANSPARENT_PROGRESS");
            if(progressDialog != null) {
                progressDialog.dismissAllowingStateLoss();
                Logger.d("close dialog");
            }
        }
    }

    private static DProgressDialog show(Activity activity, CharSequence message,
                                     boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

        // Any dialog already shown under the tag is closed first, so repeated calls replace it
        // instead of stacking. A non-null activity is required because its FragmentManager is used
        // below.
        closeDialog(activity);

        DProgressDialog progressDialog = new DProgressDialog();
        Bundle arg = new Bundle();
        // With no message the key is left out, so it later reads as null and selects the
        // transparent dialog.
        if(message != null)
            arg.putString(KEY_MESSAGE, message.toString());
        arg.putBoolean(KEY_CANCELABLE, cancelable);
        progressDialog.setArguments(arg);
        progressDialog.show(activity.getFragmentManager(), "DIALOG_TAG_TRANSPARENT_PROGRESS");
        Logger.d("show dialog");
        return progressDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_MESSAGE, getArguments().getString(KEY_MESSAGE));
        outState.putBoolean(KEY_CANCELABLE, getArguments().getBoolean(KEY_CANCELABLE));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.Theme_Doit_Light_TransparentProgressDialog);

        // Saved state takes priority so a recreated fragment restores the values written in
        // onSaveInstanceState.
        if(savedInstanceState != null) {
            mMessage = savedInstanceState.getString(KEY_MESSAGE);
            mCancelable = savedInstanceState.getBoolean(KEY_CANCELABLE);
        } else {
            mMessage = getArguments().getString(KEY_MESSAGE);
            mCancelable = getArguments().getBoolean(KEY_CANCELABLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Cancelability is set on both the fragment and the dialog, so both the fragment and the
        // dialog honour it.
        setCancelable(mCancelable);

        Dialog dialog;
        // An empty message gives the transparent progress theme, and a message gives the regular
        // dialog theme with visible text.
        if(StringUtils.isEmpty(mMessage)) {
            dialog = new Dialog(getActivity(), R.style.Theme_Doit_Light_TransparentProgressDialog);
        } else {
            dialog = new Dialog(getActivity(), R.style.Theme_Doit_Light_Dialog);
        }

        dialog.setCancelable(mCancelable);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View progress_small = inflater.inflate(R.layout.progress_small, null);
        TextView progress_message = (TextView) progress_small.findViewById(R.id.progress_message);
        if(StringUtils.isNotEmpty(mMessage)) {
            progress_message.setVisibility(View.VISIBLE);
            progress_message.setText(mMessage);
        } else {
            progress_message.setVisibility(View.GONE);
        }

        dialog.addContentView(progress_small, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if(mOnKeyDownListener != null) {
                    mOnKeyDownListener.onKeyDown(dialog, keyCode);
                }

                // Returning false leaves default key handling in place, so back still cancels the
                // dialog when it is cancelable.
                return false;
            }
        });

        return dialog;
    }

    /**
     * Gets every key event the dialog sees, both down and up, with only the key code passed on.
     */
    public static abstract class OnKeyDownListener {
        public abstract void onKeyDown(DialogInterface dialog, int keyCode);
    }

}
