/*
 * Parser for Project entities. Four serializeFor* methods build three-key JSON objects of uuid,
 * one state field and usn, with the state field being completed, trashed, archived or deleted.
 * parseItem also stores the raw "medias" node as JSON text. When that node is absent, null or
 * empty, parseItem sets the value to null explicitly, replacing anything the base deserializer put
 * there.
 */
package im.doit.pro.api.parser;

import com.google.gson.JsonObject;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.Project;
import im.doit.pro.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ProjectParser extends BaseParser<Project> {
	private static ProjectParser projectParser;

	/**
	 * Created on the first call and reused after that.
	 */
	public static ProjectParser getInstance() {
		if (projectParser == null) {
			projectParser = new ProjectParser();
		}

		return projectParser;
	}

	/**
	 * The payload contains only uuid, completed and usn.
	 */
	public String serializeForCompleted(Project project) {
		Map<String, Object> objMap = new HashMap<String, Object>();
		objMap.put("uuid", project.getUuid());
		objMap.put("completed", project.getCompleted());
		objMap.put("usn", project.getUsn());
		return DoitApp.json().serialize(objMap);
	}

	public String serializeForTrashed(Project project) {
		Map<String, Object> objMap = new HashMap<String, Object>();
		objMap.put("uuid", project.getUuid());
		objMap.put("trashed", project.getTrashed());
		objMap.put("usn", project.getUsn());
		return DoitApp.json().serialize(objMap);
	}

	public String serializeForArchived(Project project) {
		Map<String, Object> objMap = new HashMap<String, Object>();
		objMap.put("uuid", project.getUuid());
		objMap.put("archived", project.getArchived());
		objMap.put("usn", project.getUsn());
		return DoitApp.json().serialize(objMap);
	}

	public String serializeForDeleted(Project project) {
		Map<String, Object> objMap = new HashMap<String, Object>();
		objMap.put("uuid", project.getUuid());
		objMap.put("deleted", project.getDeleted());
		objMap.put("usn", project.getUsn());
		return DoitApp.json().serialize(objMap);
	}
	
	 @Override
	 protected Project parseItem(JsonObject jsonObj) {
		 Project project= super.parseItem(jsonObj);
		 // The base parser returns null on failure, and that null is passed through.
		 if (project == null) {
		     return null;
		 }
		 
		 String medias=ParserUtil.getInstance().getNodeAsString(jsonObj, "medias");
 		// Here, clearing with null replaces any medias value that the base deserialization set.
 		if(StringUtils.isEmpty(medias)){
 			project.setJsonMedias(null);
 		}else{
 			project.setJsonMedias(medias);
 		}
		 return project;
	 }

}
