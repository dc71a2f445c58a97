/*
 * Lays out its visible children in one row and narrows any child that would leave too little room
 * for the children after it. onMeasure records the inner width, measures each non-GONE child at
 * its natural size, tracks the tallest child's height and stores the visible indices. It hides the
 * whole group when no child is visible. onLayout then walks the stored indices from left to right,
 * caps each width through getChildMax, centres shorter children vertically and pins right-aligned
 * attribute text views to the right edge.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class AutoEllipsizeViewGroup extends LinearLayout {
	private int mWidth;
	private int mChildMaxHeight;
	/**
	 * Indices of the non-GONE children from the last measure pass; onLayout and getChildMax read
	 * it, so a layout pass depends on the measure pass before it.
	 */
	private ArrayList<Integer> visibleChildrenIndex = new ArrayList<Integer>();
	private int horizontalSpacing = (int) ViewUtils.getDimens(R.dimen.task_list_item_attribute_space);

	public AutoEllipsizeViewGroup(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AutoEllipsizeViewGroup(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoEllipsizeViewGroup(Context context) {
		super(context);
	}
	
	/**
	 * True as soon as one child is not GONE; false for an empty group.
	 */
	public boolean isChildrenVisibility(){
		int childCount = getChildCount();
		for(int i = 0; i < childCount; i ++){
			if(getChildAt(i).getVisibility() != View.GONE){
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int childCount = getChildCount();

		mWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

		visibleChildrenIndex.clear();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// A zero spec is an UNSPECIFIED spec of size 0, so each child reports its natural
				// size.
				child.measure(0,0);
				if(mChildMaxHeight < child.getMeasuredHeight()){
					mChildMaxHeight = child.getMeasuredHeight();
				}
				visibleChildrenIndex.add(i);
			}
		}

		setVisibility( visibleChildrenIndex.size() > 0 ? VISIBLE : GONE);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount;
		
		if( (childCount = visibleChildrenIndex.size()) > 0){
			int left = getPaddingLeft();
			int top = getPaddingTop();
			int width = mWidth;
			int childRemainCount = childCount;
			int childMax;
			
			int i = 0;
			for (Integer integer : visibleChildrenIndex) {
				// Width cap for this child, based on the space still free to the right of left.
				childMax = getChildMax(i, width, childRemainCount);
				View childView = getChildAt(integer.intValue());
				int measuredWidth = childView.getMeasuredWidth();
				int measuredHeight = childView.getMeasuredHeight();
				if(measuredHeight < mChildMaxHeight){
					// Vertically centers a shorter child against the tallest one; a child at
					// full height is placed at the top padding.
					top = (mChildMaxHeight - measuredHeight)/2;
				} else {
					top = getPaddingTop();
				}
				/**
				 * 如果child的width超过childMax，则将宽度设置为childMax
				 */
				if(measuredWidth > childMax) {
					// Re-measures the child at exactly the capped width, so it draws within that
					// width instead of its natural width.
					measuredWidth = childMax;
					childView.measure(
							MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.UNSPECIFIED));
				}
				/**
				 * 处理AlignRignt的View
				 */
				if(childView instanceof DListItemAttributeTextView){
					DListItemAttributeTextView textView = (DListItemAttributeTextView)childView;
					if(textView.isAlignRight()){
						// A right-aligned item is pinned so its right edge meets the inner width,
						// and later children continue from that position.
						left = mWidth - measuredWidth;
					}
				}
				
				childView.layout(left, 
										top, 
										left + measuredWidth, 
										top + measuredHeight);
				left += measuredWidth + horizontalSpacing;
				// The remaining width is counted from the new left, so the widths and spacing
				// already used are excluded.
				width = mWidth - left;
				childRemainCount--;
				i++;
			}
		}
	}

	/**
	 * Returns an equal share of the remaining width, plus whatever the later children leave unused
	 * from the other shares. Example: a width of 300 with 3 children left gives a share of 100 and
	 * 200 for the rest. If the later children need 120 including spacing, the cap is 100 + (200 −
	 * 120) = 180; if they need 200 or more, the cap is 100.
	 */
	private int getChildMax(int currentChildIndex, int width, int childRemainCount) {
		int diff = width;
		int max = width/childRemainCount;
		max = diff - max;
		int totalWidth = 0;
		for (int i = currentChildIndex + 1; i < visibleChildrenIndex.size(); i++) {
			View child = getChildAt(visibleChildrenIndex.get(i));
			totalWidth += child.getMeasuredWidth() + horizontalSpacing;
		}
		if (totalWidth < max) {
			max = diff / childRemainCount + (max - totalWidth);
		} else {
			max = diff / childRemainCount;
		}
		return max;
	}
}
