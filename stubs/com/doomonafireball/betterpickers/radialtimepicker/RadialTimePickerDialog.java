// Replacement for betterpickers' RadialTimePickerDialog: the platform time picker in a dialog.
package com.doomonafireball.betterpickers.radialtimepicker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

/**
 * Opens a platform TimePickerDialog at the given hour, minute and mode, and passes a chosen time
 * to the callback when one is set.
 */
public class RadialTimePickerDialog extends DialogFragment {

    private OnTimeSetListener mCallback;
    private int mHourOfDay;
    private int mMinute;
    private boolean mIs24HourMode;

    public interface OnTimeSetListener {
        void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute);
    }

    public static RadialTimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute,
            boolean is24HourMode) {
        RadialTimePickerDialog dialog = new RadialTimePickerDialog();
        dialog.mCallback = callback;
        dialog.mHourOfDay = hourOfDay;
        dialog.mMinute = minute;
        dialog.mIs24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (mCallback != null) {
                    mCallback.onTimeSet(RadialTimePickerDialog.this, hourOfDay, minute);
                }
            }
        }, mHourOfDay, mMinute, mIs24HourMode);
    }
}
