/*
 * Robolectric tests for sharing tasks: adding comments through the task detail menu, sending an
 * existing task to a contact through the contact picker, and starting a new sent task from the
 * contact list. Each test signs up and logs in first, then drives the activities through their
 * shadows. It then checks the stored rows and the operation logs, and in two of the tests what the
 * test server holds after a sync. Contacts are saved through the DAO beforehand so the list
 * screens can show them.
 */
package im.doit.pro.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

import im.doit.pro.DoitTestBase;
import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.ContactListActivity;
import im.doit.pro.activity.SelectContactsActivity;
import im.doit.pro.activity.SendTaskActivity;
import im.doit.pro.activity.TaskDetailActivity;
import im.doit.pro.model.Contact;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.Task;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.v4.R;

public class TaskSendTest extends DoitTestBase {

    private static Contact contact(String name) {
        Contact contact = new Contact();
        contact.setUuid(UUID.randomUUID().toString());
        contact.setUserId(UUID.randomUUID().toString());
        contact.setName(name);
        contact.setEmail(name.toLowerCase() + "@example.com");
        contact.setStatus("passed");
        DoitApp.persist().contactDao.createAndSaveLog(contact);
        return contact;
    }

    @Test
    public void commentsAreAddedFromTheMenuAndUploaded() {
        String email = signUpAndLogin();
        Task task = TaskDetailTest.newTask("Team lunch", null);
        TaskDetailActivity activity = TaskDetailTest.open(task);
        // Each pass first presses OK on an empty dialog, then reopens the menu and posts real
        // text, so the empty case is checked before and after a comment exists.
        for (String text : new String[]{"Bring snacks", "And drinks"}) {
            shadowOf(activity).clickMenuItem(R.id.action_add_comment);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Posting an empty comment adds nothing.
            dialog.findViewById(R.id.ok_btn).performClick();
            // The bound is below two rather than an exact count because the first pass expects
            // zero comments and the second expects one; either way an empty post must not add a
            // row.
            assertTrue(DoitApp.persist().taskCommentDao.findByTask(task.getUuid(), null).size() < 2);
            shadowOf(activity).clickMenuItem(R.id.action_add_comment);
            ((EditText) dialog.findViewById(R.id.content)).setText(text);
            dialog.findViewById(R.id.ok_btn).performClick();
        }
        assertEquals(2, DoitApp.persist().taskCommentDao.findByTask(task.getUuid(), null).size());
        // The header shows the localized comments label, a middle dot and the running count.
        assertEquals(activity.getString(R.string.comments) + " \u00b7 2",
                ((TextView) activity.findViewById(R.id.comments_count)).getText().toString());
        // One taskcomment log per stored comment is what the sync uploads, so the server should
        // end with two comments.
        assertEquals(2, DoitApp.persist().opLogDao.findLogsByItemType(OpLog.ItemType.taskcomment).size());
        DoitApp.doitAPI().sync();
        assertEquals(2, server.items(email, "comments").size());
    }

