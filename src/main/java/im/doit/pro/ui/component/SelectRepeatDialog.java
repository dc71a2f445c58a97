/*
 * Shows a single-choice list of repeat options (unset, daily, work days, weekly, monthly, yearly)
 * in a dialog and turns a pick into a Repeater for the caller's listener. showDialog works on a
 * copy of the caller's repeater and a start date, which defaults to now, builds the list and
 * checks the row that matches the current repeater. Picking unset reports null at once, and
 * picking work days builds a weekly repeater and reports it at once. Every other pick opens a
 * sub-dialog for that mode, whose result goes to the same listener. The listener is read when a
 * result arrives, so it must be set before the user picks.
 */
package im.doit.pro.ui.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.Repeater;
import im.doit.pro.model.RepeaterWeekly;
import im.doit.pro.model.enums.RepeaterMode;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;

public class SelectRepeatDialog{
	
	private Activity mActivity;
	private LayoutInflater mInflater;
	private Dialog mDialog;
	/**
	 * Working copy of the caller's repeater, or null when none is set; the row check marks and the
	 * sub-dialogs all read it.
	 */
	private Repeater mRepeater;
	/**
	 * Never null once showDialog has run; only the monthly and yearly sub-dialogs receive it.
	 */
	private Calendar mStartAt;
	private OnSelectFinishListner onSelectFinishListner;
	
	private ListView listView;
	private ListAdapter listAdapter;
    /**
     * List order fixes the row positions; the weekday and weekly rows both carry
     * RepeaterMode.weekly and are told apart only by their string resource.
     */
    private ArrayList<ListItemData> datas = new ArrayList<ListItemData>();
	
    private Button cancelBtn;
    
	/**
	 * The rows are built once per instance, so showDialog can be called again without duplicating
	 * them.
	 */
	public SelectRepeatDialog(Activity ctx){
		this.mActivity = ctx;
		mInflater = LayoutInflater.from(ctx);
		datas.add(new ListItemData(R.string.unset, null));
		datas.add(new ListItemData(R.string.daily, RepeaterMode.daily));
		datas.add(new ListItemData(R.string.weekday, RepeaterMode.weekly));
		datas.add(new ListItemData(R.string.weekly, RepeaterMode.weekly));
		datas.add(new ListItemData(R.string.monthly, RepeaterMode.monthly));
		datas.add(new ListItemData(R.string.yearly, RepeaterMode.yearly));
	}
	
	public void setOnSelectFinishListner(OnSelectFinishListner onSelectFinishListner) {
		this.onSelectFinishListner = onSelectFinishListner;
	}



