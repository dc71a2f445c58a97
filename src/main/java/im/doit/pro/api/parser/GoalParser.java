/*
 * Parser for Goal entities, using a lazily created shared instance. Each serializeFor* method
 * builds a three-key JSON object: uuid, one state field and usn. The state field is completed,
 * trashed, archived or deleted, depending on the method. Each payload carries only the one state
 * change it names.
 */
package im.doit.pro.api.parser;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.Goal;

import java.util.HashMap;
import java.util.Map;

public class GoalParser extends BaseParser<Goal> {
    private static GoalParser goalParser;

    /**
     * Created on the first call and reused after that.
     */
    public static GoalParser getInstance() {
        if (goalParser == null) {
            goalParser = new GoalParser();
        }

        return goalParser;
    }

    /**
     * The payload contains only uuid, completed and usn; no other goal fields are included.
     */
    public String serializeForCompleted(Goal goal) {
        Map<String, Object> objMap = new HashMap<String, Object>();
        objMap.put("uuid", goal.getUuid());
        objMap.put("completed", goal.getCompleted());
        objMap.put("usn", goal.getUsn());
        return DoitApp.json().serialize(objMap);
    }

    public String serializeForTrashed(Goal goal) {
        Map<String, Object> objMap = new HashMap<String, Object>();
        objMap.put("uuid", goal.getUuid());
        objMap.put("trashed", goal.getTrashed());
        objMap.put("usn", goal.getUsn());
        return DoitApp.json().serialize(objMap);
    }

    public String serializeForArchived(Goal goal) {
        Map<String, Object> objMap = new HashMap<String, Object>();
        objMap.put("uuid", goal.getUuid());
        objMap.put("archived", goal.getArchived());
        objMap.put("usn", goal.getUsn());
        return DoitApp.json().serialize(objMap);
    }

    public String serializeForDeleted(Goal goal) {
        Map<String, Object> objMap = new HashMap<String, Object>();
        objMap.put("uuid", goal.getUuid());
        objMap.put("deleted", goal.getDeleted());
        objMap.put("usn", goal.getUsn());

        return DoitApp.json().serialize(objMap);
    }
}