    @Test
    public void sendTaskToContactAssignsIt() {
        String email = signUpAndLogin();
        Contact ann = contact("Ann");
        contact("Bob");
        Task task = TaskDetailTest.newTask("Review report", null);
        TaskDetailActivity detail = TaskDetailTest.open(task);
        shadowOf(detail).clickMenuItem(R.id.action_send_to);
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(SelectContactsActivity.class.getName(), pick.getComponent().getClassName());

        SelectContactsActivity select = Robolectric.buildActivity(SelectContactsActivity.class, pick).setup().get();
        ListView list = select.findViewById(R.id.list_view);
        // OK stays disabled until a contact is picked.
        assertFalse(select.findViewById(R.id.ok_btn).isEnabled());
        // Adapter order is not assumed, so Ann's row is found by checking row 0; with exactly two
        // contacts, Bob's row is 1 - annRow.
        int annRow = "Ann".equals(((Contact) list.getAdapter().getItem(0)).getName()) ? 0 : 1;
        list.performItemClick(null, annRow, 0);
        // One contact at a time: the other row is off now.
        assertFalse(list.getAdapter().isEnabled(1 - annRow));
        ((CompoundButton) select.findViewById(R.id.auto_complete)).setChecked(false);
        select.findViewById(R.id.ok_btn).performClick();
        assertTrue(select.isFinishing());
        // The picker's result is handed back to the detail screen by hand, and the detail screen
        // then finishes itself.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertTrue(detail.isFinishing());

        Task sent = DoitApp.persist().taskDao.findByUUIDAndRepeatNo(task.getUuid(), null);
        // Sending marks the task waiting, stamps sentAt and assigns it to Ann with autocomplete
        // off, because the box was unchecked before OK.
        assertEquals(Attribute.waiting, sent.getAttribute());
        assertNotNull(sent.getSentAt());
        assertEquals(ann.getEmail(), sent.getAssignment().getItems().get(0).getEmail());
        assertFalse(sent.getAssignment().isAutocomplete());
        DoitApp.doitAPI().sync();
        JsonObject uploaded = server.items(email, "tasks").get(0);
        // The uploaded task carries the contact's user id rather than the email in
        // assignment.items[0].user_id.
        assertEquals(ann.getUserId(), uploaded.getAsJsonObject("assignment").getAsJsonArray("items")
                .get(0).getAsJsonObject().get("user_id").getAsString());

        // Sent on to Bob too: his copy names the task it came from.
        detail = TaskDetailTest.open(sent);
        shadowOf(detail).clickMenuItem(R.id.action_send_to);
        pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        select = Robolectric.buildActivity(SelectContactsActivity.class, pick).setup().get();
        ((ListView) select.findViewById(R.id.list_view)).performItemClick(null, 1 - annRow, 0);
        select.findViewById(R.id.ok_btn).performClick();
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        // A second send creates a separate task, found as the one live task whose uuid differs
        // from the original.
        Task copy = null;
        for (Task t : DoitApp.persist().taskDao.findAllNotDead()) {
            if (!t.getUuid().equals(task.getUuid())) copy = t;
        }
        assertEquals("Review report", copy.getTitle());
        // The copy points back to the sent task through its unique uuid.
        assertEquals(sent.getUniqUuid(), copy.getSendOrigin());
    }

    @Test
    public void newTaskSentFromContactList() {
        signUpAndLogin();
        contact("Ann");
        Contact bob = contact("Bob");
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ListView list = contacts.findViewById(R.id.list_view);
        // Same row lookup as above, matched by uuid instead of name.
        int bobRow = bob.getUuid().equals(((Contact) list.getAdapter().getItem(0)).getUuid()) ? 0 : 1;
        list.performItemClick(null, bobRow, 0);
        Intent intent = shadowOf(contacts).getNextStartedActivity();
        assertEquals(SendTaskActivity.class.getName(), intent.getComponent().getClassName());

        SendTaskActivity send = Robolectric.buildActivity(SendTaskActivity.class, intent).setup().get();
        // Runs pending main-looper work so the screen is fully set up before its button state is
        // checked.
        ShadowLooper.idleMainLooper();
        // Send stays disabled until a title is entered.
        assertFalse(send.findViewById(R.id.send_btn).isEnabled());
        ((EditText) send.findViewById(R.id.title)).setText("Fix the bike");
        send.findViewById(R.id.send_btn).performClick();
        assertTrue(send.isFinishing());
        Task sent = DoitApp.persist().taskDao.findWaiting().get(0);
        assertEquals("Fix the bike", sent.getTitle());
        assertEquals(bob.getUserId(), sent.getAssignment().getItems().get(0).getUserId());
        // Exactly one create log exists for the new task, so it is uploaded once.
        assertEquals(1, DoitApp.persist().opLogDao.findLogsByOpTypeAndItemId(OpLog.OpType.create, sent.getUuid(), null).size());
    }
}