	/**
	 * Creates and shows a new Dialog on each call; a null start date becomes the current time.
	 */
	public void showDialog(Repeater mRepeater, Calendar mStartAt){
		// The sub-dialogs edit the repeater they get in place, so they get a copy and Cancel leaves
		// the caller's repeater as it was; OK hands the edited copy on.
		this.mRepeater = mRepeater == null ? null : DoitApp.json().deserialize(DoitApp.json().serialize(mRepeater), Repeater.class);
		this.mStartAt = mStartAt;
		if(mStartAt==null){
			this.mStartAt = Calendar.getInstance();
		}
		mDialog = new Dialog(mActivity,R.style.Theme_Doit_Light_Dialog);
		View view = mInflater.inflate(R.layout.dialog_with_single_choice_listview, null, false);
		cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setItemsCanFocus(true);
		
		((TextView)view.findViewById(R.id.title)).setText(R.string.repeat);
		
		this.listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		mDialog.setContentView(view);
		mDialog.show();
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview,  View view,  int position, long id) {
				// Marks the tapped row checked right away, since the row check marks otherwise
				// come only from the repeater when rows are bound.
				SelectRepeatDialog.this.listView.setItemChecked(position, true);
				ListItemData listItemData = listAdapter.getItem(position);
				RepeaterMode mode = listItemData.mode;
				if(RepeaterMode.daily.equals(mode)){
					onDailyClick();
				}else if(RepeaterMode.weekly.equals(mode)){
					onWeeklyClick(listItemData);
				}else if(RepeaterMode.monthly.equals(mode)){
					onMonthlyClick();
				}else if(RepeaterMode.yearly.equals(mode)){
					onYearlyClick();
				}else{
					// Only the unset row, whose mode is null, reaches here: the working copy is
					// cleared and null is reported without any sub-dialog.
					SelectRepeatDialog.this.mRepeater = null;
					
					if(onSelectFinishListner!=null){
						onSelectFinishListner.finish(null);
					}
				}
				
				// Runs after every branch, including just after a sub-dialog has been shown, so
				// the sub-dialog is left open on its own and this list does not come back.
				dismissDialog();
			}
		});
		
		// Cancel reports nothing, and because only a copy was edited, the caller's repeater is
		// unchanged.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
			}
		});
	}
	
	/**
	 * The null check covers a call made before showDialog has created the dialog.
	 */
	private void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	private class ListAdapter extends BaseAdapter{

		@Override
		public int getCount( ) {
			if(CollectionUtils.isEmpty(datas)){
				return 0;
			}
			return datas.size();
		}

		@Override
		public ListItemData getItem(int i) {
			return datas.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row gets id 0; the click handler uses the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewgroup) {
	         ViewHolder viewHolder;
	         if(convertView==null){
	        	 viewHolder = new RepeatViewHolder(mActivity);
	         }else{
	        	 // The cast holds because getView creates only RepeatViewHolder rows, so any
	        	 // recycled view is one of them.
	        	 viewHolder = (ViewHolder)convertView;
	         }
	         viewHolder.setViewContent(position);
	         
	         return viewHolder;
		}
		
		/**
		 * The row view is its own holder, which is why getView returns it directly.
		 */
		private abstract class ViewHolder extends RelativeLayout{

			public ViewHolder(Context context) {
				super(context);
			}
	        public abstract void setViewContent(int position);
		}
		
		
		private class RepeatViewHolder extends ViewHolder{
			public TextView nameTV;  
			
			public RepeatViewHolder(Context context) {
				super(context);				
				inflate(context , R.layout.dialog_with_listview_item, this); 
				setBackgroundResource(R.drawable.clickable_normal_bg);
				nameTV = (TextView)this.findViewById(R.id.name);

			}
	         
	        @Override
	        public void setViewContent(int position){
	        	// Recomputes the check state each time a row is bound; for example, a weekly
	        	// repeater with the work-day flag set checks the weekday row and unchecks the
	        	// weekly row.
	        	ListItemData listItemData = getItem(position);
	        	boolean dialogEnable = false;
	        	// With no repeater, or one with a null mode, no row is checked, the unset row
	        	// included.
	        	if(mRepeater!=null && mRepeater.getMode()!=null){
	        		dialogEnable = mRepeater.getMode().equals(listItemData.mode);
	        		// weekday and weekly entries share the weekly mode; the work-day flag tells them apart
	        		if(RepeaterMode.weekly.equals(mRepeater.getMode())){
	        			if(R.string.weekday == listItemData.name){
	        				dialogEnable = mRepeater.getWeekly().isWorkday();
	        			}else if(R.string.weekly == listItemData.name){
	        				dialogEnable = !mRepeater.getWeekly().isWorkday();
	        			}
	        		}
	        	}


	        	nameTV.setText(listItemData.name);
	        	SelectRepeatDialog.this.listView.setItemChecked(position, dialogEnable);
	        }
		}
		
	}
	
    private class ListItemData{
    	public int name;
    	public RepeaterMode mode;
    	
    	public ListItemData(int name,RepeaterMode mode){
    		this.name = name;
    		this.mode = mode;
    	}
    	
    }
	
	
	
	
	/**
	 * The finish listener is attached after showDialog; this works because OK can only be tapped
	 * later.
	 */
	private void onDailyClick() {
		SelectRepeaterDailyDialog selectRepeaterDailyDialog = new SelectRepeaterDailyDialog(mActivity);
		selectRepeaterDailyDialog.showDialog(mRepeater);
		selectRepeaterDailyDialog.setOnSelectDailyFinishListner(new SelectRepeaterDailyDialog.OnSelectDailyFinishListner() {
			@Override
			public void finish(Repeater repeater) {
				if(onSelectFinishListner!=null){
					onSelectFinishListner.finish(repeater);
				}
			}
		});
	}

	private void onWeeklyClick(ListItemData listItemData) {
		
		// The work-day row opens no sub-dialog: it replaces the working copy with a new weekly
		// repeater (cycle 1, RepeaterWeekly.WORK_DAYS), so any end date the repeater had is
		// dropped.
		if(R.string.weekday == listItemData.name){
			mRepeater = new Repeater();
			mRepeater.setMode(RepeaterMode.weekly);
			RepeaterWeekly weekly = new RepeaterWeekly();
			weekly.setCycle(1);
			weekly.setDays(RepeaterWeekly.WORK_DAYS);
			mRepeater.setWeekly(weekly);
			if(onSelectFinishListner!=null){
				onSelectFinishListner.finish(mRepeater);
			}
		}else{
			SelectRepeaterWeeklyDialog selectRepeaterWeeklyDialog = new SelectRepeaterWeeklyDialog(mActivity);
			selectRepeaterWeeklyDialog.showDialog(mRepeater);
			selectRepeaterWeeklyDialog.setOnSelectWeeklyFinishListner(new SelectRepeaterWeeklyDialog.OnSelectWeeklyFinishListner() {
				@Override
				public void finish(Repeater repeater) {
					if(onSelectFinishListner!=null){
						onSelectFinishListner.finish(repeater);
					}
				}
			});			
		}

	}

	private void onMonthlyClick() {
		SelectRepeaterMonthlyDialog selectRepeaterMonthlyDialog = new SelectRepeaterMonthlyDialog(mActivity);
		// Unlike the daily and weekly sub-dialogs, this one and the yearly one also receive the
		// start date.
		selectRepeaterMonthlyDialog.showDialog(mRepeater,mStartAt);
		selectRepeaterMonthlyDialog.setOnSelectMonthlyFinishListner(new SelectRepeaterMonthlyDialog.OnSelectMonthlyFinishListner() {
			@Override
			public void finish(Repeater repeater) {
				if(onSelectFinishListner!=null){
					onSelectFinishListner.finish(repeater);
				}
			}
		});
	}

	private void onYearlyClick() {
		SelectRepeaterYearlyDialog selectRepeaterYearlyDialog = new SelectRepeaterYearlyDialog(mActivity);
		selectRepeaterYearlyDialog.showDialog(mRepeater,mStartAt);
		selectRepeaterYearlyDialog.setOnSelectYearlyFinishListner(new SelectRepeaterYearlyDialog.OnSelectYearlyFinishListner() {
			@Override
			public void finish(Repeater repeater) {
				if(onSelectFinishListner!=null){
					onSelectFinishListner.finish(repeater);
				}
			}
		});		
	}
	
	
	
	
	
	/**
	 * A null argument means the repeat was unset.
	 */
	public interface OnSelectFinishListner{
		public void finish(Repeater repeater);
	}
	
}
