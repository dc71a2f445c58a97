/*
 * Groups assignment tasks by the email of their first assignee. One group is made per saved
 * contact, in contact position order, followed by groups for emails that match no saved contact.
 * After those come a group for tasks that are not assignments and a group for assignments with no
 * email. A per-email map collects the tasks. Entries are removed as saved contacts claim them, so
 * the leftover loop sees only unmatched emails.
 */
package im.doit.pro.activity.listview.group;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.activity.listview.sort.ComparatorContactByPos;
import im.doit.pro.activity.listview.sort.ComparatorForWaiting;
import im.doit.pro.activity.utils.ViewUtils;
import im.doit.pro.model.AssignmentItem;
import im.doit.pro.model.BaseEntityWithPos;
import im.doit.pro.model.Contact;
import im.doit.pro.model.Task;
import im.doit.pro.ui.model.GrouperForListView;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class GroupByContacts extends DBaseGrouper {

    @Override
    public ListViewGroupersAndChildren group(ArrayList<? extends BaseEntityWithPos> listItems) {
       ArrayList<BaseEntityWithPos> noTasks = new ArrayList<BaseEntityWithPos>();
       ArrayList<BaseEntityWithPos> unknownTasks = new ArrayList<BaseEntityWithPos>();
       HashMap<String, ArrayList<BaseEntityWithPos>> waitingItemsByContact = new HashMap<String, ArrayList<BaseEntityWithPos>>();

        for (BaseEntityWithPos l : listItems) {
            if (l.isTask()) {
                Task task = (Task) l;
                if (task.isAssignment()) {
                    // Only the first assignment item's email decides the group; any further
                    // recipients of the same task are not considered.
                    String email = ((AssignmentItem) task.getAssignment().getItems().get(0)).getEmail();
                    // An assignment whose first item has an empty email goes to the
                    // unknown-contact group, not to a per-email group.
                    if(StringUtils.isNotEmpty(email)) {
                        if(!waitingItemsByContact.keySet().contains(email)) {
                            waitingItemsByContact.put(email, new ArrayList<BaseEntityWithPos>());
                        }
                        waitingItemsByContact.get(email).add(l);
                    } else {
                        unknownTasks.add(l);
                    }
                } else {
                    noTasks.add(l);
                }
            } else {
                Logger.e("GroupByContacts list item is not task. item is " + l.toString());
            }
        }

        ListViewGroupersAndChildren ret = new ListViewGroupersAndChildren();
        // Every saved contact is loaded and sorted by position; this order sets the order of the
        // named-contact groups.
        ArrayList<Contact> contacts = DoitApp.persist().contactDao.findAll();
        Collections.sort(contacts, new ComparatorContactByPos());

        for(Contact c : contacts) {
            // Matching is an exact string comparison between the contact's email and the
            // assignment email.
            if(waitingItemsByContact.keySet().contains(c.getEmail())) {
                // A contact with a non-empty name is titled as name followed by the email in
                // parentheses; otherwise the title is the bare email.
                String groupName = StringUtils.isNotEmpty(c.getName()) ? c.getName() + "(" + c.getEmail() + ")" : c.getEmail();
                ArrayList<BaseEntityWithPos> waitingItems = waitingItemsByContact.get(c.getEmail());
                GrouperForListView grouperForTasks = this.buildGrouper(groupName, waitingItems.size(), groupName, false);
                Collections.sort(waitingItems, new ComparatorForWaiting());
                ret.addGrouper(grouperForTasks, waitingItems);
                // Removing the claimed entry leaves only emails with no saved contact for the loop
                // below, so no task is grouped twice. This is safe because the loop iterates over
                // the contact list, not over the map.
                waitingItemsByContact.remove(c.getEmail());
            }
        }

        // Unmatched emails are titled and keyed by the email itself. Their order follows the
        // HashMap's iteration order, which is not defined.
        Iterator<String> itr = waitingItemsByContact.keySet().iterator();
        while(itr.hasNext()) {
            String contact = itr.next();
            ArrayList<BaseEntityWithPos> waitingItems = waitingItemsByContact.get(contact);
            GrouperForListView grouperForTasks = this.buildGrouper(contact, waitingItems.size(), contact, false);
            Collections.sort(waitingItems, new ComparatorForWaiting());
            ret.addGrouper(grouperForTasks, waitingItems);
        }

        // Non-assignment tasks and tasks with an unknown contact are added after all the contact
        // groups, in that order.
        if (CollectionUtils.isNotEmpty(noTasks)) {
            String groupName = ViewUtils.getText(R.string.groupby_waiting_mine);
            GrouperForListView grouperForTasks = this.buildGrouper(groupName, noTasks.size(), groupName, false);
            Collections.sort(noTasks, new ComparatorForWaiting());
            ret.addGrouper(grouperForTasks, noTasks);
        }

        if (CollectionUtils.isNotEmpty(unknownTasks)) {
            String groupName = ViewUtils.getText(R.string.unknown_contact);
            GrouperForListView grouperForTasks = this.buildGrouper(groupName, unknownTasks.size(), groupName, false);
            Collections.sort(unknownTasks, new ComparatorForWaiting());
            ret.addGrouper(grouperForTasks, unknownTasks);
        }

        return ret;
    }
}
