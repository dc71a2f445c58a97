/*
 * Shows the stored notices in a list, reloaded from the notice DAO each time the screen resumes.
 * Tapping an unread row marks it read and redraws it. On an invite with no result yet, the row's
 * agree and reject buttons call answerInvite, which records the answer, asks for a sync and
 * redraws. The adapter reads mNotices directly, so whenever that field is replaced or changed,
 * notifyDataSetChanged must follow. titleFormatter chooses a string by notice type for notices
 * that have no title of their own.
 */
package im.doit.pro.activity;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.Notice;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.NoticeType;
import im.doit.pro.utils.BroadcastUtils;
import im.doit.pro.utils.NotificationUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

/**
 * Lists the notices from sync: a tap marks one read, an open invite is agreed to or rejected.
 */
public class NoticeActivity extends DSwipeBackBaseActivity {

    /**
     * Backs the adapter; onResume replaces it whole, and list positions index straight into it.
     */
    private ArrayList<Notice> mNotices = new ArrayList<Notice>();
    private ListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.notices);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        ListView listView = (ListView) findViewById(R.id.list_view);
        // The empty_wrap view is shown in place of the list while the adapter's count is zero.
        listView.setEmptyView(findViewById(R.id.empty_wrap));
        mListAdapter = new ListAdapter();
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used as the index because getItemId returns the position
                // unchanged.
                Notice notice = mNotices.get(position);
                // A null read value means unread; tapping an already-read notice does nothing.
                if (notice.getRead() == null) {
                    DoitApp.persist().noticeDao.readNotice(notice);
                    // Redrawing lets the title switch from bold to normal in setViewContent.
                    mListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening the list clears the new-message notification.
        NotificationUtils.cancelNewMessage();
        // Reloading on every resume picks up notices stored while the screen was hidden.
        mNotices = DoitApp.persist().noticeDao.findAll();
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button only finishes this screen; any other item goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The choice is stored through the notice DAO first, then a sync is broadcast, then the list
     * redraws so the row reflects what the DAO changed on the notice.
     */
    private void answerInvite(Notice notice, boolean agree) {
        if (agree) {
            DoitApp.persist().noticeDao.AgreeInvite(notice);
        } else {
            DoitApp.persist().noticeDao.rejectInvite(notice);
        }
        // The answer reaches the server with the next sync.
        BroadcastUtils.sendSyncManyBroadcastBySystem();
        mListAdapter.notifyDataSetChanged();
    }

    /** The string that tells a notice of this type with its sender's name; 0 for a type with none. */
    private int titleFormatter(Notice notice) {
        // Switching on a null enum would throw a NullPointerException, so a null type returns 0
        // first.
        if (notice.getNoticeType() == null) {
            return 0;
        }
        switch (notice.getNoticeType()) {
            case INVITE:
                return R.string.notice_formatter_contact_application_title;
            case ACCEPT:
                return R.string.notice_formatter_invitee_passed_application;
            case REJECT:
                return R.string.notice_formatter_invitee_reject_application;
            case FORWARD:
                return R.string.notice_formatter_task_from_sender;
            case RECEIVER_COMPLETED:
                return R.string.notice_formatter_receiver_completed_task;
            case SENDER_COMPLETED:
                return R.string.notice_formatter_sender_completed_task;
            case SENDER_DELETED:
                return R.string.notice_formatter_sender_deleted_task;
            case ALL_RECEIVER_COMPLETED:
                return R.string.notice_all_receivers_completed;
            case NEW_COMMENT:
                // The comment is the task sender's when the task came from the notice's sender.
                Task task = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(notice.getTargetId(), notice.getRepeatNo());
                // A task found with a sender equal to the notice's sender gives the sender string;
                // no task or a null sender gives the receiver string.
                return task != null && notice.getSender() != null && notice.getSender().equals(task.getSender())
                        ? R.string.notice_formatter_sender_add_comment : R.string.notice_formatter_receiver_add_comment;
            // Both activation types share one string.
            case ACTIVATE_BY_TASK:
            case AUTO_ACTIVATE_PROJECT:
                return R.string.notice_formatter_project_activated;
            default:
                // Any other type returns 0, and the row then shows the bare name as its title.
                return 0;
        }
    }

    /**
     * Reads the outer mNotices on every call, so the list in use at the time is the one shown.
     */
    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mNotices.size();
        }

        @Override
        public Notice getItem(int i) {
            return mNotices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, which the click listener relies on.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The row view is the ViewHolder itself, so a recycled view is cast back to one and
            // rebound.
            ViewHolder holder = view == null ? new ViewHolder(NoticeActivity.this) : (ViewHolder) view;
            holder.setViewContent(getItem(i));
            return holder;
        }
    }

    private class ViewHolder extends LinearLayout implements View.OnClickListener {
        private TextView titleTV;
        private TextView bodyTV;
        private TextView timeTV;
        private View btnsWrap;
        /**
         * Holds the notice this row currently shows; it is reset on every bind, so a recycled row
         * answers the invite it now displays.
         */
        private Notice mNotice;

        public ViewHolder(Context context) {
            super(context);
            // Inflates the row layout into this LinearLayout, so the lookups below find its
            // children.
            View.inflate(context, R.layout.layout_notice_listview_item, this);
            titleTV = (TextView) findViewById(R.id.title);
            bodyTV = (TextView) findViewById(R.id.body);
            timeTV = (TextView) findViewById(R.id.time);
            btnsWrap = findViewById(R.id.btns_wrap);
            // Both buttons share this listener, and onClick tells them apart by id.
            findViewById(R.id.agree_btn).setOnClickListener(this);
            findViewById(R.id.reject_btn).setOnClickListener(this);
        }

        public void setViewContent(Notice notice) {
            mNotice = notice;
            // The nickname is used when it has text; otherwise the e-mail stands in.
            String name = StringUtils.isEmpty(notice.getSenderNickname()) ? notice.getSenderEmail() : notice.getSenderNickname();
            // A notice without its own title or body says what happened, by its type.
            String title = notice.getTitle();
            if (StringUtils.isEmpty(title)) {
                int formatter = titleFormatter(notice);
                // With formatter 0 the title is just the name; otherwise the string is formatted
                // with the name as its argument.
                title = formatter == 0 ? name : getString(formatter, name);
            }
            String body = notice.getBody();
            // Only an invite gets a default body; other notices keep an empty body.
            if (StringUtils.isEmpty(body) && NoticeType.INVITE.equals(notice.getNoticeType())) {
                body = getString(R.string.notice_formatter_contact_application_content, name);
            }
            titleTV.setText(title);
            // Unread notices are bold and read ones normal.
            titleTV.setTypeface(null, notice.getRead() == null ? Typeface.BOLD : Typeface.NORMAL);
            bodyTV.setText(body);
            // A notice with no created time shows a blank time.
            timeTV.setText(notice.getCreated() == null ? null : ViewUtils.formatTime(notice.getCreated()));
            // An invite counts as open while its result is empty; only then are the buttons shown.
            boolean isOpenInvite = NoticeType.INVITE.equals(notice.getNoticeType()) && StringUtils.isEmpty(notice.getResult());
            btnsWrap.setVisibility(isOpenInvite ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            // Any click that is not the agree button is taken as a reject, since only these two
            // buttons use this listener.
            answerInvite(mNotice, v.getId() == R.id.agree_btn);
        }
    }
}
