/*
 * Parser for Contact entities. serializeForDeleted builds a small JSON object holding only the
 * contact's uuid, deleted value and usn.
 */
package im.doit.pro.api.parser;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.Contact;

import java.util.HashMap;
import java.util.Map;

public class ContactParser extends BaseParser<Contact> {
    private static ContactParser contactParser;

    /**
     * Created on the first call and reused after that.
     */
    public static ContactParser getInstance() {
        if (contactParser == null) {
            contactParser = new ContactParser();
        }

        return contactParser;
    }

    public String serializeForDeleted(Contact contact) {
        Map<String, Object> objMap = new HashMap<String, Object>();
        objMap.put("uuid", contact.getUuid());
        objMap.put("deleted", contact.getDeleted());
        objMap.put("usn", contact.getUsn());
        return DoitApp.json().serialize(objMap);
    }
}
