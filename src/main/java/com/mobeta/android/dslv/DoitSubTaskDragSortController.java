/*
 * Drag-sort controller for subtask lists. A drag starts as soon as the drag handle is touched, and
 * any row within the adapter's range can be dragged. The adapter's own row view serves as the
 * floating view, which moves with no clamping or resizing.
 */
package com.mobeta.android.dslv;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import im.doit.pro.ui.component.SubTaskSortDialog;

public class DoitSubTaskDragSortController extends DragSortController {

	private SubTaskSortDialog.SubTaskListAdapter mAdapter;
	private DragSortListView mListView;

	public DoitSubTaskDragSortController(DragSortListView listView, SubTaskSortDialog.SubTaskListAdapter adapter, int dragHandleId) {
		super(listView, dragHandleId, DragSortController.ON_DOWN, 0);
		
		mListView = listView;
		mAdapter = adapter;
	}

	@Override
	public int startDragPosition(MotionEvent ev) {
		int res = super.dragHandleHitPosition(ev);

		// Misses from the hit test and positions past the adapter's last row give -1, meaning no
		// drag.
		if (res < 0 || res > mAdapter.getCount() - 1) {
			res = -1;
		}

		return res;
	}

	@Override
	public View onCreateFloatView(int position) {
		View v = mAdapter.getView(position, null, mListView);
		return v;
	}

	@Override
	public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {

	}

	@Override
	public void onDestroyFloatView(View floatView) {

	}

}
