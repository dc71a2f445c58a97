/*
 * Holds account connection data read from JSON: an auth token, username, service host, numeric
 * user id and two URLs. @SerializedName maps each field to its JSON key where the name differs.
 * Unlike the other model classes it is not Serializable, and its setters do no change tracking.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Evernote {
	
	@Expose
	private String token;
	
	@Expose
	private String username;
	
	@Expose
	@SerializedName("service_host")
	private String serviceHost;
	
	/**
	 * Primitive int, so a missing edam_userid key leaves it at 0 rather than null.
	 */
	@Expose
	@SerializedName("edam_userid")
	private int userId;
	
	@Expose
	@SerializedName("note_store_url")
	private String noteStoreUrl;
	
	@Expose
	@SerializedName("web_api_url_prefix")
	private String webApiUrlPrefix;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getServiceHost() {
		return serviceHost;
	}

	public void setServiceHost(String serviceHost) {
		this.serviceHost = serviceHost;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNoteStoreUrl() {
		return noteStoreUrl;
	}

	public void setNoteStoreUrl(String noteStoreUrl) {
		this.noteStoreUrl = noteStoreUrl;
	}

	public String getWebApiUrlPrefix() {
		return webApiUrlPrefix;
	}

	public void setWebApiUrlPrefix(String webApiUrlPrefix) {
		this.webApiUrlPrefix = webApiUrlPrefix;
	}

}
