/*
 * Gate screen that asks for the saved gesture pattern. onCreate loads the stored key and closes at
 * once when none is set; otherwise it parses the key into a cell list and listens to the pattern
 * view. Each finished drawing is compared with that list. A match clears the resumed flag on the
 * application object and closes the screen. A miss marks the drawing wrong and clears it half a
 * second later. The back key goes to goToScreen instead of the default handling.
 */
package im.doit.pro.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import im.doit.pro.ui.component.DRoundedAvatarView;
import im.doit.pro.ui.component.LockPatternView;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LockActivity extends BaseActivity implements LockPatternView.OnPatternListener {
	private LockPatternView lockPatternView;
	private TextView tipsView;
	
	private List<LockPatternView.Cell> lockPattern;
	
	@Override @Deprecated
	protected void toLogin() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String lockKey = LocalSettings.getGenstureLockKey();
		if (StringUtils.isEmpty(lockKey)) {
			finish();
		} else {
			// Parsed once here, then compared in onPatternDetected with List.equals, so the order
			// of the cells matters.
			lockPattern = LockPatternView.stringToPattern(lockKey);
			setContentView(R.layout.activity_lock);
			
			DRoundedAvatarView avatarView = (DRoundedAvatarView) findViewById(R.id.my_avatar);
			avatarView.setAvatar(DoitApp.user().getAvatar(), DoitApp.user().getEmail());
			
			lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
			lockPatternView.setOnPatternListener(this);
			tipsView = (TextView) findViewById(R.id.tips);
		}
	}
	
	@Override
	protected boolean isShowLockView() {
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goToScreen();
			// Consumes the back key, so the default key handling does not run.
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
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
		if (pattern.equals(lockPattern)) {
			((DoitApp) getApplication()).saveAppResumed(false);
			
			finish();
		} else {
			lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			tipsView.setText(R.string.incorrect_pattern);
			resetPatternAfterWrong();
		}
	}
	
	private void resetPatternAfterWrong() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The timer fires on a background thread, so the view work is posted to the UI
				// thread. The mode check skips the reset if the view has left Wrong mode in the
				// meantime.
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
