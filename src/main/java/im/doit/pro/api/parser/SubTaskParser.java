/*
 * Parser for SubTask entities, using a lazily created shared instance. Each serializeFor* method
 * builds a JSON object with uuid, usn and one state field. The state field is completed, trashed,
 * archived or deleted, depending on the method. All other subtask fields are left out of these
 * payloads.
 */
package im.doit.pro.api.parser;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.SubTask;

import java.util.HashMap;
import java.util.Map;

public class SubTaskParser extends BaseParser<SubTask> {
	private static SubTaskParser subtaskParser;

	/**
	 * Created on the first call and reused after that.
	 */
	public static SubTaskParser getInstance() {
		if (subtaskParser == null) {
			subtaskParser = new SubTaskParser();
		}

		return subtaskParser;
	}

	/**
	 * The payload contains only uuid, completed and usn.
	 */
	public String serializeForCompleted(SubTask subtask) {
		Map<String, Object> objMap = new HashMap<String, Object>();
		objMap.put("uuid", subtask.getUuid());
		objMap.put("completed", subtask.getCompleted());
		objMap.put("usn", subtask.getUsn());
		return DoitApp.json().serialize(objMap);
	}

	public String serializeForTrashed(SubTask subtask) {
		Map<String, Object> objMap = new HashMap<String, Object>();
		objMap.put("uuid", subtask.getUuid());
		objMap.put("trashed", subtask.getTrashed());
		objMap.put("usn", subtask.getUsn());
		return DoitApp.json().serialize(objMap);
	}

	public String serializeForArchived(SubTask subtask) {
		Map<String, Object> objMap = new HashMap<String, Object>();
		objMap.put("uuid", subtask.getUuid());
		objMap.put("archived", subtask.getArchived());
		objMap.put("usn", subtask.getUsn());
		return DoitApp.json().serialize(objMap);
	}

	public String serializeForDeleted(SubTask subtask) {
		Map<String, Object> objMap = new HashMap<String, Object>();
		objMap.put("uuid", subtask.getUuid());
		objMap.put("deleted", subtask.getDeleted());
		objMap.put("usn", subtask.getUsn());
		return DoitApp.json().serialize(objMap);
	}

}
