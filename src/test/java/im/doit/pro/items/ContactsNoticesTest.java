/*
 * Drives the contacts and notices screens under Robolectric with two accounts on one device, and
 * checks an invitation's round trip through the test server. Each test signs up two users in turn,
 * so the second one stays logged in and sends the invitation. A sync pushes the invitation out,
 * then switchTo logs in as the invitee, whose notice list holds it. The answer is checked on the
 * server's contacts and notices items, and switching back shows the inviter a matching notice.
 * Every switch clears prefs and local data first, so each step is synced before the next switch.
 */
package im.doit.pro.items;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import im.doit.pro.activity.AddContactActivity;
import im.doit.pro.activity.ContactListActivity;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.NoticeActivity;
import im.doit.pro.model.Contact;
import im.doit.pro.model.Notice;
import im.doit.pro.model.enums.NoticeType;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.v4.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsNoticesTest extends ItemsTestBase {

    /** Logs the app out and in again as another user, as the account screens do. */
    private static void switchTo(String email) {
        // Prefs and local data are cleared before checkout so the next account does not start on
        // the previous one's state. If the checkout does not succeed, the test stops here.
        PrefUtils.clearPrefs();
        DoitApp.clearDataExceptLoginInfo();
        assertTrue(DoitApp.doitAPI().checkout(email, "secret1", "DOIT").isSucces());
    }

    private static String newUser() {
        // Uses the same wipe as switchTo, then signs up a fresh account. When this is called twice
        // in a row, the account made second is the one left logged in.
        PrefUtils.clearPrefs();
        DoitApp.clearDataExceptLoginInfo();
        return signUpAndLogin();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row view afresh from the adapter with no recycled view, so each call shows the
     * adapter's current data, for example after the agree click.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void addContactThenInviteeAgreesFromNotices() {
        // bob signs up first and ann second, so ann is the logged-in user for the add-contact
        // steps.
        String bob = newUser();
        String ann = newUser();
        ActivityController<ContactListActivity> listCtl = Robolectric.buildActivity(ContactListActivity.class).setup();
        ContactListActivity list = listCtl.get();
        list.findViewById(R.id.add_btn).performClick();
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        EditText email = add.findViewById(R.id.email_input);
        // A text that is not a full email keeps the add button disabled.
        email.setText("bob");
        assertFalse(add.findViewById(R.id.add_btn).isEnabled());
        // Adding one's own address is refused, so the add screen stays open.
        email.setText(ann);
        add.findViewById(R.id.add_btn).performClick();
        assertFalse(add.isFinishing());
        // The upper-cased address is accepted and the screen finishes. The stored contact is still
        // expected to hold bob's address exactly as signup returned it.
        email.setText(bob.toUpperCase());
        add.findViewById(R.id.add_btn).performClick();
        assertTrue(add.isFinishing());
        // Pausing and resuming makes the list activity reload its contacts after the add screen
        // closes.
        listCtl.pause().resume();
        ListView contacts = list.findViewById(R.id.list_view);
        shot(list, "contacts");
        assertEquals(1, contacts.getAdapter().getCount());
        assertEquals(bob, ((Contact) contacts.getAdapter().getItem(0)).getEmail());
        // The new contact's avatar starts disabled, before bob has answered.
        assertFalse(row(contacts, 0).findViewById(R.id.contact_avatar).isEnabled());
        // Pushes the invitation to the server before the account switch wipes local data.
        DoitApp.doitAPI().sync();

        switchTo(bob);
        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        ListView rows = notices.findViewById(R.id.list_view);
        assertEquals(1, rows.getAdapter().getCount());
        Notice invite = (Notice) rows.getAdapter().getItem(0);
        assertEquals(NoticeType.INVITE, invite.getNoticeType());
        shot(notices, "notices");
        View inviteRow = row(rows, 0);
        // The invite row's title comes from the application-title format string filled with the
        // sender nickname, and its agree and reject buttons are shown.
        assertEquals(notices.getString(R.string.notice_formatter_contact_application_title, invite.getSenderNickname()), text(inviteRow, R.id.title));
        assertEquals(View.VISIBLE, inviteRow.findViewById(R.id.btns_wrap).getVisibility());
        inviteRow.findViewById(R.id.agree_btn).performClick();
        // Agreeing stores PASS on the notice at once. A rebuilt row then hides the buttons.
        assertEquals("PASS", DoitApp.persist().noticeDao.findAll().get(0).getResult());
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.btns_wrap).getVisibility());
        // The first sync sends the answer, after which ann's contact on the server is passed. The
        // second sync is the one that brings ann into bob's local list of passed contacts.
        DoitApp.doitAPI().sync();
        assertEquals("passed", server.items(ann, "contacts").get(0).get("status").getAsString());
        DoitApp.doitAPI().sync();
        assertEquals(ann, DoitApp.persist().contactDao.findAllPassed().get(0).getEmail());

        switchTo(ann);
        // Right after checkout, ann's contact for bob is already passed. The head of her notice
        // list is an ACCEPT notice with no buttons.
        assertTrue(DoitApp.persist().contactDao.findByEmail(bob).isPassed());
        notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        rows = notices.findViewById(R.id.list_view);
        Notice accept = (Notice) rows.getAdapter().getItem(0);
        assertEquals(NoticeType.ACCEPT, accept.getNoticeType());
        assertEquals(notices.getString(R.string.notice_formatter_invitee_passed_application, accept.getSenderNickname()), text(row(rows, 0), R.id.title));
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.btns_wrap).getVisibility());
        // Clicking the notice row clears the new-notice flag. The sync that follows records a
        // positive read value on the server's copy of the notice.
        assertTrue(DoitApp.persist().noticeDao.haveNewNotice());
        rows.performItemClick(null, 0, 0);
        assertFalse(DoitApp.persist().noticeDao.haveNewNotice());
        DoitApp.doitAPI().sync();
        List<JsonObject> sn = server.items(ann, "notices");
        assertTrue(sn.get(0).get("read").getAsLong() > 0);
    }

    @Test
    public void rejectedInviteLeavesContactRejected() {
        String bob = newUser();
        String ann = newUser();
        // ann adds bob without syncing. A second add of the same address is refused and leaves the
        // screen open.
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.email_input)).setText(bob);
        add.findViewById(R.id.add_btn).performClick();
        add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.email_input)).setText(bob);
        add.findViewById(R.id.add_btn).performClick();
        assertFalse(add.isFinishing());
        DoitApp.doitAPI().sync();
        switchTo(bob);
        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        ListView rows = notices.findViewById(R.id.list_view);
        // bob rejects the only notice. After sync, the server holds "reject" on ann's contact and
        // bob has no passed contacts.
        row(rows, 0).findViewById(R.id.reject_btn).performClick();
        DoitApp.doitAPI().sync();
        assertEquals("reject", server.items(ann, "contacts").get(0).get("status").getAsString());
        assertTrue(DoitApp.persist().contactDao.findAllPassed().isEmpty());
        switchTo(ann);
        notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        rows = notices.findViewById(R.id.list_view);
        Notice reject = (Notice) rows.getAdapter().getItem(0);
        // ann's first notice uses the reject format filled with the sender nickname.
        assertEquals(notices.getString(R.string.notice_formatter_invitee_reject_application, reject.getSenderNickname()), text(row(rows, 0), R.id.title));
    }
}
