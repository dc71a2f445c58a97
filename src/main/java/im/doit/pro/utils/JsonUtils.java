/*
 * Returns the "version" string from a response's JSON body, or null for a null response or body, a
 * missing key, or a body that is not a JSON object.
 */
package im.doit.pro.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.doit.pro.api.Response;

public class JsonUtils {

	public static String parseVersion(Response resp) {
		if (resp != null && resp.body != null) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject jsobj = parser.parse(resp.body).getAsJsonObject();
				if (jsobj.has("version"))
					return jsobj.get("version").getAsString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}
}
