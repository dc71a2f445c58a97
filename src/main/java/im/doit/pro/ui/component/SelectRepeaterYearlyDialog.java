/*
 * Shows a dialog for editing a yearly repeat rule: the number of years between repeats and an
 * optional end date. showDialog first runs initData, which settles the Repeater to edit and
 * derives defaults from a start date. It then inflates the layout, binds widgets, fills their text
 * and wires the buttons, in that order. The cycle buttons and the end-date picker edit the shared
 * mRepeater and redraw only their own text. OK reports the Repeater to the listener, and Cancel
 * only closes the dialog.
 */
package im.doit.pro.ui.component;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Repeater;
import im.doit.pro.model.RepeaterYearly;
import im.doit.pro.model.enums.RepeaterMode;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.RepeaterUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;

public class SelectRepeaterYearlyDialog {



    ////////////////////////////////////////////////////////////////////////////////
    // 	Business Model

    private Repeater mRepeater;

    /**
     * A private copy of the start date given to showDialog, read only when building a default
     * yearly rule.
     */
    private Calendar mStartAt;

    ////////////////////////////////////////////////////////////////////////////////
    // 	Constant Resources

    private static final int MIN_CYCLE = 1;
    /**
     * The cycle runs from MIN_CYCLE to MAX_CYCLE, wrapping at both ends.
     */
    private static final int MAX_CYCLE = 9;



    ////////////////////////////////////////////////////////////////////////////////
    // 	Dialog View

    private Activity mActivity;
    /**
     * Rebuilt by every showDialog call; the Cancel and OK handlers dismiss the latest one.
     */
    private Dialog mDialog;
    private LayoutInflater mInflater;



    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    //	Interface to Caller


    public interface OnSelectYearlyFinishListner{
        /**
         * Called with the edited Repeater on OK only.
         */
        void finish(Repeater repeater);
    }


    private OnSelectYearlyFinishListner mOnSelectYearlyFinishListner;


    public void setOnSelectYearlyFinishListner(
            OnSelectYearlyFinishListner onSelectYearlyFinishListner) {
        this.mOnSelectYearlyFinishListner = onSelectYearlyFinishListner;
    }



    ////////////////////////////////////////////////////////////////////////////////
    // 	Constructor for Caller
    public SelectRepeaterYearlyDialog(Activity activity){
        this.mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
    }


    /**
     * startAt must be non-null, because initData reads its time unconditionally, even when the
     * passed Repeater is kept.
     */
    public void showDialog(Repeater repeater, Calendar startAt){
        initData(repeater, startAt);
        mDialog = new Dialog(mActivity, R.style.Theme_Doit_Light_Dialog);
        View view = mInflater.inflate(R.layout.dialog_with_repeater_yearly, null, false);
        mDialog.setContentView(view);
        initView(view);
        initViewContent(view);
        initListener();
        mDialog.show();
    }


    private void initData(Repeater repeater, Calendar startAt) {
        this.mRepeater = repeater;
        // Copying the millis into a new Calendar keeps later changes to the caller's startAt from
        // affecting this dialog.
        this.mStartAt = Calendar.getInstance();
        this.mStartAt.setTimeInMillis(startAt.getTimeInMillis());
        // A yearly Repeater passed in is edited in place; any other, or null, is replaced by a
        // one-year cycle anchored on startAt.
        if (mRepeater == null || !RepeaterMode.yearly.equals(mRepeater.getMode())) {
            mRepeater = new Repeater();
            mRepeater.setMode(RepeaterMode.yearly);
            RepeaterYearly yearly = new RepeaterYearly();
            yearly.setCycle(1);
            // The day goes through RepeaterUtils, while the month is Calendar's zero-based value,
            // so a start date in March stores 2.
            yearly.setDayOfMonth(RepeaterUtils.convert2RepeaterDate(mStartAt));
            yearly.setMonth(mStartAt.get(Calendar.MONTH));
            mRepeater.setYearly(yearly);
        }
    }




