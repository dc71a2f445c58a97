/*
 * Static helpers shared by the app's screens: they read resources and format strings, size and
 * style views, draw bitmaps and show or hide the soft keyboard. Every resource lookup goes through
 * DoitApp.context(), so that context must be ready before any of these methods runs. The class
 * holds no state of its own, and the methods can be called in any order. formatTime builds its
 * relative-time text by chaining getText and format, and the two background methods follow the
 * same visible-child pass.
 */
package im.doit.pro.activity.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.v4.R;

import java.util.Calendar;
import java.util.Formatter;

public class ViewUtils {

	/**
	 * A Formatter built with no destination writes into its own StringBuilder, so toString returns
	 * the text; for example, format("%d of %d", 2, 5) gives "2 of 5".
	 */
	public static String format(String formatter, Object... params) {
		Formatter fmt = new Formatter();
		String ret = fmt.format(formatter, params).toString();
		fmt.close();
		return ret;
	}
	
	/**
	 * The string resource is used as the format pattern, so its placeholders must match params.
	 */
	public static String format(int resId, Object... params) {
		String str = ViewUtils.getText(resId);
		return ViewUtils.format(str, params);
	}

	public static String getText(int resId) {
		return DoitApp.context().getResources().getString(resId);
	}

	public static int getColor(int resId) {
		return DoitApp.context().getResources().getColor(resId);
	}

