/*
 * Holds the server host, API path template and port used for API calls. Two host/path pairs are
 * read from Config properties when the class loads. The constructor takes the port from Config and
 * applies the server saved in PrefUtils. changeServer can switch the pair later, and getAPIPath
 * fills the template with the current host.
 */
package im.doit.pro.api;

import im.doit.pro.utils.Config;
import im.doit.pro.utils.PrefUtils;

public class APIConfig {
	
	private static final String HOST_CHINA = Config.getConfig().getProperty("scope.china");
	private static final String HOST_JAPAN = Config.getConfig().getProperty("scope.japan");
	
	private static final String API_CHINA = Config.getConfig().getProperty("api.china");
	private static final String API_JAPAN = Config.getConfig().getProperty("api.japan");
	
	private String mAPIPath;
	private String mHost;
	private int mHostPort;
	
	public APIConfig() {
		mHostPort = Config.getConfig().getScopePort();
		changeServer(PrefUtils.getServer());
	}
	
	public void changeServer(String server) {
		if ("china".equals(server)) {
			mHost = HOST_CHINA;
			mAPIPath = API_CHINA;
		} else {
			// any other value, including null, uses the Japan server
			mHost = HOST_JAPAN;
			mAPIPath = API_JAPAN;
		}
	}
	
	// the API path template filled with the current host
	public String getAPIPath() {
		// mAPIPath must contain one placeholder that takes the host string.
		return String.format(mAPIPath, getHost());
	}
	
	public String getHost() {
		return mHost;
	}
	
	public int getScopePort() {
		return mHostPort;
	}

}
