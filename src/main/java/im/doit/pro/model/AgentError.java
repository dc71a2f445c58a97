/*
 * Holds an error report whose @Expose fields Gson writes under the given JSON names. The static
 * factories fill in the reporting user, device, locale, app version and a timestamp.
 * buildError(Throwable) starts from buildError() and adds the stack text. buildPurchaseError fills
 * the same fields but puts a message in the notes instead of a stack trace. Every factory reads
 * DoitApp's context, user and version info, so the app must be set up before any of them is
 * called.
 */
package im.doit.pro.model;

import android.os.Build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.activity.DoitApp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

public class AgentError extends BaseEntity {


	/**
	 * Prefix of notes; the factories put the current epoch milliseconds right after it.
	 */
	private static final String EXCEPTION_TIME = "exceptionTime : ";

	private static final long serialVersionUID = -9109887525021755020L;

	@Expose
	@SerializedName("userid")
	private String userId;

	@Expose
	@SerializedName("resid")
	private String resId;

	@Expose
	@SerializedName("restype")
	private String resType;

	@Expose
	private String agent;

	@Expose
	@SerializedName("agent_sys")
	private String agentSys;

	@Expose
	@SerializedName("agent_lang")
	private String agentLang;

	@Expose
	@SerializedName("agent_type")
	private String agentType;
	
	@Expose
	private String version;

	@Expose
	private String exception;

	@Expose
	private String notes;


	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getResType() {
		return resType;
	}

	public void setResType(String resType) {
		this.resType = resType;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public String getAgentSys() {
		return agentSys;
	}

	public void setAgentSys(String agentSys) {
		this.agentSys = agentSys;
	}

	public String getAgentLang() {
		return agentLang;
	}

	public void setAgentLang(String agentLang) {
		this.agentLang = agentLang;
	}

	public String getAgentType() {
		return agentType;
	}

	public void setAgentType(String agentType) {
		this.agentType = agentType;
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * ex must not be null, since its trace is printed at once. The text holds ex's own trace
	 * followed by the trace of each cause in the chain, nearest cause first. Closing the writer
	 * afterwards does not affect the string already taken from the StringWriter.
	 */
	public static AgentError buildError(Throwable ex) {
		AgentError agentError = buildError();
		// 收集错误信息
		StringWriter info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);
		ex.printStackTrace(printWriter);

		Throwable cause = ex.getCause();
		// 循环着把所有 cause 的堆栈信息写入
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		String result = info.toString();
		agentError.setException(result);
		printWriter.close();
		return agentError;
	}
	
	/**
	 * Each call gets a fresh random UUID and sets no exception text. agentSys reads like "Android
	 * <release> <build id> (build <incremental>)" and version like "<versionName>, <versionCode>".
	 * agentLang is the display name of the current locale's language.
	 */
	public static AgentError buildError() {
		AgentError error = new AgentError();
		error.uuid = UUID.randomUUID().toString();
		error.setUserId(getUserEmail());
		error.setAgent("android " + DoitApp.getVersionName());
		error.setAgentSys("Android " + Build.VERSION.RELEASE + " " + Build.ID + " (build " + Build.VERSION.INCREMENTAL + ")");
		error.setAgentType(Build.MODEL);
		error.setAgentLang(DoitApp.context().getResources().getConfiguration().locale.getDisplayLanguage());
		error.setNotes(EXCEPTION_TIME + System.currentTimeMillis());
		error.setVersion(DoitApp.getVersionName() + ", " + DoitApp.getVersionCode());
		return error;
	}

	/**
	 * Same fields as buildError(), but notes become "exceptionTime : <millis> MESSAGE :
	 * <message>"; a null message appears as the text "null".
	 */
	public static AgentError buildPurchaseError(String message) {
		AgentError error = new AgentError();
		error.uuid = UUID.randomUUID().toString();
		error.setUserId(getUserEmail());
		error.setAgent("android " + DoitApp.getVersionName());
		error.setAgentSys("Android " + Build.VERSION.RELEASE + " " + Build.ID + " (build " + Build.VERSION.INCREMENTAL + ")");
		error.setAgentType(Build.MODEL);
		error.setAgentLang(DoitApp.context().getResources().getConfiguration().locale.getDisplayLanguage());
		error.setNotes(EXCEPTION_TIME + System.currentTimeMillis() + " MESSAGE : " + message);
		error.setVersion(DoitApp.getVersionName() + ", " + DoitApp.getVersionCode());
		return error;
	}
	
	
	@Override
	public String toString() {
		return "AgentError [userId=" + userId + ", resId=" + resId
				+ ", resType=" + resType + ", agent=" + agent + ", agentSys="
				+ agentSys + ", agentLang=" + agentLang 
				+ ", agentType=" + agentType + ", version=" + version
				+ ", exception=" + exception + ", notes=" + notes + "]";
	}


	
	/**
	 * Returns null when DoitApp has no user, which leaves userId null.
	 */
	private static String getUserEmail() {
        if (DoitApp.user() == null) {
            return null;
        }
        return DoitApp.user().getEmail();
	}
}
