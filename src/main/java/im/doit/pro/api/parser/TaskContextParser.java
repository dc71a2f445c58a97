/*
 * Parser for TaskContext entities. serializeForDeleted builds a JSON object with only the
 * context's uuid, deleted value and usn.
 */
package im.doit.pro.api.parser;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.TaskContext;

import java.util.HashMap;
import java.util.Map;

public class TaskContextParser extends BaseParser<TaskContext> {
    private static TaskContextParser taskContextsParser;

    /**
     * Created on the first call and reused after that.
     */
    public static TaskContextParser getInstance() {
        if (taskContextsParser == null) {
            taskContextsParser = new TaskContextParser();
        }

        return taskContextsParser;
    }

    public String serializeForDeleted(TaskContext context) {
        Map<String, Object> objMap = new HashMap<String, Object>();
        objMap.put("uuid", context.getUuid());
        objMap.put("deleted", context.getDeleted());
        objMap.put("usn", context.getUsn());
        return DoitApp.json().serialize(objMap);
    }
}
