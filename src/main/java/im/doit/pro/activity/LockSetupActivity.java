/*
 * Screen that sets, changes or removes the gesture lock, driven by a step number that
 * onPatternDetected advances and updateView acts on. initData picks the start: step 1 to remove
 * (the "unset_passcode" extra), step 3 to change a stored pattern, step 5 to create one.
 * choosePattern holds the pattern each drawing is compared with: first the stored one, then the
 * first drawing of the new one. Success writes to LocalSettings and closes the screen two seconds
 * later. A wrong drawing flashes and resets after half a second.
 */
package im.doit.pro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import im.doit.pro.ui.component.LockPatternView;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LockSetupActivity extends BaseActivity implements LockPatternView.OnPatternListener {
	
	private LockPatternView lockPatternView;
	private TextView tipsView;
	
	private final int STEP_1 = 1;
	private final int STEP_2 = 2;
	private final int STEP_3 = 3;
	private final int STEP_4 = 4;
	private final int STEP_5 = 5;
	private final int STEP_6 = 6;
	private final int STEP_7 = 7;
	private final int STEP_8 = 8;
	
	/**
	 * Steps 1, 3, 5 and 7 wait for a drawing; steps 2, 4 and 8 hold the result of comparing a
	 * drawing with choosePattern.
	 */
	private int step;
	
	/**
	 * True when the last drawing equalled choosePattern; the result steps read it.
	 */
	private boolean confirm = false;
	
	private List<LockPatternView.Cell> choosePattern;
	
	private boolean isUnset = false;
	
	public void onCancelClick(View v) {
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_setup);
		initView();
		initData();
		initViewContent();
	}
	
	private void initData() {
		isUnset = getIntent().getBooleanExtra("unset_passcode", false);
		
		String lockKey = LocalSettings.getGenstureLockKey();
		if (StringUtils.isNotEmpty(lockKey)) {
			choosePattern = LockPatternView.stringToPattern(lockKey);
		}
		
		// With nothing stored, a removal request also starts at step 5, so the user draws a new
		// pattern instead.
		if (choosePattern != null) {
			if (isUnset) {//关闭手势密码
				step = STEP_1;
			} else {//修改手势密码
				step = STEP_3;
			}
		} else {
			step = STEP_5;
		}
	}
	
	private void initView() {
		lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);
		tipsView = (TextView) findViewById(R.id.tips);
	}
	
	private void initViewContent() {
		updateView();
	}
	
	private void updateView() {
		switch (step) {
		case STEP_1:
		case STEP_3:
			tipsView.setText(R.string.draw_an_unlock_pattern);
			confirm = false;
			lockPatternView.clearPattern();
			lockPatternView.enableInput();
			break;
		case STEP_2:
			// Removal: a match clears the enabled flag and the stored key. A miss goes back to
			// step 1, so the next drawing is checked against the stored pattern again.
			if (confirm) {
				lockPatternView.disableInput();
				
				LocalSettings.saveIsShowGenstureLock(false);
				LocalSettings.saveGenstureLockKey(null);
				
				complete();
			} else {
				tipsView.setText(R.string.incorrect_pattern);
				step = STEP_1;
				setPatternWrong();
			}
			break;
		case STEP_4:
			// Change: a match on the old pattern drops choosePattern and moves to step 5, so the
			// next drawing starts the new pattern.
			if (confirm) {
				tipsView.setText(R.string.draw_a_new_unlock_pattern);

				step = STEP_5;
				choosePattern = null;
				confirm = false;
				lockPatternView.clearPattern();
				lockPatternView.enableInput();
			} else {
				tipsView.setText(R.string.incorrect_pattern);
				step = STEP_3;
				setPatternWrong();
			}
			break;
		case STEP_5:
			tipsView.setText(R.string.draw_a_new_unlock_pattern);

			choosePattern = null;
			confirm = false;
			lockPatternView.clearPattern();
			lockPatternView.enableInput();
			break;
		case STEP_6:
			tipsView.setText(R.string.draw_the_new_pattern_again);

			lockPatternView.disableInput();
			break;
		case STEP_7:
			tipsView.setText(R.string.draw_the_new_pattern_again);
			lockPatternView.clearPattern();
			lockPatternView.enableInput();
			break;
		case STEP_8:
			if (confirm) {
				tipsView.setText(R.string.new_passcode_set);
				lockPatternView.disableInput();
				
				LocalSettings.saveIsShowGenstureLock(true);
				LocalSettings.saveGenstureLockKey(LockPatternView.patternToString(choosePattern));
				
				complete();
			} else {
				// Step stays 8 and choosePattern keeps the first drawing, so every retry is
				// compared with that first drawing.
				tipsView.setText(R.string.incorrect_pattern);
				setPatternWrong();
			}
			break;
		}
	}
	
	/**
	 * Waits 2000 ms on a timer thread, then finishes on the UI thread; the last tip stays on
	 * screen until then.
	 */
	private void complete() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		}, 2000);
	}

	@Override
	public void onPatternStart() {
		
	}

	@Override
	public void onPatternCleared() {

	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		// Example for a new pattern: at step 5 choosePattern is null, so drawing A is copied in
		// and step 7 asks for it again. Drawing A a second time leads to step 8 with confirm true,
		// and the key is saved.
		if (choosePattern == null) {
			choosePattern = new ArrayList<LockPatternView.Cell>(pattern);
			step = STEP_7;
			updateView();
		} else {
			if (choosePattern.equals(pattern)) {
				confirm = true;
			} else {
				confirm = false;
			}
			
			if (step == STEP_1) {
				step = STEP_2;
			}  else if (step == STEP_3) {
				step = STEP_4;
			} else {
				step = STEP_8;
			}
			
			updateView();
		}
	}
	
	private void setPatternWrong() {
		lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		lockPatternView.enableInput();
		resetPatternAfterWrong();
	}
	
	private void resetPatternAfterWrong() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (lockPatternView.getDisplayMode() == LockPatternView.DisplayMode.Wrong) {
							lockPatternView.clearPattern();
							lockPatternView.enableInput();
						}
					}
				});
			}
		}, 500);
	}

}
