/*
 * Parser for Notice entities. serializeForDeleted builds a JSON object with only the notice's
 * uuid, deleted value and usn.
 */
package im.doit.pro.api.parser;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.Notice;

import java.util.HashMap;
import java.util.Map;

public class NoticeParser extends BaseParser<Notice> {
    private static NoticeParser noticeParser;

    /**
     * Created on the first call and reused after that.
     */
    public static NoticeParser getInstance() {
        if (noticeParser == null) {
            noticeParser = new NoticeParser();
        }

        return noticeParser;
    }

    public String serializeForDeleted(Notice notice) {
        Map<String, Object> objMap = new HashMap<String, Object>();
        objMap.put("uuid", notice.getUuid());
        objMap.put("deleted", notice.getDeleted());
        objMap.put("usn", notice.getUsn());

        return DoitApp.json().serialize(objMap);
    }
}
