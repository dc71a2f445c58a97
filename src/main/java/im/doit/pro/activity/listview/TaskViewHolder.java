/*
 * A list row for one task. The constructor inflates the row layout, finds its child views and
 * attaches click handlers. Each handler forwards to a listener field that the owner sets later. On
 * each bind, setViewContent fills the row from a Task: it shows either the do-it-now toggle or the
 * complete toggle, shows or hides each attribute view, and then hides the attribute container if
 * nothing in it is visible. A click handler reads its button's selected state, which the last bind
 * set, to choose the listener to call, so the row must be bound before clicks reflect the task.
 */
package im.doit.pro.activity.listview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.utils.TaskUIHelper;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.AssignmentItem;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Contact;
import im.doit.pro.model.Task;
import im.doit.pro.ui.component.AutoEllipsizeViewGroup;
import im.doit.pro.ui.component.DRoundedAvatarView;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

public class TaskViewHolder extends ViewHolder {

	public ImageView priorityIV;
	public ImageView doitNowBtn;
	public ImageView markTodayBtn;

	public TextView titleTV;

	public ImageView notesIV;
	public AutoEllipsizeViewGroup attributeWrap;
	public ImageView repeatIV;
	public TextView startAtTV;
	public TextView contextTV;
	public TextView projectTV;
	public TextView endAtTV;
	public DRoundedAvatarView avatarView;

	public TaskViewHolder(Context context) {
		super(context);
		// Inflating with this as the root adds the layout's views as children of this
		// LinearLayout, which is what lets the findViewById calls below find them.
		inflate(context, R.layout.layout_listview_task, this);

		priorityIV = (ImageView) findViewById(R.id.priority);
		doitNowBtn = (ImageView) findViewById(R.id.doitnow_btn);
		// completeBtn is the field inherited from ViewHolder. It must be assigned here, before
		// initListener attaches its click handler.
		completeBtn = (ImageView) findViewById(R.id.complete_btn);
		markTodayBtn = (ImageView) findViewById(R.id.mark_today_btn);

		titleTV = (TextView) findViewById(R.id.title);

		notesIV = (ImageView) findViewById(R.id.notes);
		attributeWrap = (AutoEllipsizeViewGroup) findViewById(R.id.attributes_wrap);
		repeatIV = (ImageView) findViewById(R.id.repeat);
		startAtTV = (TextView) findViewById(R.id.start_at);
		contextTV = (TextView) findViewById(R.id.context);
		projectTV = (TextView) findViewById(R.id.project);
		endAtTV = (TextView) findViewById(R.id.end_at);

		avatarView = (DRoundedAvatarView) findViewById(R.id.sender_avatar);

		// Must run after every lookup above, because each handler is attached to a button found
		// there.
		initListener();
	}

	/**
	 * Both fields stay null until the matching setter is called, and the click handler then does
	 * nothing. A listener set after construction still takes effect, since it is read at click
	 * time.
	 */
	protected OnDoitnowClickListener mOnDoitnowClickListener;
	protected OnNotnowClickListener mOnNotnowClickListener;

	public interface OnDoitnowClickListener {
		public void doitNow(View view);
	}

	public interface OnNotnowClickListener {
		public void notNow(View view);
	}

	private OnMarkTodayClickListener mOnMarkTodayClickListener;

	public interface OnMarkTodayClickListener {
		public void markToday(View view);
	}

	public void setOnDoitnowClickListener(OnDoitnowClickListener onClickListener) {
		mOnDoitnowClickListener = onClickListener;
	}

	public void setOnNotnowClickListener(OnNotnowClickListener onClickListener) {
		mOnNotnowClickListener = onClickListener;
	}

	public void setOnMarkTodayClickListener(OnMarkTodayClickListener onClickListener) {
		mOnMarkTodayClickListener = onClickListener;
	}

