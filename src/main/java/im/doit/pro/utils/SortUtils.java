/*
 * Comparison and sort helpers for dates, positions, integers, reminders and contacts. The list
 * sorts work in place; sortReminders and sortContacts also return the same list.
 */
package im.doit.pro.utils;

import im.doit.pro.db.metadata.ReminderMessage;
import im.doit.pro.model.Contact;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortUtils {

	/**
	 * Null dates count as 0. Ascending turns 0 into Long.MAX_VALUE, while descending leaves it as
	 * the smallest value, which the negation sends to the end, so missing dates sort last either
	 * way. Example, descending with (null, 1000): 0 < 1000 gives -1, negated to 1, so null goes
	 * after.
	 */
	public static int compareDate(Calendar oneDate, Calendar otherDate, final boolean isDesc) {
		long oneTime = 0;
		long otherTime = 0;
		if (oneDate != null) {
			oneTime = oneDate.getTimeInMillis();
		}
		if (otherDate != null) {
			otherTime = otherDate.getTimeInMillis();
		}
		if (oneTime == 0 && !isDesc) {
			oneTime = Long.MAX_VALUE;
		}
		if (otherTime == 0 && !isDesc) {
			otherTime = Long.MAX_VALUE;
		}
		int item = oneTime < otherTime ? -1 : ((oneTime == otherTime) ? 0 : 1);
		return isDesc ? -item : item;
	}

	public static int comparePosAsc(long onePos, long otherPos) {
		return onePos < otherPos ? -1 : ((onePos == otherPos) ? 0 : 1);
	}

	/**
	 * Same rules as the Calendar overload, applied to raw millisecond values.
	 */
	public static int compareDate(long oneTime, long otherTime, final boolean isDesc) {
		if (oneTime == 0 && !isDesc) {
			oneTime = Long.MAX_VALUE;
		}
		if (otherTime == 0 && !isDesc) {
			otherTime = Long.MAX_VALUE;
		}
		int item = oneTime < otherTime ? -1 : ((oneTime == otherTime) ? 0 : 1);
		return isDesc ? -item : item;
	}

	public static void sortInt(List<Integer> list, final boolean isDesc) {
		Collections.sort(list, new Comparator<Integer>() {
			@Override
			public int compare(Integer one, Integer other) {
				// intValue is compared because == on two Integer objects checks identity, not
				// value.
				int item = one < other ? -1 : ((one.intValue() == other.intValue()) ? 0 : 1);
				return isDesc ? -item : item;
			}
		});
	}

	public static ArrayList<ReminderMessage> sortReminders(ArrayList<ReminderMessage> list) {
		Collections.sort(list, new Comparator<ReminderMessage>() {
			@Override
			public int compare(ReminderMessage one, ReminderMessage other) {
				// Earliest reminder first, with unset times last.
				return compareDate(one.reminderTime, other.reminderTime, false);
			}

		});
		return list;
	}

	/**
	 * Order: pos, then name, then email (both ignoring case, with a missing value sorting after
	 * a present one), then creation date.
	 */
	public static ArrayList<Contact> sortContacts(ArrayList<Contact> contacts) {
		Collections.sort(contacts, new Comparator<Contact>() {
			@Override
			public int compare(Contact one, Contact other) {
				int compare = comparePosAsc(one.getPos(), other.getPos());
				if (compare == 0) {
					// The arguments are swapped so a present value wins: if one has a name and
					// other does not, false.compareTo(true) gives -1 and one comes first.
					compare = Boolean.valueOf(StringUtils.isNotEmpty(other.getName())).compareTo(StringUtils.isNotEmpty(one.getName()));
				}
				// When both names are empty the result stays 0 and the email decides.
				if (compare == 0 && StringUtils.isNotEmpty(one.getName()) && StringUtils.isNotEmpty(other.getName())) {
					compare = one.getName().compareToIgnoreCase(other.getName());
				}
				if (compare == 0) {
					compare = Boolean.valueOf(StringUtils.isNotEmpty(other.getEmail())).compareTo(StringUtils.isNotEmpty(one.getEmail()));
				}
				if (compare == 0 && StringUtils.isNotEmpty(one.getEmail()) && StringUtils.isNotEmpty(other.getEmail())) {
					compare = one.getEmail().compareToIgnoreCase(other.getEmail());
				}
				if (compare == 0) {
					// Contacts still tied fall back to creation date, with a missing date last.
					compare = compareDate(one.getCreated(), other.getCreated(), false);
				}
				return compare;
			}
		});
		return contacts;
	}
}
