/*
 * Creates or edits a single goal. When the intent carries no goal, a new Goal is made and the
 * screen runs in create mode: the title gets focus, the complete button is hidden and the fields
 * shift left into its space. Text watchers copy the trimmed title and notes into mGoal, whose
 * change listener re-evaluates the save button. Saving validates the goal, then creates or updates
 * it through the goal DAO. The complete button saves pending edits first, then completes or
 * uncompletes the goal and closes the screen.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.controller.CompleteGoal;
import im.doit.pro.model.BaseEntity;
import im.doit.pro.model.Goal;
import im.doit.pro.ui.component.DEditText;
import im.doit.pro.ui.component.NoEnterEditText;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.utils.UserUtils;
import im.doit.pro.v4.R;

import java.util.UUID;

public class GoalDetailActivity extends DSwipeBackBaseActivity {
    
	private Goal mGoal;
	private NoEnterEditText titleET;
	private Button cancelBtn;
	private Button saveBtn;
	private DEditText notesET;
	private ImageView completeBtn;
	/**
	 * True until the goal has been saved once. It chooses create or update, and it keeps the save
	 * button shown even when nothing has changed.
	 */
	private boolean isCreate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goal_detail);
		init();
	}
			
	private void init() {
		initData();
		initView();
		// Must follow initView because it configures notesET.
		initViewLengthLimit();
		initViewContent();
		initListener();
		// Clears the change flag after the fields are filled and the listeners attached, so the
		// screen starts as unchanged whatever flag the passed goal carried; the save button is
		// then computed from that.
		mGoal.setChanged(false);
		setSaveBtnStatus();
	}
	
	private void initData() {
		mGoal = (Goal) getIntent().getSerializableExtra("goal");
		if(null == mGoal) {
		    isCreate = true;
			mGoal = new Goal();
		}
	}

	private void initView() {		
		initActionBar();
		
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		saveBtn = (Button) findViewById(R.id.save_btn);
		completeBtn = (ImageView) findViewById(R.id.complete_btn);
		titleET = (NoEnterEditText) findViewById(R.id.title);
		notesET = (DEditText) findViewById(R.id.notes);
	}
	
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);  
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.layout_normal_detail_topbar);	
	}
	
	private void initViewContent() {
	    if (isCreate) {
	        focusOnTitle();
	    }

		setCompleteBtn();
		titleET.setText(mGoal.getName());
		notesET.setText(mGoal.getNotes());
		
		// Read-only goals lock both fields, and empty notes are hidden then because they cannot be
		// filled in.
		if(mGoal.isNotEditable()) {
			titleET.setEditable(false);
			notesET.setEditable(false);
			if(StringUtils.isEmpty(mGoal.getNotes())) {
				notesET.setVisibility(View.GONE);
			}
		} else {
			titleET.setEditable(true);
			notesET.setEditable(true);
		}
	}
	
	private void setCompleteBtn() {
		if(isCreate) {
			completeBtn.setVisibility(View.GONE);
			// In create mode the complete button is gone, so both fields are indented by
			// task_detail_left_space to fill its space; an existing goal sets left padding to 0
			// beside the button.
			titleET.setPadding((int) ViewUtils.getDimens(R.dimen.task_detail_left_space), titleET.getPaddingTop(), titleET.getPaddingRight(), titleET.getPaddingBottom());
			notesET.setPadding((int) ViewUtils.getDimens(R.dimen.task_detail_left_space), notesET.getPaddingTop(), notesET.getPaddingRight(), notesET.getPaddingBottom());
		} else {
			ViewUtils.setCompleteViewContent(mGoal, completeBtn);
			titleET.setPadding(0, titleET.getPaddingTop(), titleET.getPaddingRight(), titleET.getPaddingBottom());
			notesET.setPadding(0, notesET.getPaddingTop(), notesET.getPaddingRight(), notesET.getPaddingBottom());
		}
		// For a non-editable goal the button stays visible but cannot be pressed.
		completeBtn.setEnabled(mGoal.isEditable());
	}
	
	private void initViewLengthLimit() {
		setNoteEditViewLengthLimit();		
	}
	
	private void setNoteEditViewLengthLimit() {
		// Pro users get the larger notes limit. setFilters replaces the field's whole filter
		// array, so this length filter is the only one on notesET.
		if (UserUtils.isValidPro()) {
			notesET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ViewUtils.getInteger(R.integer.pro_goal_note_max_length))});
		} else {
			notesET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ViewUtils.getInteger(R.integer.goal_note_max_length))});
		}
	}
	
	private void initListener() {
		saveBtn.setOnClickListener(onSaveClick);
		cancelBtn.setOnClickListener(onCancelClick);
        completeBtn.setOnClickListener(new OnCompleteClick());
		// Any property change on the goal re-runs setSaveBtnStatus, so the button follows edits as
		// they happen.
		mGoal.setOnDataChangeListener(new BaseEntity.OnPropertyChangeListener() {
			@Override
			public void onChange(boolean isChanged) {
				setSaveBtnStatus();
			}
		});		
		titleET.addTextChangedListener(new TextWatcher() {				
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}				
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}				
			@Override
			public void afterTextChanged(Editable s) {					
				// The title is stored trimmed, so a title of only spaces becomes empty and keeps
				// save disabled.
				mGoal.setName(s.toString().trim());
			}
		});
		notesET.addTextChangedListener(new TextWatcher() {				
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}				
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}				
			@Override
			public void afterTextChanged(Editable s) {					
				mGoal.setNotes(s.toString().trim());
			}
		});
	}

	private void setSaveBtnStatus() {
	    // An existing goal with no edits hides save. Otherwise (a new goal, or one that was
	    // edited) the button shows and is enabled only for a non-empty name. For example, a new
	    // goal titled "a" enables it, and a new goal with an empty title shows it disabled.
	    if(!isCreate && !mGoal.isChanged()) {
			saveBtn.setEnabled(false);
			saveBtn.setVisibility(View.GONE);
		}
		else
		{
			saveBtn.setEnabled(!StringUtils.isEmpty(mGoal.getName()));
			saveBtn.setVisibility(View.VISIBLE);
		}
		// Has the action bar rebuild its menu after the button state changes.
		invalidateOptionsMenu();
	}

	private void focusOnTitle() {
		// The keyboard request is posted with a 100 ms delay instead of being called directly, so
		// it runs after the current UI work.
		titleET.postDelayed(new Runnable(){
			@Override
			public void run() {
				ViewUtils.showSoftKeyboard(titleET);
			}
		}, 100);
	}
	
	private View.OnClickListener onSaveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The screen stays open when saving fails, so the user can correct the title.
			boolean isSuccess = saveGoal();
			if(isSuccess) {
				finish();
			}
		}
	};
	
	private View.OnClickListener onCancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private boolean saveGoal() {
		/**
		 * 1、检测目标是否修改过.
		 * 2、若未修改过直接返回true;
		 * 3、若修改过检查目标名称,若为空则提示输入标题并返回false;
		 * 4、若同名目标已存在,则返回false;
		 * 5、否则执行保存动作并返回true;
		 */
		boolean isSuccess = true;
		
		if(!mGoal.isChanged()) {
			Logger.d("goal is not changed");
		} else if(StringUtils.isEmpty(mGoal.getName())) {
			Logger.d("goal title is null");
			// Clearing the field lets the title-required hint show, and the title is focused
			// again.
			titleET.setText(null);
			titleET.setHint(R.string.title_required);	
			focusOnTitle();
			isSuccess = false;
		} else if(ToastUtils.GoalExist(mGoal.getUuid(), mGoal.getName())) {
			isSuccess = false;
		} else {
			if(isCreate) {
				// A new goal gets a random UUID at its first save and is created. Afterwards
				// isCreate is false, so later saves update the same record.
				mGoal.setUuid(UUID.randomUUID().toString());
				DoitApp.persist().goalDao.createAndSaveLog(mGoal);
			} else {
				DoitApp.persist().goalDao.updateAndSaveLog(mGoal);				
			}
			mGoal.setChanged(false);	
			isCreate = false;
		}
		return isSuccess;
	}
	
	private void completeGoal() {
		// CompleteGoal does the work and calls onFinish when it is done; the button is refreshed
		// and the change flag cleared before the screen closes.
		new CompleteGoal().complete(this, mGoal, new CompleteGoal.CompleteGoalFinishListener(){
		    @Override
		    public void onFinish() {
                setCompleteBtn();
                mGoal.setChanged(false);
                finish();
		    }		    
		});
	}
	
	private class OnCompleteClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			boolean isSaveSuccess = true;
			// Pending edits are saved first. A failed save (empty or duplicate title) stops the
			// complete or uncomplete step entirely.
			if(mGoal.isChanged())
				isSaveSuccess = saveGoal();
			if(isSaveSuccess) { 
				if(!mGoal.isCompleted()) {
					completeGoal();
				} else {
					// Uncompleting goes straight to the DAO instead of through CompleteGoal.
					DoitApp.persist().goalDao.uncomplete(mGoal);
					setCompleteBtn();
					mGoal.setChanged(false);
					finish();
				}
			}			
		}			
	}
}
