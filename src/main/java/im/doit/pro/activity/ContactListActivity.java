package im.doit.pro.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.doit.pro.model.Contact;
import im.doit.pro.ui.component.DRoundedAvatarView;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;

/**
 * Lists the user's contacts; new ones are added by e-mail in AddContactActivity.
 */
public class ContactListActivity extends DSwipeBackBaseActivity {

    private ArrayList<Contact> mContacts = new ArrayList<Contact>();
    private ListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.contacts);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty_wrap));
        mListAdapter = new ListAdapter();
        listView.setAdapter(mListAdapter);
        // A tapped contact gets a new task sent to them.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(ContactListActivity.this, SendTaskActivity.class)
                        .putExtra("uuid", mContacts.get(position).getUuid()));
            }
        });
        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ContactListActivity.this, AddContactActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume so a contact just added shows up.
        mContacts = DoitApp.persist().contactDao.findAll();
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mContacts.size();
        }

        @Override
        public Contact getItem(int i) {
            return mContacts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = view == null ? new ViewHolder(ContactListActivity.this) : (ViewHolder) view;
            holder.setViewContent(getItem(i));
            return holder;
        }
    }

    private class ViewHolder extends RelativeLayout {
        private DRoundedAvatarView avatarView;
        private TextView nameTV;
        private TextView emailTV;

        public ViewHolder(Context context) {
            super(context);
            View.inflate(context, R.layout.layout_listview_contact_item, this);
            avatarView = (DRoundedAvatarView) findViewById(R.id.contact_avatar);
            nameTV = (TextView) findViewById(R.id.contact_name);
            emailTV = (TextView) findViewById(R.id.contact_email);
        }

        public void setViewContent(Contact contact) {
            String displayName = StringUtils.isEmpty(contact.getName()) ? contact.getEmail() : contact.getName();
            avatarView.setAvatar(contact.getAvatar(), displayName);
            // A contact who has not accepted yet is shown dimmed.
            avatarView.setEnabled(contact.isPassed());
            nameTV.setText(displayName);
            emailTV.setText(contact.getEmail());
        }
    }
}
