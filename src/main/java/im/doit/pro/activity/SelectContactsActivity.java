/*
 * Lets the user add contacts to a task's assignment and returns the new picks to the caller.
 * initData reads the task from the intent and seeds the selection with the task's current
 * assignees, who stay checked but cannot be unticked. A text watcher narrows the shared contact
 * list into mFilterContacts, which the adapter and the item click handler both index by position.
 * The adapter's isEnabled lets at most one contact beyond the existing assignees be picked. OK
 * returns only contacts not already assigned, plus the auto-complete switch state, under the
 * "contacts" and "auto_complete" extras.
 */
package im.doit.pro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.model.AssignmentItem;
import im.doit.pro.model.Contact;
import im.doit.pro.model.Task;
import im.doit.pro.ui.component.DRoundedAvatarView;
import im.doit.pro.ui.component.DSwitch;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

public class SelectContactsActivity extends DSwipeBackBaseActivity {

    /**
     * List the adapter and the click handler index into; it is the same object as
     * mUnfilterContacts until a search builds a new list.
     */
    private ArrayList<Contact> mFilterContacts;
    private ArrayList<Contact> mUnfilterContacts;
    /**
     * User ids currently ticked; always starts as a copy of mOriSelectedUserIds, so its size minus
     * the original size is the count of new picks.
     */
    private ArrayList<String> mSelectedUserIds;
    /**
     * User ids already assigned to the task when the screen opened; these rows are disabled and
     * never leave mSelectedUserIds.
     */
    private ArrayList<String> mOriSelectedUserIds;
    private Task mTask;
    /**
     * Defaults to true and is overwritten by the task's own assignment flag when the task is
     * already assigned.
     */
    private boolean mIsAutocomplete = true;

    private LinearLayout searchWrap;
    private EditText searchInput;
    private ImageButton deleteSearchBtn;
    private View contentViewWrap;

    private ListView mListView;
    private ListAdatper mListAdatper;
    private Button okBtn;
    private Button cancelBtn;
    private TextView noResultTV;

    private DSwitch autoCompleteBtn;

