/*
 * Pages through shared note URLs from the "shared_urls" extra, starting at the "position" extra,
 * with one ViewNoteFragment per URL. mCurrentPage is the shared cursor. The previous and next
 * buttons move it, onPageSelected syncs it with swipes, and setBottomBtnStatus enables the buttons
 * from it. Refresh looks up the live fragment for that page through the adapter's registry and
 * reloads it.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ViewNotesActivity extends DSwipeBackFragmentActivity {

	private ViewPager mViewPager;
	private Button mCancelBtn;
	private ImageButton mPreBtn, mNextBtn, mRefreshBtn;

	private PagerAdapter mAdapter;
	/**
	 * This is the index of the page shown. Button handlers and onPageSelected both write it.
	 */
	private int mCurrentPage = 0;
	private ArrayList<String> sharedUrls;
	
	
	private View.OnClickListener onCancelClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ViewNotesActivity.this.finish();
		}
	};
	
	private View.OnClickListener onPreClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// This handler relies on setBottomBtnStatus having disabled the button on the first
			// page, because the decrement itself has no bound check.
			mCurrentPage--;
			mViewPager.setCurrentItem(mCurrentPage, true);
		}
	};
	
	private View.OnClickListener onNextClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mCurrentPage++;
			mViewPager.setCurrentItem(mCurrentPage, true);
		}
	};
	
	private View.OnClickListener onRefreshClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The lookup returns null when the pager currently holds no fragment for that
			// position. The instanceof check also rejects null.
			Fragment fragment = mAdapter.getRegisteredFragment(mCurrentPage);
			if(fragment != null && fragment instanceof ViewNoteFragment) {
				((ViewNoteFragment)fragment).reload();
			}
		}
	};

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			mCurrentPage = position;
			setBottomBtnStatus();
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_notes);
		init();
	}

	private void init() {
		initData();
		initView();
		initViewContent();
		initListener();
	}
	
	private void initData() {
		String[] urls = getIntent().getStringArrayExtra("shared_urls");
		sharedUrls = new ArrayList<String>();
		// A missing extra leaves an empty list, which gives a pager with zero pages.
		if(null != urls) {
			sharedUrls.addAll(Arrays.asList(urls));
		}
		mCurrentPage = getIntent().getIntExtra("position", 0);
	}
	
	private void initView() {
		initActionBar();
		mCancelBtn = (Button) findViewById(R.id.cancel_btn);
		mPreBtn = (ImageButton) findViewById(R.id.pre_btn);
		mNextBtn = (ImageButton) findViewById(R.id.next_btn);
		mRefreshBtn = (ImageButton) findViewById(R.id.refresh_btn);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
	}
	
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(ViewUtils
				.getDrawable(R.drawable.contextual_bg));
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.layout_view_notes_topbar);
	}

	

	private void initViewContent() {
		mAdapter = new PagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		// The page is set before initListener attaches onPageChangeListener, so onPageSelected may
		// not run for it. setBottomBtnStatus is therefore called directly.
		mViewPager.setCurrentItem(mCurrentPage);
		setBottomBtnStatus();
	}

	private void initListener() {
		mCancelBtn.setOnClickListener(onCancelClick);
		mPreBtn.setOnClickListener(onPreClick);
		mNextBtn.setOnClickListener(onNextClick);
		mRefreshBtn.setOnClickListener(onRefreshClick);
		mViewPager.setOnPageChangeListener(onPageChangeListener);
	}
	

	/**
	 * Example with 3 URLs: page 0 disables previous and enables next, and page 2 enables previous
	 * and disables next. With no URLs, size - 1 is -1, so both buttons are disabled.
	 */
	private void setBottomBtnStatus() {
		if (this.mCurrentPage <= 0) {
			mPreBtn.setEnabled(false);
		} else {
			mPreBtn.setEnabled(true);
		}

		if (this.mCurrentPage >= sharedUrls.size() - 1) {
			mNextBtn.setEnabled(false);
		} else {
			mNextBtn.setEnabled(true);
		}
	}

	

	public class PagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps each position to its live fragment. Entries are added in instantiateItem and
		 * removed in destroyItem, so only pages the pager currently holds can be found.
		 */
		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
		
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
		    Fragment fragment = (Fragment) super.instantiateItem(container, position);
		    registeredFragments.put(position, fragment);
		    return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		    registeredFragments.remove(position);
		    super.destroyItem(container, position, object);
		}
		
		public Fragment getRegisteredFragment(int position) {
		    return registeredFragments.get(position);
		}

		@Override
		public int getCount() {
			if (CollectionUtils.isEmpty(sharedUrls)) {
				return 0;
			}
			return sharedUrls.size();
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment is built for the URL at this position. The fragment loads that URL
			// when its view is created.
			String sharedUrl = sharedUrls.get(position);
			return ViewNoteFragment.newInstance(sharedUrl);
		}
		
		@Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every page as changed when
            // notifyDataSetChanged is called, so it recreates the fragments.
            return POSITION_NONE;
        }

	}

}
