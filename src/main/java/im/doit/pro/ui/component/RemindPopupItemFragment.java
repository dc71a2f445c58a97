/*
 * A Fragment whose only shown behaviour is a factory that stores a reminder message's bundle form
 * as its arguments.
 */
package im.doit.pro.ui.component;

import androidx.fragment.app.Fragment;

import im.doit.pro.db.metadata.ReminderMessage;

public class RemindPopupItemFragment extends Fragment {

	public static RemindPopupItemFragment newInstance(ReminderMessage remindMessage) {
		RemindPopupItemFragment fragment = new RemindPopupItemFragment();
		fragment.setArguments(remindMessage.toBundle());

		return fragment;
	}

}