    // UI
    private View.OnClickListener onDeleteSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchInput.setText(null);
        }
    };
    private View.OnClickListener onCancalClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private View.OnClickListener onOKClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Walks the full list rather than the filtered one, so picks hidden by the current
            // search are still returned.
            ArrayList<Contact> selectContacts = new ArrayList<>();
            for (Contact contact : mUnfilterContacts) {
                if (mOriSelectedUserIds.contains(contact.getUserId())) {
                    continue;
                }
                if (mSelectedUserIds.contains(contact.getUserId())) {
                    selectContacts.add(contact);
                }
            }
            // Nothing new was picked, so the activity closes without calling setResult and the
            // caller gets Android's default cancelled result.
            if (CollectionUtils.isEmpty(selectContacts)) {
                finish();
                return;
            }
            Intent resultIntent = new Intent();
            resultIntent.putExtra("contacts", selectContacts);
            resultIntent.putExtra("auto_complete", mIsAutocomplete);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    };
    private CompoundButton.OnCheckedChangeListener onAutoCompleteClick = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mIsAutocomplete = isChecked;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts);
        // Data must load first, because initViewContent sizes the search bar from the contact list
        // and sets the switch from mIsAutocomplete.
        initData();
        initView();
        initViewContent();
        initListener();
    }

    private void initData() {
        // The caller must put a Task under "task"; it is used without a null check just below.
        mTask = (Task) getIntent().getSerializableExtra("task");
        mFilterContacts = mUnfilterContacts = DoitApp.persist().contactDao.findAllPassed();
        mSelectedUserIds = new ArrayList<>();
        mOriSelectedUserIds = new ArrayList<>();
        if (mTask.isAssignment()) {
            for (AssignmentItem item : mTask.getAssignment().getItems()) {
                mOriSelectedUserIds.add(item.getUserId());
            }
            mIsAutocomplete = mTask.getAssignment().isAutocomplete();
        }
        // Both lists hold the same ids here, so the OK button starts disabled.
        mSelectedUserIds.addAll(mOriSelectedUserIds);
    }

    private void initView() {
        searchWrap = (LinearLayout) findViewById(R.id.search_wrap);
        searchInput = (EditText) findViewById(R.id.search_input);
        deleteSearchBtn = (ImageButton) findViewById(R.id.delete_search_btn);

        contentViewWrap = findViewById(R.id.content_wrap);
        mListView = (ListView) findViewById(R.id.list_view);
        okBtn = (Button) findViewById(R.id.ok_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        autoCompleteBtn = (DSwitch) findViewById(R.id.auto_complete);
        noResultTV = (TextView) findViewById(R.id.no_results);
    }

    private void initViewContent() {
        mListAdatper = new ListAdatper();
        mListView.setAdapter(mListAdatper);
        if (isShowSearchView()) {
            searchWrap.setVisibility(View.VISIBLE);
        } else {
            searchWrap.setVisibility(View.GONE);
        }
        // Set before initListener attaches the switch listener, so this initial state does not go
        // through onAutoCompleteClick.
        autoCompleteBtn.setChecked(mIsAutocomplete);
    }

    private boolean isShowSearchView() {
        // The search bar is shown only for 20 or more contacts; with 19 it stays hidden and
        // filtering is never used.
        return mUnfilterContacts.size() >= 20;
    }

    private void initListener() {
        initSearchInputListener();

        deleteSearchBtn.setOnClickListener(onDeleteSearchClickListener);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position refers to the filtered list, which is the one the adapter currently
                // shows.
                String userId = mFilterContacts.get(position).getUserId();
                boolean isCheck = mSelectedUserIds.contains(userId);
                if (isCheck) {
                    mSelectedUserIds.remove(userId);
                } else {
                    mSelectedUserIds.add(userId);
                }
                // Keeps the ListView's checked state in step with mSelectedUserIds, which getView
                // also reads when rows are rebound.
                mListView.setItemChecked(position, !isCheck);
                setOkBtnStatus();
            }
        });
        okBtn.setText(R.string.send);
        setOkBtnStatus();
        okBtn.setOnClickListener(onOKClick);
        cancelBtn.setOnClickListener(onCancalClick);
        autoCompleteBtn.setOnCheckedChangeListener(onAutoCompleteClick);
    }

    private void setOkBtnStatus() {
        // True only when at least one id was added beyond the originals; for example 2 originals
        // and 3 selected enables it, 2 and 2 does not.
        if (CollectionUtils.isNotEmpty(mSelectedUserIds) && mSelectedUserIds.size() > mOriSelectedUserIds.size()) {
            okBtn.setEnabled(true);
        } else {
            okBtn.setEnabled(false);
        }
    }

    private void initSearchInputListener() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().toLowerCase();
                if (StringUtils.isNotEmpty(text)) {
                    deleteSearchBtn.setVisibility(View.VISIBLE);
                } else {
                    deleteSearchBtn.setVisibility(View.GONE);
                }
                // An empty query restores the full list object instead of copying it.
                if (text.isEmpty()) {
                    mFilterContacts = mUnfilterContacts;
                    noResultTV.setVisibility(View.GONE);
                    contentViewWrap.setVisibility(View.VISIBLE);
                    mListAdatper.notifyDataSetChanged();
                } else {
                    ArrayList<Contact> tmpArray = new ArrayList<>();
                    String name;
                    String email;
                    boolean hasName;
                    boolean hasEmail;
                    for (Contact contact : mUnfilterContacts) {
                        // A contact whose name and email are both empty never matches a non-empty
                        // query.
                        hasName = StringUtils.isNotEmpty(contact.getName());
                        name = hasName ? contact.getName().toLowerCase() : null;
                        hasEmail = StringUtils.isNotEmpty(contact.getEmail());
                        email = hasEmail ? contact.getEmail().toLowerCase() : null;
                        if ((name != null && name.contains(text)) || (email != null && email.contains(text))) {
                            tmpArray.add(contact);
                        }
                    }
                    mFilterContacts = tmpArray;
                    // With no matches the list area is hidden and the no-results text shown
                    // instead.
                    if (CollectionUtils.isEmpty(mFilterContacts)) {
                        noResultTV.setVisibility(View.VISIBLE);
                        contentViewWrap.setVisibility(View.GONE);
                    } else {
                        noResultTV.setVisibility(View.GONE);
                        contentViewWrap.setVisibility(View.VISIBLE);
                    }
                    mListAdatper.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Rows come from mFilterContacts, while checked and enabled state come from the two user id
     * lists, so they survive filtering.
     */
    private class ListAdatper extends BaseAdapter {

        @Override
        public int getCount() {
            if (CollectionUtils.isEmpty(mFilterContacts)) {
                return 0;
            } else {
                return mFilterContacts.size();
            }
        }

        @Override
        public Contact getItem(int i) {
            return mFilterContacts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The row view is itself the holder, so a recycled view is cast back to ViewHolder
            // instead of being tagged.
            ViewHolder holder = view == null ? new ViewHolder(SelectContactsActivity.this) : (ViewHolder) view;
            holder.setViewContent(getItem(i));
            Contact member = getItem(i);
            boolean isCheck = mSelectedUserIds.contains(member.getUserId());
            // Reapplies the checked state on every bind because positions shift whenever the
            // filter changes.
            mListView.setItemChecked(i, isCheck);
            // The last row hides its divider; with 5 rows only index 4 does.
            if (i == getCount() - 1) {
                holder.bottomDivider.setVisibility(View.GONE);
            } else {
                holder.bottomDivider.setVisibility(View.VISIBLE);
            }
            return holder;
        }

        @Override
        public boolean isEnabled(int position) {
            String userId = getItem(position).getUserId();
            // Existing assignees cannot be toggled, so they can never be removed here.
            if (mOriSelectedUserIds.contains(getItem(position).getUserId())) {
                return false;
            } else {
                // Other rows are enabled if already ticked or if no new pick exists yet; with 2
                // originals and 3 selected, only the one new pick stays tappable until it is
                // unticked.
                return mSelectedUserIds.contains(userId) || (mSelectedUserIds.size() - mOriSelectedUserIds.size()) < 1;
            }
        }

        private class ViewHolder extends RelativeLayout {
            public DRoundedAvatarView avatarView;
            public TextView nameTV;
            public View bottomDivider;

            /**
             * Inflates the item layout into this RelativeLayout and caches its three child views.
             */
            public ViewHolder(Context context) {
                super(context);
                View.inflate(context, R.layout.layout_listview_select_contact_item, this);
                avatarView = (DRoundedAvatarView) findViewById(R.id.contact_avatar);
                nameTV = (TextView) findViewById(R.id.contact_name);
                bottomDivider = findViewById(R.id.bottom_divider);
            }

            public void setViewContent(Contact contact) {
                String displayName = contact.getName();
                // Falls back to the email when the contact has no name, for both the avatar and
                // the label.
                if (StringUtils.isEmpty(displayName)) {
                    displayName = contact.getEmail();
                }
                avatarView.setAvatar(contact.getAvatar(), displayName);
                nameTV.setText(displayName);
                // Only a contact whose status is "passed" gets an enabled avatar.
                if ("passed".equals(contact.getStatus())) {
                    avatarView.setEnabled(true);
                } else {
                    avatarView.setEnabled(false);
                }
            }
        }
    }

}
