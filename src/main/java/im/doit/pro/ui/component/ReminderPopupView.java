/*
 * Shows one reminder as a fragment that displays the reminder heading, the task title and a
 * formatted date line, and hands its four button taps to the hosting activity. newInstance packs
 * the ReminderMessage into the arguments bundle, and onCreateView rebuilds the message from that
 * bundle before filling the views. onAttach stores the activity as the button listener. The
 * lifecycle runs onAttach before onCreateView, so the listener is in place before any button can
 * be tapped.
 */
package im.doit.pro.ui.component;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import im.doit.pro.activity.utils.TaskUIHelper;
import im.doit.pro.db.metadata.ReminderMessage;
import im.doit.pro.v4.R;

public class ReminderPopupView extends Fragment {

	private TextView titleTv;
	private TextView taskTitleTV;
	private TextView dateTv;
	private ReminderMessage message;

	public interface ReminderPopupViewButtonsListener {
		public void onCancelClick();
		public void onSnoozeClick();
		public void onViewClick();
		public void onCompleteClick();
	}

	private ReminderPopupViewButtonsListener mButtonsListener;

	/**
	 * The message travels only as the arguments bundle, so the system can recreate this fragment
	 * and still rebuild the same message in onCreateView.
	 */
	public static ReminderPopupView newInstance(ReminderMessage message) {
		ReminderPopupView f = new ReminderPopupView();
		f.setArguments(message.toBundle());
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The message is rebuilt from the arguments on every view creation rather than kept across
		// recreations.
		message = new ReminderMessage(getActivity(), args);
		View view = inflater.inflate(R.layout.dialog_for_reminder_item, container, false);

		titleTv = (TextView)view.findViewById(androidx.media.R.id.title);
		taskTitleTV = (TextView)view.findViewById(R.id.task_title);
		dateTv = (TextView)view.findViewById(R.id.body);

		ImageView completeBtn = (ImageView)view.findViewById(R.id.complete_btn);
		completeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mButtonsListener.onCompleteClick();
			}
		});

		// Cancel is wired to the view with id positive_btn, and View is wired to negative_btn.
		Button cancelBtn = (Button)view.findViewById(R.id.positive_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mButtonsListener.onCancelClick();
			}
		});

		Button snoozeBtn = (Button)view.findViewById(R.id.snooze_btn);
		snoozeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mButtonsListener.onSnoozeClick();
			}
		});

		Button viewBtn = (Button)view.findViewById(R.id.negative_btn);
		viewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mButtonsListener.onViewClick();
			}
		});

		// setViewContent must run after the three text views are looked up, because it writes into
		// them.
		setViewContent();
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// If the host does not implement the listener interface, the cast fails, and attaching
			// stops with a ClassCastException.
			mButtonsListener = (ReminderPopupViewButtonsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SmsPopupButtonsListener");
		}
	}

	private void setViewContent() {
		titleTv.setText(R.string.reminder);
		taskTitleTV.setText(message.title);

		String dateText = TaskUIHelper.formatReminderForNotice(message.startAt, message.endAt, message.allDay);
		// When the formatter returns null, the date line is removed from the layout instead of
		// being shown empty.
		if (dateText == null) {
			dateTv.setVisibility(View.GONE);
		} else {
			dateTv.setText(dateText);
		}
	}

}