	private void initListener() {
		doitNowBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {				
				// The selected state comes from task.isNow() in setDoitNowViewContent. A selected
				// button therefore means the task is already marked now, and a click sends notNow
				// instead of doitNow.
				if (doitNowBtn.isSelected()) {
					if (mOnNotnowClickListener != null) {
						mOnNotnowClickListener.notNow(v);
					}			
				} else {
					if (mOnDoitnowClickListener != null) {
						mOnDoitnowClickListener.doitNow(v);
					}	
				}				
			}
		});

		completeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selected state is whatever ViewUtils.setCompleteViewContent applied during
				// the bind: selected sends uncomplete, otherwise complete.
				if (completeBtn.isSelected()) {
					if (mOnUncompleteClickListener != null) {
						mOnUncompleteClickListener.uncomplete(v);
					}						
				} else {
					if (mOnCompleteClickListener != null) {
						mOnCompleteClickListener.complete(v);
					}
				}								
			}
		});

		markTodayBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This button has no toggle state, so every click goes to markToday if a listener
				// is set.
				if (mOnMarkTodayClickListener != null) {
					mOnMarkTodayClickListener.markToday(v);
				}				
			}
		});
	}

	@Override
	public void setViewContent(BaseEntityWithPos entity, 
			boolean hideContext, 
			boolean hideProject, 
			boolean hideStartAt,
			boolean enabledNow, 
			boolean hideEndAt, 
			boolean enabledEnd) {
		// The caller must pass a Task; any other entity type throws ClassCastException here.
		Task task = (Task) entity;

		priorityIV.setImageResource(TaskUIHelper.getPriorityColor(task.getPriority()));

		// The do-it-now toggle is used only when a current box exists, that box is Today or Next,
		// and enabledNow is true. For example, a Today box with enabledNow false gets the complete
		// toggle. Each of the two setters hides the other button, so exactly one of the two is
		// visible after binding.
		if (DoitApp.currentBox() != null
				&& (DoitApp.currentBox().isToday() || DoitApp.currentBox().isNext())
				&& enabledNow) {
			setDoitNowViewContent(task);
		} else {
			setCompleteViewContent(task);
		}	
	
		// The task is stored as the button's tag so the mark-today listener can get it from the
		// view it receives.
		markTodayBtn.setTag(task);
		
		titleTV.setText(task.getName());

		setNoteViewContent(task);

		setRepeatViewContent(task);
		setStartAtViewContent(task);
		setContextViewContent(task, hideContext);
		setProjectViewContent(task, hideProject);
		setEndAtViewContent(task);

		setSenderViewContent(task);

		// This runs after every attribute setter so the container sees the visibility just applied
		// to its children. It is GONE when none of them is shown.
		attributeWrap.setVisibility(attributeWrap.isChildrenVisibility() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The tag carries the task for the do-it-now and not-now listeners. The selected state decides
	 * which of the two a click calls.
	 */
	public void setDoitNowViewContent(Task task) {
		doitNowBtn.setVisibility(View.VISIBLE);
		completeBtn.setVisibility(View.GONE);
		doitNowBtn.setTag(task);
		doitNowBtn.setSelected(task.isNow());
	}

	public void setCompleteViewContent(Task task) {
		doitNowBtn.setVisibility(View.GONE);
		completeBtn.setVisibility(View.VISIBLE);
		// The do-it-now handler never reads completeBtn, but the complete handler reads its
		// isSelected state, which this call leaves set.
		ViewUtils.setCompleteViewContent(task, completeBtn);
	}


	/********************************* Private Methods *********************************/
	private void setNoteViewContent(Task task) {
		// The icon is hidden only when the notes are empty and the media string is empty or
		// shorter than 3 characters. For example, empty notes with a 2-character media string hide
		// it, while a 3-character string shows it.
		if (StringUtils.isEmpty(task.getNotes()) && (StringUtils.isEmpty(task.getJsonMedias()) || task.getJsonMedias().length() < 3)) {
			notesIV.setVisibility(View.GONE);
		} else {			
			notesIV.setVisibility(View.VISIBLE);
		}		
	}

	private void setRepeatViewContent(Task task) {
		repeatIV.setVisibility(task.isRepeat() ? View.VISIBLE : View.GONE);
	}

	private void setStartAtViewContent(Task task) {
		// For a repeating task the start time is always hidden; setRepeatViewContent shows the
		// repeat icon instead.
		if (task.isRepeat()) {
			startAtTV.setVisibility(View.GONE);
		} else {
			String startAt = TaskUIHelper.formatStartAtForList(task);
			if (StringUtils.isEmpty(startAt)) {				
				startAtTV.setVisibility(View.GONE);
			} else {				
				startAtTV.setVisibility(View.VISIBLE);
				startAtTV.setText(startAt);
				startAtTV.setTextColor(TaskUIHelper.getStartAtColorForList(task));
			}
		}
	}

	private void setContextViewContent(Task task, boolean hideContext) {
		// A dead task hides its context even when it has one. A shown context gets an "@" prefix,
		// and a shown project gets "#".
		if (StringUtils.isEmpty(task.getContextName()) || task.isDead() || hideContext) {
			contextTV.setVisibility(View.GONE);
		} else {
			contextTV.setVisibility(View.VISIBLE);
			contextTV.setText("@" + task.getContextName());
		}
	}

	private void setProjectViewContent(Task task, boolean hideProject) {
		if (StringUtils.isEmpty(task.getProjectName()) || hideProject) {
			projectTV.setVisibility(View.GONE);
		} else {
			projectTV.setVisibility(View.VISIBLE);
			projectTV.setText("#" + task.getProjectName());
		}
	}

	private void setEndAtViewContent(Task task) {
		// Unlike the start time, the end time is shown for repeating tasks too, whenever the
		// formatter returns text. The colour is only set when the view is shown.
		String endAt = TaskUIHelper.formatEndAtForList(task);
		if (StringUtils.isEmpty(endAt)) {			
			endAtTV.setVisibility(View.GONE);
		} else {			
			endAtTV.setVisibility(View.VISIBLE);
			endAtTV.setText(endAt);
			endAtTV.setTextColor(TaskUIHelper.getEndAtColorForList(task));
		}
	}

	private void setSenderViewContent(Task task) {
		// The avatar is shown for sent or assigned tasks. The sent check comes first, so a task
		// that is both takes its name and id from the sender fields.
		if (!task.isSent() && !task.isAssignment()) {
			avatarView.setVisibility(View.GONE);
		} else {
			avatarView.setVisibility(View.VISIBLE);

			String sender = "";
			String userId = "";
			if (task.isSent()) {
				sender = task.getSenderEmail();
				userId = task.getSender();
			} else {
				// An assigned task needs a non-null assignment with at least one item, or get(0)
				// throws. Only the first assignee is shown.
				sender = ((AssignmentItem) task.getAssignment().getItems().get(0)).getEmail();
				userId = ((AssignmentItem) task.getAssignment().getItems().get(0)).getUserId();
			}
			Bitmap bmp = null;
			// With no user id, the contact lookup is skipped. The avatar then gets a null bitmap
			// and the email as its text. A contact's name or avatar replaces these only when
			// present.
			if (StringUtils.isNotEmpty(userId)) {
				Contact contact = DoitApp.persist().contactDao.findByUserId(userId);
				if (contact != null) {
					if (StringUtils.isNotEmpty(contact.getName())) {
						sender = contact.getName();
					}
					if (contact.getAvatar() != null) {
						bmp = contact.getAvatar();
					}
				}
			}
			avatarView.setAvatar(bmp, sender);			
		}
	}	

}
