/*
 * Screen of rows that open the app's social pages and its store review page, each launched as an
 * ACTION_VIEW intent from a LabelArrowButton. onCreate sets the layout. initView configures the
 * action bar and binds the buttons, initViewContent decides whether the Weibo row appears, and
 * initListener attaches a handler to each button. The handlers are field initializers, so they
 * already exist when initListener runs.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import im.doit.pro.activity.listener.OnLayoutClickListener;
import im.doit.pro.ui.component.LabelArrowButton;
import im.doit.pro.utils.LocalSettings;
import im.doit.pro.v4.R;

public class FollowUsActivity extends DSwipeBackBaseActivity {

	private LabelArrowButton facebookBtn;
	private LabelArrowButton twitterBtn;
	private LabelArrowButton weiboBtn;
    private LabelArrowButton writeReviewInGooglePlayBtn;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_follow_us);
		init();
	}

	private void init() {
		initView();
		initViewContent();
		initListener();
	}

	private void initView() {
		initActionBar();
		facebookBtn = (LabelArrowButton) findViewById(R.id.btn_facebook);
		twitterBtn = (LabelArrowButton) findViewById(R.id.btn_twitter);
		weiboBtn = (LabelArrowButton) findViewById(R.id.btn_weibo);
		writeReviewInGooglePlayBtn = (LabelArrowButton) findViewById(R.id.btn_write_review_in_google_play);
	}
	
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.follow_us);
		// Up navigation turned on here is handled by onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);  
		actionBar.setDisplayUseLogoEnabled(false);
	}
	
	private void initViewContent() {
		// The Weibo row shows only when the locale settings report cn or tw; every other locale
		// hides it.
		if (!LocalSettings.isCn() && !LocalSettings.isTw()) {
			weiboBtn.setVisibility(View.GONE);
		} else {
			weiboBtn.setVisibility(View.VISIBLE);
		}
	}
	
	private void initListener() {
		facebookBtn.setOnLayoutClickListener(onFacebookClick);
		twitterBtn.setOnLayoutClickListener(onTwitterClick);
		weiboBtn.setOnLayoutClickListener(onWeiboClick);
		writeReviewInGooglePlayBtn.setOnLayoutClickListener(onWriteReviewInGooglePlay);
	}
	
	private OnLayoutClickListener onFacebookClick = new OnLayoutClickListener() {
		@Override
		public void click(View v) {
			Uri uri = Uri.parse("http://www.facebook.com/exampleapp");
			// When the locale settings report ja, the alternate page replaces the default one;
			// every other locale keeps the default.
			if (LocalSettings.isJa())
				uri = Uri.parse("http://www.facebook.com/jp.exampleapp");			
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	};
	
	private OnLayoutClickListener onTwitterClick = new OnLayoutClickListener() {
		@Override
		public void click(View v) {
			Uri uri = Uri.parse("https://twitter.com/exampleapp");
			// Same ja locale switch as the Facebook row.
			if (LocalSettings.isJa())
				uri = Uri.parse("https://twitter.com/exampleappjp");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	};
	
	private OnLayoutClickListener onWeiboClick = new OnLayoutClickListener() {
		@Override
		public void click(View v) {
			Uri uri = Uri.parse("http://e.weibo.com/exampledev");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	};
	
	private OnLayoutClickListener onWriteReviewInGooglePlay = new OnLayoutClickListener() {
        @Override
        public void click(View v) {            
            // The review link is built from the running app's package name, so it follows whatever
            // package the app is installed under.
            final String appPackageName = getPackageName();
            try {
                Uri uri = Uri.parse("market://search?q=" + appPackageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Started directly so that a missing handler throws and the web page is used.
                startActivity(intent);
            } catch (Exception e) {
                // Web fallback: the store's details page for the same package, opened by whatever
                // handles https links.
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    };

}
