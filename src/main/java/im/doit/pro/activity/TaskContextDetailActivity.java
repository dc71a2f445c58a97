/*
 * Screen for creating or renaming a task context. When the intent carries no "taskContext" extra,
 * a new entity is created; otherwise the passed one is edited. Each title edit is trimmed and
 * written into the entity, and the entity's change listener re-evaluates the save button. Saving
 * validates the name, refuses duplicates, persists through the DAO as a create or an update, and
 * then closes the screen.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.BaseEntity;
import im.doit.pro.model.TaskContext;
import im.doit.pro.ui.component.NoEnterEditText;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.ToastUtils;
import im.doit.pro.v4.R;

import java.util.UUID;

public class TaskContextDetailActivity extends DSwipeBackBaseActivity {

	/**
	 * True while the entity has not yet been persisted. It decides between create and update and
	 * keeps the save button shown even with no changes.
	 */
	private boolean isCreate;

	private NoEnterEditText mTitleET;

	private Button saveBtn;
	private Button cancelBtn;

	private TaskContext mTaskContext;

	/*--------Override Method-------*/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_taskcontext_detail);

		init();
	}

	/*--------Init Method--------*/

	private void init() {
		initData();
		initView();
		initViewContent();
		initListener();

		// Marks the loaded entity as unchanged before the button state is first computed, so
		// opening an existing context shows no save button.
		mTaskContext.setChanged(false);
		setSaveBtnStatus();
	}

	private void initData() {
		// A null extra means create mode with a fresh entity.
		mTaskContext = (TaskContext) getIntent().getSerializableExtra("taskContext");
		if (mTaskContext == null) {
			isCreate = true;
			mTaskContext = new TaskContext();
		}
	}

	private void initView() {
		initActionBar();
		mTitleET = (NoEnterEditText) findViewById(R.id.title);
		saveBtn = (Button) findViewById(R.id.save_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
	}

	private void initActionBar() {
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.layout_normal_detail_topbar);
	}

	private void initViewContent() {
		mTitleET.setText(mTaskContext.getName());
		focusOnTitle();
	}

	private void initListener() {
		saveBtn.setOnClickListener(onSaveClick);
		cancelBtn.setOnClickListener(onCancelClick);

		mTaskContext.setOnDataChangeListener(new BaseEntity.OnPropertyChangeListener() {
			@Override
			public void onChange(boolean isChanged) {
				setSaveBtnStatus();
			}
		});

		mTitleET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimming means a name of only spaces becomes empty, which keeps save disabled.
				mTaskContext.setName(s.toString().trim());
			}
		});
	}

	/*---------Private Method-------*/

	private void setSaveBtnStatus() {
		// For example, editing with no changes hides save. Creating shows it but keeps it disabled
		// until the name is non-empty.
		if (isCreate || mTaskContext.isChanged()) {
			saveBtn.setEnabled(!StringUtils.isEmpty(mTaskContext.getName()));
			saveBtn.setVisibility(View.VISIBLE);
		} else {
			saveBtn.setEnabled(false);
			saveBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * if saved or nothing changed, then return true, otherwise return false
	 */
	private boolean saveTaskContext() {
		// Returns true when nothing changed, so the caller can still close the screen.
		boolean isSaveSuccess = true;
		if (!mTaskContext.isChanged()) {
			Logger.d("taskcontext is not changed");
			return isSaveSuccess;
		}

		if (StringUtils.isEmpty(mTaskContext.getName())) {
			Logger.d("taskcontext title is null");
			// Clears any leftover whitespace so the required-title hint is visible.
			mTitleET.setText(null);
			mTitleET.setHint(R.string.title_required);
			focusOnTitle();
			isSaveSuccess = false;
			return isSaveSuccess;
		}
		
		// Refuses the save when ToastUtils.ContextExist reports a match for this uuid and name.
		if (ToastUtils.ContextExist(mTaskContext.getUuid(), mTaskContext.getName())) {
		    isSaveSuccess = false;
		    return isSaveSuccess;
		}

		if (isCreate) {
			// The uuid is assigned only here, after the duplicate check, just before the first
			// persist.
			mTaskContext.setUuid(UUID.randomUUID().toString());
			DoitApp.persist().taskContextDao.createAndSaveLog(mTaskContext);
		} else {
			DoitApp.persist().taskContextDao.updateAndSaveLog(mTaskContext);
		}

		mTaskContext.setChanged(false);
		// Any later save now updates instead of creating a second record.
		isCreate = false;
		return isSaveSuccess;
	}

	private void focusOnTitle() {
		// Requests the soft keyboard after a 100 ms delay rather than immediately.
		mTitleET.postDelayed(new Runnable() {
			@Override
			public void run() {
				ViewUtils.showSoftKeyboard(mTitleET);
			}
		}, 100);
	}

	/*--------Click Event--------*/

	private View.OnClickListener onSaveClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// On failure the screen stays open so the user can correct the title.
			boolean isSuccess = saveTaskContext();
			if (isSuccess) {
				finish();
			}
		}
	};

	private View.OnClickListener onCancelClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Leaves without saving. Edits exist only on the in-memory entity until a save.
			finish();
		}
	};

}