	/**
	 * Returns null when the XML cannot be read or parsed; the exception is only printed.
	 */
	public static ColorStateList getColors(int resId) {
		ColorStateList stateList = null;
		try {
			XmlResourceParser xml = DoitApp.context().getResources().getXml(resId);
			stateList = ColorStateList.createFromXml(DoitApp.context().getResources(), xml);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stateList;
	}

	public static Drawable getDrawable(int resId) {
		return DoitApp.context().getResources().getDrawable(resId);
	}

	/**
	 * getIdentifier returns 0 when no resource has that name and type, and this maps it to -1, so
	 * callers test for -1, not 0.
	 */
	public static int getId(String name, String defType) {
		int resId = DoitApp.context().getResources().getIdentifier(name, defType, DoitApp.context().getPackageName());
		return resId == 0 ? -1 : resId;
	}

	public static int getInteger(int id) {
		return DoitApp.context().getResources().getInteger(id);
	}

	public static float getDimens(int id) {
		return DoitApp.context().getResources().getDimension(id);
	}

	public static int getDimensionPixelSize(int id) {
		return DoitApp.context().getResources().getDimensionPixelSize(id);
	}

	/**
	 * Sets the list's height to the sum of its items' measured heights; for example, three rows
	 * measuring 48px each give 144px. Divider heights and list padding are not added. It does
	 * nothing when there is no adapter.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0, n = listAdapter.getCount(); i < n; i++) {
			// A null convertView makes the adapter build a new view for each position.
			View listItem = listAdapter.getView(i, null, listView);
			// A spec value of 0 means UNSPECIFIED with size 0, so each item reports its own
			// natural height.
			listItem.measure(0, 0);
			height += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height;
		listView.setLayoutParams(params);
	}

	/**
	 * Picks one text by distance from now: more than one day gives an absolute date and time;
	 * otherwise whole hours if there is at least one, then whole minutes, and below one minute a
	 * fixed string. For example, a gap of 2 hours uses hours_ago_formatter with 2, and a gap of 1
	 * hour uses hour_ago_formatter.
	 */
	public static String formatTime(Calendar date) {
		Calendar now = Calendar.getInstance();
		date = DateUtils.copyDate(date);
		
		String result = "";
		int diffDay = DateUtils.diffDay(now, date);
		if (diffDay > 1) {
			result = DateUtils.formatDateHourMinute(date);
		} else if (diffDay <= 1) {
			int diffHour = DateUtils.diffHour(now, date);
			if (diffHour > 0) {
				result = ViewUtils.format(ViewUtils.getText(diffHour > 1 ? R.string.hours_ago_formatter
						: R.string.hour_ago_formatter), diffHour);
			} else {
				int diffMin = DateUtils.diffMinute(now, date);
				if (diffMin >= 1) {
					result = ViewUtils.format(ViewUtils.getText(diffMin > 1 ? R.string.mins_ago_formatter
							: R.string.min_ago_formatter), diffMin);
				} else {
					return ViewUtils.getText(R.string.less_than_1_min);
				}
			}
		}
		return result;
	}

	/**
	 * The tag lets a click handler read the item back from the view. The indicator shows as
	 * selected when the item is archived or completed, or when it is trashed but still carries a
	 * completed value.
	 */
	public static void setCompleteViewContent(BaseEntityWithPos item, ImageView completeView) {
		completeView.setTag(item);
		boolean completed = item.isArchived() || item.isCompleted() || (item.isTrashed() && item.getCompleted() != null);
		completeView.setSelected(completed);
		completeView.setEnabled(item.isEditable());
	}
	
	/**
	 * Gives every visible child a bottom-line background, using the disabled variant when the
	 * child is not enabled. The last visible child is then given a transparent background, or
	 * detailpage_diseditable_bg if it is disabled. The whole group is set to GONE when no child is
	 * visible.
	 */
	public static void setDetailChildBackground(ViewGroup group) {
		int count = group.getChildCount();
		boolean isVisible = false;
		int lastVisiblePos = -1;
		for (int i = 0; i < count; i++) {
			View childView = group.getChildAt(i);
			if (childView.getVisibility() == View.VISIBLE) {
				if (childView.isEnabled()) {
					childView.setBackgroundResource(R.drawable.task_detail_cell_bg_with_bottom_line);
				} else {
					childView.setBackgroundResource(R.drawable.task_detail_cell_bg_with_bottom_line_disable);
				}
				isVisible = true;
				lastVisiblePos = i;
			}
		}
		if (isVisible) {
			group.setVisibility(View.VISIBLE);
			if (lastVisiblePos > -1) {
				View childView = group.getChildAt(lastVisiblePos);
				if (childView.isEnabled()) {
					childView.setBackgroundResource(android.R.color.transparent);
				} else {
					childView.setBackgroundResource(R.drawable.detailpage_diseditable_bg);
				}
			}
		} else {
			group.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same pass as setDetailChildBackground but without the enabled check: every visible child
	 * gets the bottom-line background, the last visible child becomes transparent, and the group
	 * is hidden when no child is visible.
	 */
	public static void setChildBackground(ViewGroup group) {
		int count = group.getChildCount();
		boolean isVisible = false;
		int lastVisiblePos = -1;
		for (int i = 0; i < count; i++) {
			View childView = group.getChildAt(i);
			if (childView.getVisibility() == View.VISIBLE) {
				childView.setBackgroundResource(R.drawable.task_detail_cell_bg_with_bottom_line);
				isVisible = true;
				lastVisiblePos = i;
			}
		}
		if (isVisible) {
			group.setVisibility(View.VISIBLE);
			if (lastVisiblePos > -1) {
				View childView = group.getChildAt(lastVisiblePos);
				childView.setBackgroundResource(android.R.color.transparent);
			}
		} else {
			group.setVisibility(View.GONE);
		}
	}
	/**
	 * Builds a width×height mask and draws source through it. The corner radius is pixels times
	 * the screen density; for example, 4 at density 2 gives 8px. Source is drawn unscaled at the
	 * origin, so any part of it beyond width or height is cut off.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap source, float pixels, int width, int height, boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final float scale = DoitApp.context().getResources().getDisplayMetrics().density;
        int color = ViewUtils.getColor(android.R.color.white);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        float roundPx = pixels * scale;
        paint.setAntiAlias(true);
        // Starts fully transparent, so everything outside the mask stays transparent in the
        // result.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // Filling a quadrant over the rounded rectangle squares off that corner; a true flag
        // therefore keeps that corner sharp.
        if (topLeft) {
         canvas.drawRect(0, 0, width / 2, height / 2, paint);
        }
        if (topRight) {// 右上
         canvas.drawRect(width / 2, 0, width, height / 2, paint);
        }
        if (bottomLeft) {
         canvas.drawRect(0, height / 2, width / 2, height, paint);
        }
        if (bottomRight) {
         canvas.drawRect(width / 2, height / 2, width, height, paint);
        }
        // SRC_IN keeps source pixels only where the white mask is already opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);

        return output;
	}
	
	/**
	 * Does nothing on null. Focus is requested first so the input method has a view to attach to.
	 */
	public static void showSoftKeyboard(EditText editView) {
		if (editView == null) {
			return;
		}
		editView.requestFocus();
		InputMethodManager imm = (InputMethodManager)DoitApp.context().getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.showSoftInput(editView, 0);
	}
	
	public static void hideSoftKeyboard(EditText editView) {
		if (editView == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager)DoitApp.context().getSystemService(Context.INPUT_METHOD_SERVICE); 
		// Uses the view's window token; the view itself does not need focus.
		imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
	}
	
	/**
	 * After the delay, this moves the cursor to the end of the current text. editText must not be
	 * null, because postDelayed is called on it directly.
	 */
	public static void showSoftKeyboardDelayed(final EditText editText, long delayMillisec) {
		editText.postDelayed(new Runnable() {

			@Override
			public void run() {
				editText.setSelection(editText.getText().toString().length());
			}
		}, delayMillisec);
	}
	
	/**
	 * Changes the given calendar in place and returns that same object. An all-day value goes
	 * through DateUtils.startOfDate; any other value goes through DateUtils.addCurrentDateHour
	 * with 1 and true.
	 */
	public static Calendar initDefaultStartAt(boolean isAllDay, Calendar calendar){
		if(isAllDay){
			DateUtils.startOfDate(calendar);
		}else{
			DateUtils.addCurrentDateHour(calendar,1, true);
		}
		return calendar;
	}
	
	/** 
	 * dip转换px 
	 */  
	public static int dip2px(float dpValue) {  
	    // Adding 0.5 before the int cast rounds positive values to the nearest pixel; for example,
	    // 3dp at density 1.5 gives 4.5 + 0.5 = 5.
	    final float scale = DoitApp.context().getResources().getDisplayMetrics().density;  
	    return (int) (dpValue * scale + 0.5f);  
	} 
	
	/**
	 * Draws the view at its current size, so it must already be laid out. A width or height of 0
	 * makes Bitmap.createBitmap throw.
	 */
	public static Bitmap getBitmapFromView( View view ) {
	    Bitmap bitmap = Bitmap.createBitmap(
	            view.getWidth(),
	            view.getHeight(),
	            Bitmap.Config.ARGB_8888
	    );
	    Canvas canvas = new Canvas(bitmap);
	    view.draw(canvas);
	    return bitmap;
	}
}
