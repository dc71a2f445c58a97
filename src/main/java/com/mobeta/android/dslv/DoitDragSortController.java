/*
 * Restricts drag-and-sort on a DragSortListView to the rows the adapter allows and keeps the
 * dragged row inside its own group. When the float view is created, the controller records the
 * dragged position and the positions of the group header above it and of the next group header.
 * Each drag callback then clamps the float's vertical position between those two headers while
 * they are on screen, and makes the float taller as the finger moves right of centre. Long presses
 * on draggable rows also report the row to the adapter as selected before the base long-press
 * handling runs.
 */
package com.mobeta.android.dslv;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import im.doit.pro.activity.listview.ListViewAdapter;
import im.doit.pro.ui.model.GrouperForListView;

public class DoitDragSortController extends DragSortController {

	/**
	 * Adapter position of the row being dragged; set in onCreateFloatView and read on every
	 * onDragFloatView call.
	 */
	private int mPos;
	/**
	 * Adapter position of the group header that contains the dragged row; -1 until a grouped row
	 * is dragged.
	 */
	private int mPreGroupPos = -1;
	/**
	 * Adapter position of the header that follows the dragged row's group, or -1 when that group
	 * runs to the end of the list.
	 */
	private int mNextGroupPos = -1;

	private ListViewAdapter mAdapter;
	private DragSortListView mListView;


	/**
	 * Uses no drag handle id, starts a drag on long press and passes 0 as the remove mode.
	 */
	public DoitDragSortController(DragSortListView dslv, ListViewAdapter adapter) {
		this(dslv, 0, DragSortController.ON_LONG_PRESS, 0);
		mListView = dslv;
		mAdapter = adapter;
	}

	public DoitDragSortController(DragSortListView dslv, int dragHandleId,
			int dragInitMode, int removeMode) {
		super(dslv, dragHandleId, dragInitMode, removeMode);
	}


	@Override
	public int startDragPosition(MotionEvent ev) {
		int res = super.dragHandleHitPosition(ev);

		// Misses from the hit test and positions past the adapter's last row both give -1, meaning
		// no drag. Rows the adapter marks undraggable also give -1.
		if (res < 0 || res > mAdapter.getCount() - 1) {
			res = -1;
		} else if (mAdapter.isUndraggable(res)) {
			res = -1;
		}

		return res;
	}

	@Override
	public View onCreateFloatView(int position) {
		mPos = position;

		int groupPos = mAdapter.getGrouperPosition(mPos);
		if (groupPos != -1) {
			mPreGroupPos = groupPos;
			GrouperForListView group = (GrouperForListView) mAdapter.getItem(groupPos);
			// The next header comes after this header and its getTotalCount() items. For example,
			// a header at 4 with 3 items gives 4 + 3 + 1 = 8.
			mNextGroupPos = groupPos + group.getTotalCount() + 1;
			if (mNextGroupPos > mAdapter.getCount() - 1) {
				mNextGroupPos = -1;
			}
		}

		View v = mAdapter.getView(position, null, mListView);
		return v;
	}

	private int origHeight = -1;
	@Override
	public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
		int first = mListView.getFirstVisiblePosition();
		int divHeight = mListView.getDividerHeight();

		// The height is captured on the first drag callback only, so later growth always scales
		// from the unexpanded height.
		if (origHeight == -1) {
			origHeight = floatView.getHeight();
		}

		// Right of centre, the height grows with distance. On a 500px-wide list, a touch at x=400
		// gives (400 - 250) / 100 = 1.5, so the float becomes 1.5 times its original height. A
		// factor below 1 keeps the original height.
		if (touchPoint.x > mListView.getWidth() / 2) {
			float val = (float) (touchPoint.x - mListView.getWidth() / 2) / (float) (mListView.getWidth() / 5);
			ViewGroup.LayoutParams params = floatView.getLayoutParams();
			params.height = Math.max(origHeight, (int) (val * origHeight));
			floatView.setLayoutParams(params);
		}

		// getChildAt takes a visible-child index. A header that is scrolled off screen, or a
		// position of -1, yields null, and then no clamp is applied.
		View v = mListView.getChildAt(mPreGroupPos - first);
		if (v != null && mPos > mPreGroupPos) {

			int limit = v.getBottom() + divHeight;
			// Keeps the float's top at least one divider below the group header's bottom.
			if (floatPoint.y < limit) {
				floatPoint.y = limit;
			}
		}

		v = mListView.getChildAt(mNextGroupPos - first);
		if (v != null && mPos < mNextGroupPos) {

			// Keeps the float's bottom at least one divider above the next header's top.
			int limit = v.getTop() - divHeight - floatView.getHeight();
			if (floatPoint.y > limit) {
				floatPoint.y = limit;
			}
		}
	}

	@Override
	public void onDestroyFloatView(View floatView) {

	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		int hitPos = super.dragHandleHitPosition(e);
		if (hitPos == DragSortController.MISS) {
			return;
		}
		
		// Only draggable rows are reported as selected. The base long-press handling still runs
		// for every hit.
		boolean isLongPress = mAdapter.isDragable(hitPos);
		if (isLongPress) {
			// hitPos is offset by the first visible position to get the visible child index.
			View child = mListView.getChildAt(hitPos - mListView.getFirstVisiblePosition());
			mAdapter.doListViewItemSelected(child, hitPos);
		}
		
		super.onLongPress(e);
	}

}
