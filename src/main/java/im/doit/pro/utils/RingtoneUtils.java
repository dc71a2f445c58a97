/*
 * Lists the alarm sounds a user can choose and maps the stored choice back to a title. Both
 * methods read system alarm ringtones through RingtoneManager first, then audio from external
 * MediaStore. System entries are identified by ringtone URI and media entries by the file path in
 * the DATA column, so the stored setting may be either form.
 */
package im.doit.pro.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.provider.MediaStore;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.v4.R;

import java.util.LinkedHashMap;

public class RingtoneUtils {

	/**
	 * Returns title → location in read order. A title seen twice keeps its first position but
	 * takes the later location.
	 */
	public static LinkedHashMap<String, String> getRingtonesName(Context context) {
		RingtoneManager rm = new RingtoneManager(context);
		rm.setType(RingtoneManager.TYPE_ALARM);
		Cursor cursor = rm.getCursor();
		LinkedHashMap<String, String> rings = new LinkedHashMap<String, String>(); 
		if (cursor != null && cursor.moveToFirst()) {
			// i follows the cursor's row, so getRingtoneUri(i) gives the URI for the same row as
			// the title.
			int i = 0;
			do {
				rings.put(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), rm.getRingtoneUri(i).toString());
				i++;
			} while (cursor.moveToNext());
			cursor.close();
		}

		ContentResolver resolver = context.getContentResolver();
		cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String key = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				rings.put(key, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			} while (cursor.moveToNext());
			cursor.close();
		}
		return rings;
	}

	public static String getSelectedRingtoneTitle(Context context) {
		// With no stored setting, or no match in either source, the result is the text of
		// R.string.mute.
		String ringtoneTitle = null;
		String ringtoneUrlUser = LocalSettings.getUrlRingtone();
		if (StringUtils.isNotEmpty(ringtoneUrlUser)) {
			RingtoneManager rm = new RingtoneManager(context);
			rm.setType(RingtoneManager.TYPE_ALARM);
			Cursor cursor = rm.getCursor();
			if (cursor != null && cursor.moveToFirst()) {
				int i = 0;
				do {
					if (ringtoneUrlUser.equals(rm.getRingtoneUri(i).toString())) {
						ringtoneTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
						break;
					}
					i++;
				} while (cursor.moveToNext());
				cursor.close();
			}

			// The media scan runs even after a ringtone match, so a match here replaces the
			// earlier title.
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					if (ringtoneUrlUser.equals(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)))) {
						ringtoneTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
						break;
					}
				} while (cursor.moveToNext());
				cursor.close();
			}
		}
		if (StringUtils.isEmpty(ringtoneTitle)) {
			ringtoneTitle = ViewUtils.getText(R.string.mute);
		}
		return ringtoneTitle;
	}
}
