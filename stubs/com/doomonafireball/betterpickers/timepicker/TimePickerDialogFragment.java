// Replacement for betterpickers' TimePickerDialogFragment: the platform time picker in a dialog.
package com.doomonafireball.betterpickers.timepicker;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Vector;

/**
 * Opens a platform TimePickerDialog, always in 24-hour mode, at the hour and minute in the
 * arguments; a chosen time goes with the reference to each set handler, then to a handler
 * activity.
 */
public class TimePickerDialogFragment extends DialogFragment {

    private Vector<TimePickerDialogHandler> mTimePickerDialogHandlers = new Vector<TimePickerDialogHandler>();

    public interface TimePickerDialogHandler {
        void onDialogTimeSet(int reference, int hourOfDay, int minute);
    }

    /** The theme holds the library's own picker attributes; the platform picker ignores it. */
    public static TimePickerDialogFragment newInstance(int reference, int themeResId, int hourOfDay, int minute) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("reference", reference);
        args.putInt("hour", hourOfDay);
        args.putInt("minute", minute);
        fragment.setArguments(args);
        return fragment;
    }

    public void setTimePickerDialogHandlers(Vector<TimePickerDialogHandler> handlers) {
        mTimePickerDialogHandlers = handlers;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                int reference = args.getInt("reference");
                for (TimePickerDialogHandler handler : mTimePickerDialogHandlers) {
                    handler.onDialogTimeSet(reference, hourOfDay, minute);
                }
                Activity activity = getActivity();
                if (activity instanceof TimePickerDialogHandler) {
                    ((TimePickerDialogHandler) activity).onDialogTimeSet(reference, hourOfDay, minute);
                }
            }
        }, args.getInt("hour"), args.getInt("minute"), true);
    }
}
