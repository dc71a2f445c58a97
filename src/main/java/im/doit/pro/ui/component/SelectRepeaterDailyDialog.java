/*
 * Lets the user set a daily repeater's interval, from 1 to 60 days, and an optional end date, then
 * hands the result to a listener on OK. showDialog picks the repeater to edit, inflates the
 * layout, then binds the views, fills the labels and attaches the handlers in that order, since
 * each step uses fields set by the one before it. Up, Down and the end-date picker change
 * mRepeater in place and refresh their labels. Cancel only dismisses; OK passes mRepeater to the
 * listener and then dismisses.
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
import im.doit.pro.model.RepeaterDaily;
import im.doit.pro.model.enums.RepeaterMode;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;

public class SelectRepeaterDailyDialog {

	/**
	 * The interval wraps around within this range instead of stopping at its ends.
	 */
	private static final int MIN_CYCLE = 1;
	private static final int MAX_CYCLE = 60;
	
	private Activity mActivity;
	private LayoutInflater mInflater;
	private Dialog mDialog;


	private TextView mCycleTV;
	private TextView mUnitTV;
	private ImageButton mUpBtn;
	private ImageButton mDownBtn;
	private Button mCancelBtn;
	private Button mOKBtn;
	private Button mUntilBtn;
	
	/**
	 * When the repeater passed in is already daily, this is that same object, edited in place;
	 * otherwise it is a new one.
	 */
	private Repeater mRepeater;
	
	private OnSelectDailyFinishListner mOnSelectDailyFinishListner;
	
	public void setOnSelectDailyFinishListner(
			OnSelectDailyFinishListner onSelectDailyFinishListner) {
		this.mOnSelectDailyFinishListner = onSelectDailyFinishListner;
	}



	public SelectRepeaterDailyDialog(Activity ctx) {
		this.mActivity = ctx;
		mInflater = LayoutInflater.from(ctx);
	}

	public void showDialog(Repeater repeater) {
		initData(repeater);
		mDialog = new Dialog(mActivity, R.style.Theme_Doit_Light_Dialog);
		View layoutView = mInflater.inflate(R.layout.dialog_with_repeater_daily, null, false);
		mDialog.setContentView(layoutView);

		initView(layoutView);
		initViewContent(layoutView);		
		initListener();
        
		mDialog.show();
		
	}
	

	/**
	 * A null repeater, or one of another mode, is replaced by a new daily repeater with cycle 1
	 * and no end date, so settings from the other mode are not carried over.
	 */
	private void initData(Repeater repeater) {
		mRepeater = repeater;
		if(mRepeater==null || !RepeaterMode.daily.equals(mRepeater.getMode())){
			mRepeater = new Repeater();
			mRepeater.setMode(RepeaterMode.daily);
			RepeaterDaily daily = new RepeaterDaily();
			daily.setCycle(1);
			mRepeater.setDaily(daily);			
		}
	}

	private void initView(View viewRoot) {
		mCycleTV = (TextView) viewRoot.findViewById(R.id.cycle);
		mUnitTV= (TextView) viewRoot.findViewById(R.id.unit);
		mUpBtn = (ImageButton) viewRoot.findViewById(R.id.up_btn);
		mDownBtn = (ImageButton) viewRoot.findViewById(R.id.down_btn);
		mCancelBtn = (Button) viewRoot.findViewById(R.id.cancel_btn);
		mOKBtn = (Button) viewRoot.findViewById(R.id.ok_btn);
		mUntilBtn = (Button) viewRoot.findViewById(R.id.until_btn);
	}

	private void initViewContent(View viewRoot) {
		((TextView)viewRoot.findViewById(R.id.title)).setText(R.string.repeat);
		mUnitTV.setText(R.string.unit_day);
		setCycleViewContent();
		setUntilViewContent();
	}

	private void setCycleViewContent() {
		mCycleTV.setText(""+mRepeater.getDaily().getCycle());
	}

	private void setUntilViewContent() {		
		// The label is the until text on its own, or that text followed by a space and the
		// formatted end date.
		String text = ViewUtils.getText(R.string.until);
		if(mRepeater.getEndsOn()!=null){
			text += " "+DateUtils.formatDate(mRepeater.getEndsOn());
		}
		mUntilBtn.setText(text);
	}

	private void initListener() {
		mUpBtn.setOnClickListener(new OnUpClickListener());
		mDownBtn.setOnClickListener(new OnDownClickListener());
		mCancelBtn.setOnClickListener(new OnCancelClickListener());
		mOKBtn.setOnClickListener(new OnOKClickListener());
		mUntilBtn.setOnClickListener(new OnUntilClickListener());		
	}
	
	
	//listeners
	private class OnUpClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int oldCycle = mRepeater.getDaily().getCycle();
			// 5 becomes 6, while 60, and any value above it, wraps to 1.
			int newCycle = oldCycle<MAX_CYCLE?(oldCycle+1):MIN_CYCLE;
			mRepeater.getDaily().setCycle(newCycle);
			setCycleViewContent();
		}
	}
	
	private class OnDownClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int oldCycle = mRepeater.getDaily().getCycle();
			// 6 becomes 5, while 1, and any value of zero or below, wraps to 60.
			int newCycle = oldCycle<=MIN_CYCLE?MAX_CYCLE:(oldCycle-1);
			mRepeater.getDaily().setCycle(newCycle);
			setCycleViewContent();
		}
	}

	private class OnCancelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Reports nothing, but changes already made by Up, Down or the date picker stay on the
			// repeater object.
			mDialog.dismiss();
		}
	}

	private class OnOKClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if(mOnSelectDailyFinishListner!=null){
				// Hands over the same object that was edited, not a copy.
				mOnSelectDailyFinishListner.finish(mRepeater);
			}
			mDialog.dismiss();
		}
	}
	

	private class OnUntilClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			SelectDateTimeDialog selectDateDialog = new SelectDateTimeDialog(mActivity);
			// The picker opens at the current end date, which may be null.
			selectDateDialog.showDialog(mRepeater.getEndsOn(),true,true,true);
			selectDateDialog.setOnSelectDateTimeListner(new SelectDateTimeDialog.OnSelectDateTimeListner() {
				@Override
				public void finish(Calendar calendar) {
					// The end date is stored at once, before OK, and the label is refreshed to
					// show it.
					mRepeater.setEndsOn(calendar);
					setUntilViewContent();
				}
			});
		}
	}
	
	/**
	 * Receives the edited daily repeater when OK is tapped.
	 */
	public interface OnSelectDailyFinishListner{
		public void finish(Repeater repeater);
	}
}
