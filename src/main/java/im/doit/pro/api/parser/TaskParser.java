/*
 * Turns task records to and from the server's JSON form. The four serializeFor methods each build
 * a small payload that names one task by uuid and repeat_no, together with a single state flag and
 * its usn, so only that one change is sent. parseItem lets the base parser fill the common fields,
 * then keeps six nested nodes on the task as raw JSON strings instead of parsing them further.
 */
package im.doit.pro.api.parser;

import com.google.gson.JsonObject;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.Task;
import im.doit.pro.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class TaskParser extends BaseParser<Task>{

    private static TaskParser taskParser;
    /**
     * Creates one shared parser on the first call and returns that same instance on later calls.
     */
    public static TaskParser getInstance(){
        if(taskParser == null){
            taskParser = new TaskParser();
        }
        return taskParser;
    }

    /**
     * The payload keys are uuid, repeat_no, completed and usn, and the map is serialized through
     * the app's shared JSON helper. The trashed, archived and deleted variants below have the same
     * shape with only the flag key swapped.
     */
    public String serializeForCompleted(Task task) {
        Map<String, Object> values = new HashMap<>();
        values.put("uuid", task.getUuid());
        values.put("repeat_no", task.getRepeatNo());
        values.put("completed", task.getCompleted());
        values.put("usn", task.getUsn());
        return DoitApp.json().serialize(values);
    }

    public String serializeForTrashed(Task task) {
        Map<String, Object> values = new HashMap<>();
        values.put("uuid", task.getUuid());
        values.put("repeat_no", task.getRepeatNo());
        values.put("trashed", task.getTrashed());
        values.put("usn", task.getUsn());
        return DoitApp.json().serialize(values);
    }

    public String serializeForArchived(Task task) {
        Map<String, Object> values = new HashMap<>();
        values.put("uuid", task.getUuid());
        values.put("repeat_no", task.getRepeatNo());
        values.put("archived", task.getArchived());
        values.put("usn", task.getUsn());
        return DoitApp.json().serialize(values);
    }

    public String serializeForDeleted(Task task) {
        Map<String, Object> values = new HashMap<>();
        values.put("uuid", task.getUuid());
        values.put("repeat_no", task.getRepeatNo());
        values.put("deleted", task.getDeleted());
        values.put("usn", task.getUsn());
        return DoitApp.json().serialize(values);
    }

    
    @Override
    protected Task parseItem(JsonObject item) {
        // A null from the base parser is passed straight back, so none of the nested nodes are
        // read for a missing or unparseable item.
        Task task = super.parseItem(item);
        if (task == null) {
            return null;
        }

        // Each nested node is kept as a JSON string, and an absent or empty node is stored as null
        // rather than as an empty string. For example, an item with no "repeater" key ends with
        // setJsonRepeater(null), so later code only has to test for null.
        String repeaterNode = ParserUtil.getInstance().getNodeAsString(item, "repeater");
        if(StringUtils.isEmpty(repeaterNode)){
            task.setJsonRepeater(null);
        }else{
            task.setJsonRepeater(repeaterNode);
        }

        String assignmentNode = ParserUtil.getInstance().getNodeAsString(item, "assignment");
        if(StringUtils.isEmpty(assignmentNode)){
            task.setJsonAssignment(null);
        }else{
            task.setJsonAssignment(assignmentNode);
        }
        
        String remindersNode = ParserUtil.getInstance().getNodeAsString(item, "reminders");
        if(StringUtils.isEmpty(remindersNode)){
            task.setJsonReminders(null);
        }else{
            task.setJsonReminders(remindersNode);
        }
        
        String tagsNode = ParserUtil.getInstance().getNodeAsString(item, "tags");
        if(StringUtils.isEmpty(tagsNode)){
            task.setJsonTags(null);
        }else{
            task.setJsonTags(tagsNode);
        }

        // The server key is local_attachments, and it is stored in the task's local attachments
        // field with the same empty-to-null rule.
        String localAttachmentNode = ParserUtil.getInstance().getNodeAsString(item, "local_attachments");
        if (StringUtils.isEmpty(localAttachmentNode)) {
            task.setJsonLocalAttachments(null);
        } else {
            task.setJsonLocalAttachments(localAttachmentNode);
        }

        String mediasNode = ParserUtil.getInstance().getNodeAsString(item, "medias");
        if(StringUtils.isEmpty(mediasNode)){
            task.setJsonMedias(null);
        }else{
            task.setJsonMedias(mediasNode);
        }
        
        return task;
    }
    

    
}