    ////////////////////////////////////////////////////////////////////////////////
    // 	View's Addressing

    private TextView mCycleTV;
    private TextView mUnitTV;
    private ImageButton mUpBtn;
    private ImageButton mDownBtn;

    private Button mCancelBtn;
    private Button mOKBtn;
    private Button mUntilBtn;


    /**
     * Only binds widgets; unlike the weekly dialog, nothing here reads mRepeater, so
     * initViewContent fills in all the text.
     */
    private void initView(View v) {
        mCycleTV = (TextView) v.findViewById(R.id.cycle);
        mUnitTV = (TextView) v.findViewById(R.id.unit);
        mUpBtn = (ImageButton) v.findViewById(R.id.up_btn);
        mDownBtn = (ImageButton) v.findViewById(R.id.down_btn);
        mCancelBtn = (Button) v.findViewById(R.id.cancel_btn);
        mOKBtn = (Button) v.findViewById(R.id.ok_btn);

        mUntilBtn = (Button) v.findViewById(R.id.until_btn);
    }



    ////////////////////////////////////////////////////////////////////////////////
    // 	View Content

    private void initViewContent(View v) {
        TextView titleView = (TextView) v.findViewById(androidx.media.R.id.title);
        titleView.setText(R.string.repeat);
        mUnitTV.setText(R.string.unit_year);
        setCycleViewContent();
        setUntilViewContent();
    }



    private void setCycleViewContent(){
        mCycleTV.setText(mRepeater.getYearly().getCycle()+"");
    }

    private void setUntilViewContent(){
        // Shows the until label alone while endsOn is null, or followed by the formatted end date
        // once one is set.
        String untilContent = ViewUtils.getText(R.string.until);
        if (mRepeater.getEndsOn() != null) {
            untilContent += " " + DateUtils.formatDate(mRepeater.getEndsOn());
        }
        mUntilBtn.setText(untilContent);
    }


    ////////////////////////////////////////////////////////////////////////////////
    // 	Listener

    private void initListener(){
        mUpBtn.setOnClickListener(new OnUpClickListener());
        mDownBtn.setOnClickListener(new OnDownClickListener());
        mCancelBtn.setOnClickListener(new OnCancelClickListener());
        mOKBtn.setOnClickListener(new OnOKClickListener());
        mUntilBtn.setOnClickListener(new OnUntilClickListener());
    }



    private class OnUpClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int cycle = mRepeater.getYearly().getCycle();
            // Steps up and wraps: 8 becomes 9, and 9 or more becomes 1.
            cycle = (cycle < MAX_CYCLE) ? cycle + 1 : MIN_CYCLE;
            mRepeater.getYearly().setCycle(cycle);
            setCycleViewContent();
        }
    }

    private class OnDownClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int cycle = mRepeater.getYearly().getCycle();
            // Steps down and wraps: 2 becomes 1, and 1 or less becomes 9.
            cycle = (cycle <= MIN_CYCLE) ? MAX_CYCLE : cycle - 1;
            mRepeater.getYearly().setCycle(cycle);
            setCycleViewContent();
        }
    }

    private class OnCancelClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            mDialog.dismiss();
        }
    }

    private class OnOKClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // With no listener set, the dialog just closes.
            if(mOnSelectYearlyFinishListner!=null)
                mOnSelectYearlyFinishListner.finish(mRepeater);
            mDialog.dismiss();
        }
    }

    private class OnUntilClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SelectDateTimeDialog selectDateTimeDialog = new SelectDateTimeDialog(mActivity);
            // The picker opens on the current end date, which may be null; choosing a date stores
            // it as endsOn and updates the until button.
            selectDateTimeDialog.showDialog(mRepeater.getEndsOn(), true, true, true);
            selectDateTimeDialog.setOnSelectDateTimeListner(new SelectDateTimeDialog.OnSelectDateTimeListner() {
                @Override
                public void finish(Calendar calendar) {
                    mRepeater.setEndsOn(calendar);
                    setUntilViewContent();
                }
            });
        }
    }



}
