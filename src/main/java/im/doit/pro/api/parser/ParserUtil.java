/*
 * Reads typed values from Gson JsonObjects for the parsers. getLong and getString return 0 and
 * null for a missing field. getBoolean, getInt and getDateLong expect the field to be present and
 * to hold a primitive. getNodeAsString returns any node as raw JSON text.
 */
package im.doit.pro.api.parser;

import com.google.gson.JsonObject;

import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.StringUtils;

public class ParserUtil {

	private static ParserUtil mySelf=null;
	public static ParserUtil getInstance() {
		// The methods keep no state, so any instance behaves the same.
		return mySelf == null ? new ParserUtil() : mySelf;
	}
	
	public long getLong(JsonObject jsonObj, String field) {
	        if (!jsonObj.has(field)) {
	            return 0;
	        }
	        // The field must hold a JSON primitive that converts to a long.
	        return jsonObj.getAsJsonPrimitive(field).getAsLong();
	}
	
	protected long getUsn(JsonObject jsonObj) {
		return getLong(jsonObj, "usn");
	}
	
	public String getString(JsonObject jsonObj, String field) {
	        if (!jsonObj.has(field)) {
	            return null;
	        }
	        return jsonObj.getAsJsonPrimitive(field).getAsString();
	}

	protected boolean getBoolean(JsonObject jsonObj, String field) {
	        return jsonObj.getAsJsonPrimitive(field).getAsBoolean();
	}

	protected int getInt(JsonObject jsonObj, String field) {
	        return jsonObj.getAsJsonPrimitive(field).getAsInt();
	}	
	
	protected long getDateLong(JsonObject jsonObj, String field){
		// The raw long is passed through DateUtils.changeTimeForDownload before it is returned.
		return DateUtils.changeTimeForDownload(jsonObj.getAsJsonPrimitive(field).getAsLong());
	}
	
	public String getNodeAsString(JsonObject jsonObj, String field) {
	        if (!jsonObj.has(field)) {
	            return null;
	        }
	        
	        // A JSON null returns null rather than the text "null".
	        if (jsonObj.get(field).isJsonNull()) {  //判断json字符串是否为空!  
            	return null;  
            } 
	        String medias=jsonObj.get(field).toString();	        
	        if (StringUtils.isEmpty(medias)) {
            	return null;
            }	       
        	
			return medias;
	}

}
