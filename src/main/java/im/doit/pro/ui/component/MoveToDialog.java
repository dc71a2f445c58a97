/*
 * Shows a "move to" list dialog for a task or project and reports the chosen box as an Attribute
 * plus an optional start time. showDialog stores the entity, rebuilds the rows in initData, builds
 * and shows a new Dialog, then wires the click handlers; initData has to run after mEntity is set
 * because each row's selected flag reads it. A row click updates the shared mAttribute and
 * mStartAt fields. It then either reports them at once to OnMoveFinishListner or hands off to
 * SelectDateTimeDialog, which reports later. The list dialog is dismissed on any row click or on
 * cancel.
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

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Project;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.utils.BoxUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Calendar;

public class MoveToDialog {
	
	/**
	 * When true, a timed entity gets the time picker for Today or Tomorrow only if its previous
	 * start was at or before now; when false, every timed entity gets it.
	 */
	private boolean mIsMove = false;
	/**
	 * Drops the Inbox and Waiting rows when true; the constructor value is replaced by the
	 * argument of every showDialog call.
	 */
	private boolean mIsProject = false;
	private BaseEntityWithPos mEntity;
	
	/**
	 * Working copies of the entity's box, all-day flag and start, filled in initData and rewritten
	 * by row clicks; these are what the listener receives. With a null entity they keep whatever
	 * an earlier showDialog left.
	 */
	private Attribute mAttribute;
	private boolean mAllday;
	private Calendar mStartAt;
	
	private Activity mActivity;
	private LayoutInflater mInflater;
	private Dialog mDialog;
	private TextView titleView;
	private ListView listView;
	private Button cancelBtn;
	private ListAdapter listAdapter;
	
	/**
	 * Items are cleared and rebuilt on every showDialog call, so reusing one instance shows only
	 * the current rows.
	 */
	private ArrayList<ListItemData> datas = new ArrayList<ListItemData>();
	
	/**
	 * One row: icon and string resource ids, the box it stands for, and whether the current entity
	 * already sits in that box. Projects are never matched against inbox or waiting.
	 */
	private class ListItemData {
		public int icon;
		public int name;
		public BoxType type;
		public boolean selected;
		
		public ListItemData(int icon, int name, BoxType type) {
			this.icon = icon;
			this.name = name;
			this.type = type;
			
			// With no entity, no row is preselected.
			if (mEntity == null) {
				return;
			}
			
			if (mEntity.isTask()) {
				Task task = (Task)mEntity;
				
				if(BoxType.inbox.equals(type) && task.isInbox()) {
					this.selected = true;
				} else if(BoxType.today.equals(type) && task.isToday()) {
					this.selected = true;
				} else if(BoxType.next.equals(type) && task.isNext()) {
					this.selected = true;
				} else if(BoxType.tomorrow.equals(type) && task.isTomorrow()) {
					this.selected = true;
				} else if(BoxType.scheduled.equals(type) && task.isScheduled()) {
					this.selected = true;
				} else if(BoxType.someday.equals(type) && task.isSomeday()) {
					this.selected = true;
				} else if(BoxType.waiting.equals(type) && task.isWaiting()) {
					this.selected = true;
				}
				
			} else if (mEntity.isProject()){
				Project project = (Project)mEntity;
				if(BoxType.today.equals(type) && project.isToday()) {
					this.selected = true;
				} else if(BoxType.next.equals(type) && project.isNext()) {
					this.selected = true;
				} else if(BoxType.tomorrow.equals(type) && project.isTomorrow()) {
					this.selected = true;
				} else if(BoxType.scheduled.equals(type) && project.isSchedule()) {
					this.selected = true;
				} else if(BoxType.someday.equals(type) && project.isSomeday()) {
					this.selected = true;
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public MoveToDialog(Activity activity, boolean isProject, boolean isMove) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		mIsProject = isProject;
		mIsMove = isMove;
	}
	
	public MoveToDialog(Activity activity, boolean isMove) {
		this(activity, false, isMove);
	}
	
	/**
	 * A non-null entity that is neither task nor project is ignored and no dialog appears; a null
	 * entity still shows every row, none selected.
	 */
	public void showDialog(BaseEntityWithPos entity, boolean isProject) {
		
		if (entity != null && !entity.isTask() && !entity.isProject()) {
			return;
		}
		this.mEntity = entity;
		this.mIsProject = isProject;
		
		initData();
		initViewAndViewContent();
		initListener();
	}

	private void initData() {
		// Projects are treated as all-day and leave mAttribute as it was.
		if (mEntity != null) {
			if (mEntity.isTask()) {
				Task task = (Task)mEntity;
				mAttribute = task.getAttribute();
				mStartAt = DateUtils.copyDate(task.getStartAt());
				mAllday = task.isAllDay();
			} else if (mEntity.isProject()){
				mStartAt = ((Project)mEntity).getStartAt();
				mAllday = true;
			}
		}
		
		datas.clear();
		if(!mIsProject) {
			datas.add(new ListItemData(R.drawable.icon_leftbox_inbox, R.string.inbox, BoxType.inbox));
		}
		datas.add(new ListItemData(R.drawable.icon_leftbox_today, R.string.today, BoxType.today));
		datas.add(new ListItemData(R.drawable.icon_leftbox_next, R.string.next, BoxType.next));
		
		// The Tomorrow icon is picked by tomorrow's day of month: on 31 January tomorrow is 1
		// February, so the name passed to ViewUtils.getId is icon_leftbox_tomorrow1.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		int day = tomorrow.get(Calendar.DAY_OF_MONTH);
		datas.add(new ListItemData(ViewUtils.getId("icon_leftbox_tomorrow" + day, "drawable"), R.string.tomorrow, BoxType.tomorrow));
		
		datas.add(new ListItemData(R.drawable.icon_leftbox_scheduled, R.string.scheduled, BoxType.scheduled));
		datas.add(new ListItemData(R.drawable.icon_leftbox_someday, R.string.someday, BoxType.someday));
		if(!mIsProject) {
			datas.add(new ListItemData(R.drawable.icon_leftbox_waiting, R.string.waiting, BoxType.waiting));
		}
	}
	
	private void initViewAndViewContent() {
		// A new Dialog and adapter are created on each call, so each showDialog opens its own
		// window.
		mDialog = new Dialog(mActivity, R.style.Theme_Doit_Light_Dialog);
		View view = mInflater.inflate(R.layout.dialog_with_single_choice_listview, null, false);

		titleView = (TextView) view.findViewById(androidx.media.R.id.title);
		cancelBtn = (Button) view.findViewById(R.id.cancel_btn);

		listView = (ListView)view.findViewById(R.id.list_view);
	    listView.setItemsCanFocus(true);

		titleView.setText(R.string.move_to);
		
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
	   
		mDialog.setContentView(view);
		mDialog.show();
	}
	
	private void initListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				listView.setItemChecked(position, true);
				
				// needFinish stays true for boxes that need no time; branches that open
				// SelectDateTimeDialog clear it, so the listener is called from the picker instead
				// of here.
				boolean needFinish = true;
				BoxType type = listAdapter.getItem(position).type;
				if (BoxType.inbox.equals(type)) {
					mAttribute = Attribute.inbox;
					mStartAt = null;
				} else if (BoxType.today.equals(type)) {
					mAttribute = Attribute.plan;
					// The candidate takes its default from ViewUtils.initDefaultStartAt, then for
					// a timed entity keeps the previous hour and minute, e.g. a task at 14:30
					// three days ago becomes today at 14:30.
					Calendar today = Calendar.getInstance();
					ViewUtils.initDefaultStartAt(mAllday, today);
					if (mStartAt != null && !mAllday) {
						today.set(Calendar.HOUR_OF_DAY, mStartAt.get(Calendar.HOUR_OF_DAY));
						today.set(Calendar.MINUTE, mStartAt.get(Calendar.MINUTE));
					}
					if (isShowTimePicker(today)) {
						showDateTimePicker(false);
						needFinish = false;
					}
				} else if (BoxType.next.equals(type)) {
					mAttribute = Attribute.next;
					mStartAt = null;
				} else if (BoxType.tomorrow.equals(type)) {
					mAttribute = Attribute.plan;
					Calendar tomorrow = Calendar.getInstance();
					tomorrow.add(Calendar.DATE, 1);
					ViewUtils.initDefaultStartAt(mAllday, tomorrow);
					
					// If DateUtils.diffDay puts the previous start on tomorrow already, a copy of
					// it is kept so its time survives.
					if (mStartAt != null && DateUtils.diffDay(mStartAt, tomorrow) == 0) {
						tomorrow = DateUtils.copyDate(mStartAt);
					}
					
					if (isShowTimePicker(tomorrow)) {
						showDateTimePicker(false);
						needFinish = false;
					}
				} else if (BoxType.scheduled.equals(type)) {
					mAttribute = Attribute.plan;
					// An existing start is kept; without one it seeds one day ahead, or two when
					// BoxUtils.isTomorrowShow() is true, e.g. on the 10th the seed is the 11th or
					// the 12th.
					if (mStartAt == null) {
						Calendar start = Calendar.getInstance();
						start.add(Calendar.DATE, 1);
						
						if (BoxUtils.isTomorrowShow()) {
							start.add(Calendar.DATE, 1);
						}
						
						ViewUtils.initDefaultStartAt(mAllday, start);
						
						// Called only to store start in mStartAt; its result is ignored because
						// Scheduled always opens the picker.
						isShowTimePicker(start);
					}
				
					showDateTimePicker(true);
					needFinish = false;
				} else if (BoxType.someday.equals(type)) {
					mAttribute = Attribute.noplan;
					mStartAt = null;
				} else if (BoxType.waiting.equals(type)) {
					mAttribute = Attribute.waiting;
					mStartAt = null;
				}
				
				if(needFinish && onMoveFinishListner != null) {
					onMoveFinishListner.finish(mAttribute, mStartAt);
				} 
				// The list dialog closes on every click, including when the picker is opened.
				dismissDialog();
			}
			
			// Decides whether Today or Tomorrow needs the time picker and, as a side effect,
			// replaces mStartAt with the candidate so the picker opens on it; before is computed
			// first, from the previous start. All-day entities never get the picker; for timed
			// ones, move mode asks only when the previous start was at or before now, and other
			// modes always ask.
			private boolean isShowTimePicker(Calendar today) {
				boolean before = mStartAt != null
						&& DateUtils.beforeOrEq(mStartAt, Calendar.getInstance(), mAllday);
				mStartAt = today;
				
				if (mAllday) {
					return false;
				}
				
				return mIsMove ? before : !mAllday;
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
	}
	
	private void dismissDialog() {
		if(mDialog != null) {
			mDialog.dismiss();
		}
	}
	
	/**
	 * Opens the picker seeded with mStartAt; on finish the chosen time overwrites mStartAt, forces
	 * Attribute.plan and is reported.
	 */
	private void showDateTimePicker(boolean isSchedule) {
		SelectDateTimeDialog selectDateTimeDialog = new SelectDateTimeDialog(mActivity);
		selectDateTimeDialog.showDialog(mStartAt, isSchedule, mAllday);
		selectDateTimeDialog.setOnSelectDateTimeListner(new SelectDateTimeDialog.OnSelectDateTimeListner() {
			@Override
			public void finish(Calendar time) {
			
				mAttribute = Attribute.plan;
				mStartAt = time;
				
				if(onMoveFinishListner != null) {
					onMoveFinishListner.finish(mAttribute, mStartAt);
				} 
			}
		});
	}
	
	public void setOnMoveFinishListner(OnMoveFinishListner onMoveFinishListner){
		this.onMoveFinishListner=onMoveFinishListner;
	}
	
	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// An empty list yields zero rows.
			return CollectionUtils.isEmpty(datas) ? 0 : datas.size();
		}

		@Override
		public ListItemData getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; clicks are resolved by position through getItem.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    ViewHolder viewHolder;

	        // Rows handed back for reuse were created here as BoxViewHolder, so the cast holds.
	        if (convertView == null) {
	        	viewHolder = new BoxViewHolder(mActivity);
	        } else {
	            viewHolder = (ViewHolder) convertView;
	        }

	        viewHolder.setViewContent(position);
	        return viewHolder;
		}
		
		private abstract class ViewHolder extends RelativeLayout {
			abstract public void setViewContent(int position);
			
			public ViewHolder(Context context) {
				super(context);
			}
			
		}

		private class BoxViewHolder extends ViewHolder {
			public TextView nameTV;

			public BoxViewHolder(Context context) {
				super(context);
				inflate(context, R.layout.dialog_with_listview_item, this);
				this.setBackgroundResource(R.drawable.clickable_normal_bg);
				nameTV = (TextView) findViewById(R.id.name);
			}
			
			@Override
			public void setViewContent(int position) {
				ListItemData item = getItem(position);
				nameTV.setText(item.name);
				nameTV.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getDrawable(item.icon), null, null, null);
				// Each bind resets the row's checked state from the entity's box, so the
				// preselected box is rechecked whenever the row is redrawn.
				listView.setItemChecked(position, item.selected);
			}
		}
		
	}
	
	/**
	 * Receives the chosen attribute and start; start is null for Inbox, Next, Someday and Waiting.
	 */
	private OnMoveFinishListner onMoveFinishListner;

	public interface OnMoveFinishListner {
		public void finish(Attribute attribute, Calendar startTime);
	}
}
