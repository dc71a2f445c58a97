/*
 * Home action bar that inflates its layout into itself and shows a title and an info line, each
 * kept hidden until it is given content.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

public class DActionBar extends LinearLayout {
	private Context mContext;
	private TextView mTitleView;
	private TextView mInfoView;
	
	public DActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	public DActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public DActionBar(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	/**
	 * Both text views start hidden, so an unset title or info line takes no space.
	 */
	private void init(){
		LayoutInflater.from(mContext).inflate(R.layout.actionbar_for_home, this);
		mTitleView = (TextView)findViewById(androidx.media.R.id.title);
		mInfoView = (TextView)findViewById(androidx.media.R.id.info);
		mTitleView.setVisibility(View.GONE);
		mInfoView.setVisibility(View.GONE);
	}
	
	public void setTitle(int textId){
		// Only a positive resource id shows the title; zero or a negative id hides it and leaves
		// the old text in place.
		if(textId > 0){
			mTitleView.setText(textId);
			mTitleView.setVisibility(View.VISIBLE);
		} else {
			mTitleView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The text is set even when it is empty, and the view is shown only when the string is
	 * non-empty.
	 */
	public void setTitle(String title){
		mTitleView.setText(title);
		if(StringUtils.isNotEmpty(title)){
			mTitleView.setVisibility(View.VISIBLE);
		} else {
			mTitleView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same show-or-hide rule as setTitle(String), applied to the info line.
	 */
	public void setInfo(String info){
		mInfoView.setText(info);
		if(StringUtils.isNotEmpty(info)){
			mInfoView.setVisibility(View.VISIBLE);
		} else {
			mInfoView.setVisibility(View.GONE);
		}
	}
}
