/*
 * Client for the app's sync server. It logs in, downloads changed records in pages keyed by update
 * sequence numbers (USN) and stores them through the persistence layer, then uploads locally
 * queued OpLogs one entity type at a time. Every request goes through one HttpApi whose auth scope
 * comes from APIConfig and whose credentials come from stored preferences. sync() downloads before
 * it uploads. A login runs checkout, which does a first full download before login info is saved.
 * Each upload result goes through afterUpload, which deletes the handled OpLog, records a sync log
 * and advances the stored max USN, or throws DoitReSyncException so that sync() starts over.
 */
package im.doit.pro.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.api.parser.BoxParser;
import im.doit.pro.api.parser.ContactParser;
import im.doit.pro.api.parser.DailyReviewParser;
import im.doit.pro.api.parser.FilterParser;
import im.doit.pro.api.parser.GoalParser;
import im.doit.pro.api.parser.NoticeParser;
import im.doit.pro.api.parser.ParserUtil;
import im.doit.pro.api.parser.ProjectParser;
import im.doit.pro.api.parser.SubTaskParser;
import im.doit.pro.api.parser.TagParser;
import im.doit.pro.api.parser.TaskCommentParser;
import im.doit.pro.api.parser.TaskContextParser;
import im.doit.pro.api.parser.TaskParser;
import im.doit.pro.api.parser.UserParser;
import im.doit.pro.api.utils.D;
import im.doit.pro.db.Persist;
import im.doit.pro.db.persist.LastSyncLogDao;
import im.doit.pro.exception.DoitConnectionException;
import im.doit.pro.exception.DoitReSyncException;
import im.doit.pro.model.AgentError;
import im.doit.pro.model.BaseEntity;
import im.doit.pro.model.Box;
import im.doit.pro.model.Contact;
import im.doit.pro.model.DPurchase;
import im.doit.pro.model.DailyReview;
import im.doit.pro.model.Feedback;
import im.doit.pro.model.Filter;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Notice;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.OpLog.ItemType;
import im.doit.pro.model.Project;
import im.doit.pro.model.ResponseErrorResult;
import im.doit.pro.model.SubTask;
import im.doit.pro.model.Tag;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskComment;
import im.doit.pro.model.TaskContext;
import im.doit.pro.model.User;
import im.doit.pro.model.enums.SyncLogType;
import im.doit.pro.service.DoitService;
import im.doit.pro.utils.BroadcastUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.Logger;
import im.doit.pro.utils.PrefUtils;
import im.doit.pro.utils.StringUtils;
import im.doit.pro.utils.UserUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.content.ByteArrayBody;

/**
 * Besides the config and the HTTP client, the instance keeps no state of its own. Local data, the
 * stored max USN and the server time are read and written through DoitApp and PrefUtils, so the
 * effects of one sync are visible to any other instance.
 */
public class DoitAPI
{
	/**
	 * Supplies the host, the scope port and the API path prefix. changeServer mutates it, so
	 * afterwards the HTTP client's auth scope has to be refreshed, as changeServer and updateHost
	 * do.
	 */
	private APIConfig mApiConfig = new APIConfig();
	/**
	 * Built once from the config's host and port when the object is created. Later host changes
	 * reach it only through setAuthScope.
	 */
	private HttpApi mHttpApi = new HttpApiWithBasicAuth(mApiConfig.getHost(), mApiConfig.getScopePort());
	/**
	 * Sent as the length parameter of every checkout or pull request. afterDownloadSuccess keeps
	 * requesting pages of this size until the local max USN reaches the reported max_usn.
	 */
	private static final int DEFAULT_MAX_SYNC_SIZE = 512;
	
	/**
	 * Restores the credentials saved by an earlier login, so that requests made right after
	 * construction are authenticated.
	 */
	public DoitAPI()
	{
		initCredentials();
	}
	
	private void initCredentials()
	{
		String username = PrefUtils.getLoginUsername();
		String password = PrefUtils.getPassword();
		
		// Credentials are set only when both stored values are non-empty. Otherwise a new instance
		// starts without credentials.
		if(StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password))
		{
			setCredentials(username, password);
		}
	}
	
	/**
	 * Points the config and then the HTTP client's auth scope at the new server. Credentials are
	 * not touched, which is why clearCredentials resets them separately afterwards.
	 */
	public void changeServer(String domain)
	{
		mApiConfig.changeServer(domain);
		
		if(mHttpApi != null)
		{
			mHttpApi.setAuthScope(mApiConfig.getHost(), mApiConfig.getScopePort());
		}
	}
	
	/**
	 * Unlike changeServer, this leaves the config unchanged. It copies the config's current host
	 * into the auth scope and then reapplies the stored credentials.
	 */
	public void updateHost()
	{
		if(mHttpApi == null)
			return;
		
		mHttpApi.setAuthScope(mApiConfig.getHost(), mApiConfig.getScopePort());
		
		initCredentials();
	}
	
	public boolean hasCredentials()
	{
		return mHttpApi.hasCredentials();
	}
	
	public void setCredentials(String username, String password)
	{
		mHttpApi.setCredentials(username, password);
	}
	
	/**
	 * Switches to the given server first, then passes nulls to the client in place of a username
	 * and password.
	 */
	public void clearCredentials(String domain)
	{
		changeServer(domain);
		setCredentials(null, null);
	}
	
	/**
	 * Registers with a POST to users. On success it logs in through checkout with the same email
	 * and password, which also downloads the account and saves the login info. The caller receives
	 * the registration response, not the checkout result, or null if anything threw.
	 */
	public Response regist(String email, String username, String password)
	{
		Response response = null;
		
		try
		{
			String jsonString = buildUserJsonString(email, username, password);
			
			response = postToServer("users", jsonString);
			
			if(isSuccess(response))
			{
				checkout(email, password, "DOIT");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			response = null;
		}
		
		return response;
	}
	
	
	/**
	 * Posts the email and the external token to the Google login endpoint. A success body carries
	 * data.doit_token, which then takes the place of the password in checkout and is saved with
	 * login type GOOGLE.
	 */
	public Response signinWithGoogle(String email, String googleToken)
	{
		Response response = null;
		
		try
		{
			String jsonString = buildGoogleUserJsonString(email, googleToken);
			
			response = postToServer("users/google/login", jsonString);
			
			if(isSuccess(response))
			{
				// If the body has no data object or no doit_token, the parsing below throws, and
				// the method returns null instead of the success response.
				JsonElement jelement = new JsonParser().parse(response.body);
				JsonObject jobject = jelement.getAsJsonObject();
				JsonObject data = jobject.get("data").getAsJsonObject();
				String doitToken = data.get("doit_token").getAsString();
				checkout(email, doitToken, "GOOGLE");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			response = null;
		}
		
		return response;
	}
	
	/**
	 * Checks a password by sending a GET to users/login with that password as the credentials. On
	 * success the password is saved and the login-again flag is cleared.
	 */
	public Response checkPassword(String email, String password)
	{
		Response response = null;
		
		setCredentials(email,password);
		
		try
		{
			String url = getAPIUrl("users/login");
			response = mHttpApi.doHttpGet(url);
			
			if(isSuccess(response))
			{
				PrefUtils.savePassword(password);
				PrefUtils.saveLoginAgain(false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			response = null;
		}
		finally
		{
			// isFailed treats a null response as a failure. So after an exception, or after any
			// non-success reply, the credentials just set are removed again.
			if(isFailed(response))
			{
				setCredentials(null, null);
			}
		}
		
		return response;
	}
	
	/**
	 * Clears the checkout-finished flag before the private checkout runs. The flag becomes true
	 * again in that method's finally block, so it stays false for the whole checkout. Login info
	 * and a success sync log are saved only when the private checkout succeeded, and that includes
	 * the first download.
	 */
	public Response checkout(final String email, final String password, final String loginType)
	{
		Response response = null;
		PrefUtils.saveCheckoutFinish(false);
		setCredentials(email,password);
		response = checkout(email, password);
		
		if(isSuccess(response))
		{
			PrefUtils.saveLoginInfo(email, password, loginType);
			saveSyncLog(response, null);
		}
		
		return response;
	}

	public Response getNewestVersion(Context context)
	{
		try
		{
			String url = null;
			
			// D.isCn() chooses between the two version endpoints. Any exception is printed and
			// returned as null.
			if(D.isCn())
			{
				url = getAPIUrl("versions/android");
			}
			else
			{
				url = getAPIUrl("versions/android_intl");
			}
			
			return mHttpApi.doHttpGet(url);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A plain GET to calendar/pull. Errors are printed and turned into null, the same as in
	 * getNewestVersion.
	 */
	public Response syncGcal()
	{
		Logger.d("doit api start sync gcal");
		
		try
		{
			String url = getAPIUrl("calendar/pull");
			return mHttpApi.doHttpGet(url);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public void uploadAvatars()
	{
		uploadMyAvatar();
	}

	/**
	 * Walks the user-type OpLogs and uploads an avatar only for logs marked as avatar updates.
	 * uploadUser skips those same logs, so they stay queued until this method handles them. Logs
	 * whose user row is missing are deleted so that they are not retried.
	 */
	private void uploadMyAvatar()
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.user);

		for(OpLog log : logs)
		{
			User user = DoitApp.persist().userDao.findByUUID(log.getItemId());
			
			if(user == null)
			{
				Logger.e("upload User avatar uuid : " + log.getItemId() + " is not exist.");
				DoitApp.persist().opLogDao.delete(log);
				continue;
			}

			if(log.isUpdateAvatar())
			{
				// postImageToServer returns null on any failure, and afterUpload then leaves the
				// log in place for the next attempt.
				Response response = postImageToServer("avatars", user.getAvatar());
				afterUpload(response, log, user.getUsn(), user);
			}
		}
	}

	/**
	 * Downloads the current user's avatar, then the avatar of each contact that has a user id.
	 * Image data is stored only when it is not null, so a failed fetch keeps the previous picture.
	 * The download-avatars flag saved by sendSyncAvatarsBroascast is cleared before any fetch
	 * starts.
	 */
	public void syncAvatars()
	{
		Logger.d("start sync avatars");

		PrefUtils.saveDownloadAvatars(false);

		// sync my avatar
		String uuid = DoitApp.user().getUuid();
		
		byte[] imageData = mHttpApi.getImageFromServer(getAPIUrl("avatars/" + uuid));

		if(imageData != null)
		{
			DoitApp.persist().userDao.updateAvatar(DoitApp.user().getUuid(), imageData);
		}
		
		List<Contact> contacts = DoitApp.persist().contactDao.findAll();

		for(Contact contact : contacts)
		{
			StringBuilder path = new StringBuilder();
			
			// A contact with an empty user id has no avatar path to request, so it is skipped.
			if(StringUtils.isEmpty(contact.getUserId()))
				continue;
				
			path.append("avatars/").append(contact.getUserId());

			imageData = mHttpApi.getImageFromServer(getAPIUrl(path.toString()));

			if(imageData != null)
			{
				DoitApp.persist().contactDao.updateAvatar(contact.getUuid(), imageData);
			}
		}
	}

	/**
	 * Downloads first and uploads second, so the local max USN has already caught up when
	 * afterUpload compares the server's USN against it. The method is synchronized, so two syncs
	 * on one instance cannot interleave. When afterUpload throws DoitReSyncException, the whole
	 * cycle runs again, starting with a new download.
	 */
	public synchronized Response sync()
	{
		Logger.d("doit api start sync");
		Response response = null;

		try
		{
			response = startDownload(false, false);
			// There is no entity here, so only a successful download writes a sync log. A failed
			// or null download records nothing.
			saveSyncLog(response, null);
			upload();
		}
		catch(DoitReSyncException e)
		{
			sync();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			response = null;
		}

		return response;
	}
	
	/**
	 * Sends feedback through a separate client on port 443 to a help host chosen by D.isCn(). It
	 * reuses the stored login only when both the username and the password are present. This
	 * client is not mHttpApi, so the main auth scope and credentials are left alone.
	 */
	public Response postFeedback(Feedback feedback)
	{
		String host;
		
		if(D.isCn())
		{
			host = "help.cn-service.example";
		}
		else
		{
			host = "help.service.example";
		}
		
		HttpApiWithBasicAuth httpApiWithBasicAuth = new HttpApiWithBasicAuth(host, 443);
		String username = PrefUtils.getLoginUsername();
		String password = PrefUtils.getPassword();
		
		if(StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password))
		{
			httpApiWithBasicAuth.setCredentials(username, password);
		}
		
		String url;
		
		if(D.isCn())
		{
			url = "https://help.cn-service.example/api/1/feedback";
		}
		else
		{
			url = "https://help.service.example/api/1/feedback";
		}
		
		String stringFeedback = DoitApp.json().serialize(feedback);

		// A connection error is printed and returned as null. The finally block shuts the extra
		// client down on every path out of the try.
		try
		{
			return httpApiWithBasicAuth.doHttpPost(url, stringFeedback);
		}
		catch(DoitConnectionException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			httpApiWithBasicAuth.shutDown();
		}
	}
	
	/**
	 * Logs in with a GET to users/login and retries once on another server when isTryAgain says
	 * so. It then saves the returned user and runs the first download with isCheckout true. The
	 * finally block sets the checkout-finished flag on every path. On any failure it also clears
	 * the stored login info and all local data except the login info, so a failed checkout leaves
	 * no partial account behind.
	 */
	private Response checkout(String email, String password)
	{
		Response response = null;

		try
		{
			String url = getAPIUrl("users/login");
			Logger.d("checkout url: " + url);
			response = mHttpApi.doHttpGet(url);

			boolean again = isTryAgain(response, true, true);
			Logger.d("checkout again : " + again);

			if(again)
			{
				// The retry rebuilds the URL after PrefUtils.changeServer instead of reusing the
				// first one, and it reapplies the same credentials.
				PrefUtils.changeServer();
				setCredentials(email, password);

				url = getAPIUrl("users/login");
				Logger.d("checkout again url: " + url);
				response = mHttpApi.doHttpGet(url);
			}

			// The login body must hold the user under data. That user is saved before
			// startDownload runs, because startDownload's checks read DoitApp.user(). The response
			// is then replaced by the download result, so the finally block judges the download,
			// not the login.
			if(isSuccess(response))
			{
				initDataAfterLogin();
				
				JsonElement element = new JsonParser().parse(response.body);
				JsonObject jobject = element.getAsJsonObject();
				UserParser.getInstance().parseAndSave(jobject, "data");

				// the first download
				response = startDownload(true, true);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			response = null;
		}
		finally
		{
			if(response != null && response.isSucces())
			{
				PrefUtils.saveCheckoutFinish(true);
			}
			else
			{
				PrefUtils.clearLoginInfoNotChangeServer();
				DoitApp.clearDataExceptLoginInfo();
				PrefUtils.saveCheckoutFinish(true);
			}
		}

		return response;
	}
	
	/**
	 * A retry happens only when both flags are true and the reply is a 301, or a 401 whose JSON
	 * body has code E1001. A null response, a 401 with another code, or a 401 body that cannot be
	 * parsed gives false. For example, code 401 with body code E1001 returns true, while code 401
	 * with body code E1002 returns false.
	 */
	private boolean isTryAgain(Response response, boolean authFailed, boolean authBlocked)
	{
		if(authFailed && authBlocked)
		{
			if(response != null)
			{
				if((401 == response.code))
				{
					try
					{
						ResponseErrorResult errorResult = DoitApp.json().deserialize(response.body, ResponseErrorResult.class);
						String code = errorResult.getCode();

						if("E1001".equals(code))
						{
							return true;
						}
					}
					catch(Exception e)
					{
						return false;
					}
				}
				else if((301 == response.code))
				{
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Resets two reminder preferences to fixed defaults after every successful login. This happens
	 * before the login user is parsed and saved.
	 */
	private void initDataAfterLogin()
	{
		PrefUtils.saveReminderIsShowInNotification(true);
		PrefUtils.saveReminderPopupStyle("title_pop");
	}

	/**
	 * Runs download and then the follow-up work that depends on what changed. The stored server
	 * time and the week start are captured first, because the download overwrites both the server
	 * time and the user record. Afterwards these old values are the baseline for
	 * isDownloadAvatars, isUserUpdate and isUpdateRepeatInstances. Reminders are refreshed after
	 * every download, whatever the result.
	 */
	private Response startDownload(boolean isCheckout, boolean checkToDownload)
	{
		long localServerTime = PrefUtils.getServerTime();
		
		String oldWeekStart = null;
		
		if(DoitApp.user() != null)
		{
			oldWeekStart = DoitApp.user().getWeekStart();
		}

		Response response = download(isCheckout, checkToDownload);

		if(isDownloadAvatars(isCheckout, localServerTime))
		{
			sendSyncAvatarsBroascast();
		}
		
		// Fires when the saved user's updated time is later than the server time captured before
		// the download. For example, an old server time of 1000 and a user updated at 1500 give
		// true, so the alarms are rebuilt. A user updated at 900 gives false.
		if(isUserUpdate(localServerTime))
		{
			// update the whole alarm service
			updateAlarmServices();
			BroadcastUtils.updateTodayDailyPlanAlarm(DoitApp.context());
			BroadcastUtils.updateTodayDailyReviewAlarm(DoitApp.context());

			if(isUpdateRepeatInstances(isCheckout, oldWeekStart))
			{
				// if week start is changed, fix repeat instances.
				DoitApp.persist().taskDao.updateRepeatInstances();
			}
		}

		BroadcastUtils.updateAndSendReminder();

		return response;
	}
	
	/**
	 * Fetches one page. A null response returns at once, although the finally block still
	 * refreshes the widget. An exception from the request also reaches the finally block and then
	 * propagates to the caller.
	 */
	private Response download(boolean isCheckout, boolean checkToDownload)
	{
		Response response = null;

		try
		{
			String url = buildDownloadUrl(isCheckout);
			Logger.d("doit api start download, url : " + url);
			response = mHttpApi.doHttpGet(url);

			if(response == null)
				return response;

			// Both handlers run on every non-null response, and each checks the success state
			// itself. As a result, exactly one of them acts: it either broadcasts SYNC_ERROR or
			// stores the page.
			afterDownloadFailed(response, isCheckout, checkToDownload);
			afterDownloadSuccess(isCheckout, response);
		}
		finally
		{
			DoitApp.refreshWidget();
		}

		return response;
	}
	
	/**
	 * Appends the local max USN and the page length as query parameters. For example, a local max
	 * USN of 37 on a non-checkout call gives pull?usn=37&length=512, added to the API path.
	 */
	private String buildDownloadUrl(boolean isCheckout)
	{
		StringBuilder sb = new StringBuilder();
		
		if(isCheckout)
		{
			sb.append("checkout");
		}
		else
		{
			sb.append("pull");
		}
		
		sb.append("?usn=").append(DoitApp.getMaxUSN());
		sb.append("&length=").append(DEFAULT_MAX_SYNC_SIZE);

		return getAPIUrl(sb.toString());
	}

	/**
	 * A non-success reply is broadcast as SYNC_ERROR with its response code as an extra.
	 * setPackage limits delivery to this app's own package.
	 */
	private void afterDownloadFailed(Response response, boolean isCheckout, boolean checkToDownload)
	{
		if(response != null && !response.isSucces())
		{
			Intent intent = new Intent("im.doit.pro.service.DoitSyncService.SYNC_ERROR");
			intent.putExtra("response_code", response.code);
			intent.setPackage(DoitApp.context().getPackageName());
			DoitApp.context().sendBroadcast(intent);
		}
	}

	/**
	 * Stores every entity list in the page, then saves the smaller of the page's usn and the
	 * server's max_usn as the local max USN, together with the server time. If the server still
	 * holds higher USNs, it fetches the next page recursively with checkToDownload false. For
	 * example, usn 512 with max_usn 900 saves 512 and fetches again from 512. A following page
	 * with usn 900 and max_usn 900 saves 900 and stops.
	 */
	private void afterDownloadSuccess(boolean isCheckout, Response response)
	{
		if(isFailed(response))
			return;
		
		JsonElement element = new JsonParser().parse(response.body);
		JsonObject jobject = element.getAsJsonObject();

		parseAndSave(jobject);

		ParserUtil parserUtil = ParserUtil.getInstance();
		
		long usn = parserUtil.getLong(jobject, "usn");
		long maxUsn = parserUtil.getLong(jobject, "max_usn");
		// Taking the minimum keeps the saved USN from going past the server's max_usn.
		long savedUsn = Math.min(usn, maxUsn);
		long serverTime = parserUtil.getLong(jobject, "server_time");

		PrefUtils.saveMaxUSN(savedUsn);
		PrefUtils.saveServerTime(serverTime);

		Logger.d("listUsn : " + usn + ", maxUsn : " + maxUsn + ", localMaxUsn : " + DoitApp.getMaxUSN());

		if(maxUsn > DoitApp.getMaxUSN())
		{
			download(isCheckout, false);
		}
	}
	
	/**
	 * The alarms are rebuilt by DoitService, not here. This only starts the service with
	 * TYPE_UPDATE_ALARM as the sync_type extra.
	 */
	private void updateAlarmServices()
	{
		Intent i = new Intent(DoitApp.context(), DoitService.class);
		i.putExtra("sync_type", DoitService.TYPE_UPDATE_ALARM);
		DoitApp.context().startService(i);
	}

	/**
	 * Parses each top-level list of the page with its own parser and batch-writes the results. The
	 * user comes first. Boxes, filters, tags, contexts, goals, projects and contacts are written
	 * before tasks, and tasks before comments, subtasks, notices and daily reviews.
	 */
	private void parseAndSave(JsonObject jobject)
	{
		Persist persist = DoitApp.persist();
		
		UserParser.getInstance().parseAndSave(jobject, "user");
		persist.boxDao.batchCreateOrUpdate(BoxParser.getInstance().parseItems(jobject, "boxes"));
		persist.filterDao.batchCreateOrUpdate(FilterParser.getInstance().parseItems(jobject, "filters"));
		persist.tagDao.batchCreateOrUpdate(TagParser.getInstance().parseItems(jobject, "tags"));
		persist.taskContextDao.batchCreateOrUpdate(TaskContextParser.getInstance().parseItems(jobject, "contexts"));
		persist.goalDao.batchCreateOrUpdate(GoalParser.getInstance().parseItems(jobject, "goals"));
		persist.projectDao.batchCreateOrUpdate(ProjectParser.getInstance().parseItems(jobject, "projects"));
		persist.contactDao.batchCreateOrUpdate(ContactParser.getInstance().parseItems(jobject, "contacts"));
		persist.taskDao.batchCreateOrUpdate(TaskParser.getInstance().parseItems(jobject, "tasks"));
		persist.taskCommentDao.batchCreateOrUpdate(TaskCommentParser.getInstance().parseItems(jobject, "comments"));
		persist.subTaskDao.batchCreateOrUpdate(SubTaskParser.getInstance().parseItems(jobject, "subtasks"));
		persist.noticeDao.batchCreateOrUpdate(NoticeParser.getInstance().parseItems(jobject, "notices"));
		persist.dailyReviewDao.batchCreateOrUpdate(DailyReviewParser.getInstance().parseItems(jobject, "daily_reviews"));
	}
	
	/**
	 * True only for a non-checkout download whose new week start differs from the one captured
	 * before it. A null old week start also counts as a change. For example, Monday before and
	 * Sunday after on a pull gives true.
	 */
	private boolean isUpdateRepeatInstances(boolean isCheckout, String oldWeekStart)
	{
		return !isCheckout && !DoitApp.user().getWeekStart().equals(oldWeekStart);
	}
	
	/**
	 * Any one of these conditions triggers the avatar broadcast: a checkout,
	 * PrefUtils.isDownloadAvatars(), contacts updated on the server after the old server time, or
	 * a user update.
	 */
	private boolean isDownloadAvatars(boolean isCheckout, long serverTime)
	{
		return isCheckout
				|| PrefUtils.isDownloadAvatars()
				|| DoitApp.persist().contactDao.isServerUpdated(serverTime)
				|| isUserUpdate(serverTime);
	}
	
	/**
	 * Compares the user's updated time in milliseconds directly with the given server time.
	 * Callers pass the server time that was stored before the current download.
	 */
	private boolean isUserUpdate(long serverTime)
	{
		return DoitApp.user().getUpdated().getTimeInMillis() > serverTime;
	}
	
	/**
	 * Sets the flag that syncAvatars clears when it starts. The broadcast is delivered only inside
	 * this app's package, with TYPE_SYNC_AVATARS as the sync_type.
	 */
	private void sendSyncAvatarsBroascast()
	{
		PrefUtils.saveDownloadAvatars(true);

		// sync avatars
		Intent intent = new Intent();
		intent.setAction("im.doit.pro.receiver.DoitSyncReceiver");
		intent.putExtra("sync_type", DoitService.TYPE_SYNC_AVATARS);
		intent.setPackage(DoitApp.context().getPackageName());
		DoitApp.context().sendBroadcast(intent);
	}

	/**
	 * Registration body. The week start is fixed to Monday, and the language and offset come from
	 * the device. Any error is printed and null is returned.
	 */
	private String buildUserJsonString(String email, String username, String password)
	{
		try
		{
			JsonObject jobject = new JsonObject();

			jobject.addProperty("email", email);
			jobject.addProperty("account", username);
			jobject.addProperty("password", password);
			jobject.addProperty("language", UserUtils.getDoitLanguage());
			jobject.addProperty("offset", DateUtils.getLocalOffset());
			jobject.addProperty("week_start", "Monday");

			return jobject.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Like the registration body, but with the external token in place of an account, a password
	 * and a week start.
	 */
	private String buildGoogleUserJsonString(String email, String googleToken)
	{
		try
		{
			JsonObject jobject = new JsonObject();
			
			jobject.addProperty("email", email);
			jobject.addProperty("token", googleToken);
			jobject.addProperty("language", UserUtils.getDoitLanguage());
			jobject.addProperty("offset", DateUtils.getLocalOffset());

			return jobject.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uploads the queued OpLogs type by type, in the order written. Subtasks and comments are sent
	 * before tasks. A DoitConnectionException from any step ends the remaining steps for this sync
	 * and leaves their logs queued. DoitReSyncException passes through to sync().
	 */
	private void upload() throws DoitReSyncException
	{
		try
		{
			uploadPurchases();
			uploadUser();
			uploadBoxes();
			uploadFitlers();
			uploadTags();
			uploadTaskContexts();
			uploadGoals();
			uploadProjects();
			uploadContacts();
			uploadSubtasks();
			uploadComments();
			uploadTasks();
			uploadNotices();
			uploadDailyReviews();
			uploadAgentErrors();
		}
		catch(DoitConnectionException e)
		{
			Logger.d("sync focus stop.");
		}
	}

	/**
	 * Only create logs send a request. For any other kind the response stays null, so afterUpload
	 * and afterPurchaseUpload both return at once and the log stays queued.
	 */
	private void uploadPurchases() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.purchase);
		Logger.d("upload purchase size : " + logs.size());
		
		for(OpLog log : logs)
		{
			Response response = null;
			DPurchase purchase = DoitApp.persist().purchaseDao.findByUUID(log.getItemId());
			
			if(purchase == null)
			{
				Logger.e("upload purchase uuid : " + log.getItemId() + " is not exist.");
				DoitApp.persist().opLogDao.delete(log);
				continue;
			}

			if(log.isCreate())
			{
				String jsonString = DoitApp.json().serialize(purchase);
				Logger.d("create purchase Json : " + jsonString);
				response = postToServer("payment/android", jsonString);
			}

			afterUpload(response, log, purchase.getUsn(), purchase);
			afterPurchaseUpload(purchase, response);
		}
	}
	
	/**
	 * On success the local purchase is destroyed and the user is refreshed from the response's
	 * data. On an error reply only the code E400010 also destroys it. Any other error code keeps
	 * the purchase, even though afterUpload has already deleted its log.
	 */
	private void afterPurchaseUpload(DPurchase purchase, Response response)
	{
		if(response == null)
			return;
		
		if(response.isSucces())
		{
			DoitApp.persist().purchaseDao.destroyByUuid(purchase.getUuid());
			
			updateUserInfo(response);
		}
		
		if(response.isError())
		{
			JsonElement jelement = new JsonParser().parse(response.body);
			JsonObject jobject = jelement.getAsJsonObject();
			ParserUtil parserUtil = ParserUtil.getInstance();
			
			String code = parserUtil.getString(jobject, "code");
			
			if("E400010".equals(code))
			{
				DoitApp.persist().purchaseDao.destroyByUuid(purchase.getUuid());
			}
		}
	}

	/**
	 * The purchase row has already been destroyed by this point. A missing or malformed data node
	 * is only printed.
	 */
	private void updateUserInfo(Response response)
	{
		try
		{
			JsonElement element = new JsonParser().parse(response.body);
			JsonObject jobject = element.getAsJsonObject();
			UserParser.getInstance().parseAndSave(jobject, "data");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only update logs are sent, each as a PUT of the whole user. Avatar logs are left for
	 * uploadMyAvatar. Any other kind reaches afterUpload with a null response, which keeps the
	 * log.
	 */
	private void uploadUser() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.user);

		for(OpLog log : logs)
		{
			Response response = null;
			User user = DoitApp.persist().userDao.findByUUID(log.getItemId());
			
			if(user == null)
			{
				Logger.e("uploadUser uuid : " + log.getItemId() + " is not exist.");
				DoitApp.persist().opLogDao.delete(log);
				continue;
			}
			
			// The return values are unused: the calls rebuild the loaded user's evernote and
			// daily plan/review times, which are written out with it.
			user.getEvernote();
			user.getDailyPlanningTimes();
			user.getDailyReviewTimes();

			if(log.isUpdate())
			{
				String jsonString = DoitApp.json().serialize(user);
				Logger.d("update user Json : " + jsonString);
				response = putToServer("users/update", jsonString);
			}
			else if(log.isUpdateAvatar())
			{
				// avatars are uploaded by uploadAvatars()
				continue;
			}

			afterUpload(response, log, user.getUsn(), user);
		}
	}

	/**
	 * Every box log, whatever its kind, is sent as a full PUT to boxes/update.
	 */
	private void uploadBoxes() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.box);

		for(OpLog log : logs)
		{
			Box box = DoitApp.persist().boxDao.findByUUID(log.getItemId());
			
			if(box == null)
			{
				Logger.e("uploadBoxes uuid : " + log.getItemId() + " is not exist.");
				DoitApp.persist().opLogDao.delete(log);
				continue;
			}

			String jsonString = DoitApp.json().serialize(box);
			Logger.d("box Json : " + jsonString);
			Response response = putToServer("boxes/update", jsonString);
			afterUpload(response, log, box.getUsn(), box);
		}
	}

	/**
	 * Only update logs are sent. Filter logs of any other kind are neither sent nor deleted, so
	 * they stay queued.
	 */
	private void uploadFitlers() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.filter);
		
		for(OpLog log : logs)
		{
			if(log.isUpdate())
			{
				Filter filter = DoitApp.persist().filterDao.findByUUID(log.getItemId());
				
				if(filter == null)
				{
					Logger.e("uploadFitlers uuid : " + log.getItemId() + " is not exist.");
					DoitApp.persist().opLogDao.delete(log);
					continue;
				}

				String jsonString = DoitApp.json().serialize(filter);
				Logger.d("filter Json : " + jsonString);
				Response response = putToServer("filters/update", jsonString);
				afterUpload(response, log, filter.getUsn(), filter);
			}
		}
	}
	
	/**
	 * Only create logs are sent. A conflict reply to the POST is then passed to whenTagConflict.
	 */
	private void uploadTags() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.tag);

		for(OpLog log : logs)
		{
			if(log.isCreate())
			{
				Tag tag = DoitApp.persist().tagDao.findByUUID(log.getItemId());
				
				if(tag == null)
				{
					Logger.e("uploadTags uuid : " + log.getItemId() + " is not exist.");
					DoitApp.persist().opLogDao.delete(log);
					continue;
				}

				String jsonString = DoitApp.json().serialize(tag);
				Logger.d("tag Json : " + jsonString);
				Response response = postToServer("tags", jsonString);
				afterUpload(response, log, tag.getUsn(), tag);
				
				whenTagConflict(tag, response);
			}
		}
	}
	
	/**
	 * For a conflict whose code is E044, the data node is deserialized as the server's tag and
	 * passed to updateConflictTag together with the local tag. A parse failure is printed, and the
	 * local tag stays as it was.
	 */
	private void whenTagConflict(Tag tag, Response response)
	{
		if(response == null)
			return;
		
		if(response.isConflict())
		{
			JsonElement jelement = new JsonParser().parse(response.body);
			JsonObject jobject = jelement.getAsJsonObject();
			ParserUtil parserUtil = ParserUtil.getInstance();
			
			String code = parserUtil.getString(jobject, "code");

			if("E044".equals(code))
			{
				try
				{
					String data = parserUtil.getNodeAsString(jobject, "data");
					Tag remoteTag = DoitApp.json().deserialize(data, Tag.class);
					DoitApp.persist().tagDao.updateConflictTag(tag, remoteTag);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Create maps to a POST. Update and delete map to PUTs on separate endpoints. A delete sends
	 * only what serializeForDeleted produces, not the whole context.
	 */
	private void uploadTaskContexts() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.context);
		
		for(OpLog log : logs)
		{
			Response response = null;
			TaskContext context = DoitApp.persist().taskContextDao.findByUUID(log.getItemId());
			
			if(context == null)
			{
				Logger.e("uploadTaskContexts uuid : " + log.getItemId() + " is not exist.");
				DoitApp.persist().opLogDao.delete(log);
				continue;
			}

			if(log.isCreate())
			{
				String jsonString = DoitApp.json().serialize(context);
				Logger.d("create taskcontext Json : " + jsonString);
				response = postToServer("contexts", jsonString);
			}
			else if(log.isUpdate())
			{
				String jsonString = DoitApp.json().serialize(context);
				Logger.d("update taskcontext Json : " + jsonString);
				response = putToServer("contexts/update/", jsonString);
			}
			else if(log.isDelete())
			{
				String jsonString = TaskContextParser.getInstance().serializeForDeleted(context);
				Logger.d("delete taskcontext Json : " + jsonString);
				response = putToServer("contexts/delete/", jsonString);
			}

			afterUpload(response, log, context.getUsn(), context);
			whenContextConflict(context, response);
		}
	}
	
	/**
	 * Handles only conflict replies with code E03003, by passing the server's context from data to
	 * updateConflictTaskContext. Any parse failure is printed.
	 */
	private void whenContextConflict(TaskContext context, Response response)
	{
		if(response == null)
			return;
		
		if(response.isConflict())
		{
			JsonElement jelement = new JsonParser().parse(response.body);
			JsonObject jobject = jelement.getAsJsonObject();
			ParserUtil parserUtil = ParserUtil.getInstance();
			
			String code = parserUtil.getString(jobject, "code");

			if("E03003".equals(code))
			{
				try
				{
					String data = parserUtil.getNodeAsString(jobject, "data");
					TaskContext remoteTaskContext = DoitApp.json().deserialize(data, TaskContext.class);
					DoitApp.persist().taskContextDao.updateConflictTaskContext(context, remoteTaskContext);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each log kind picks one endpoint. Complete and uncomplete share the completed serialization,
	 * and trash and untrash share the trashed one, so only the path tells them apart. A delete
	 * goes to goals/clear. Kinds not listed leave the response null, so afterUpload keeps the log
	 * and whenGoalConflict does nothing.
	 */
	private void uploadGoals() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.goal);

		for(OpLog log : logs)
		{
			Response response = null;
			Goal goal = DoitApp.persist().goalDao.findByUUID(log.getItemId());
			
			if(goal == null)
			{
				Logger.e("uploadGoals uuid : " + log.getItemId() + " is not exist.");
				DoitApp.persist().opLogDao.delete(log);
				continue;
			}

			if(log.isCreate())
			{
				String jsonString = DoitApp.json().serialize(goal);
				Logger.d("create goal Json : " + jsonString);
				response = postToServer("goals", jsonString);
			}
			else if(log.isUpdate())
			{
				String jsonString = DoitApp.json().serialize(goal);
				Logger.d("update goal Json : " + jsonString);
				response = putToServer("goals/update/", jsonString);
			}
			else if(log.isComplete())
			{
				String jsonString = GoalParser.getInstance().serializeForCompleted(goal);
				Logger.d("complete goal Json : " + jsonString);
				response = putToServer("goals/complete/", jsonString);
			}
			else if(log.isUncomplete())
			{
				String jsonString = GoalParser.getInstance().serializeForCompleted(goal);
				Logger.d("uncomplete goal Json : " + jsonString);
				response = putToServer("goals/uncomplete/", jsonString);
			}
			else if(log.isTrash())
			{
				String jsonString = GoalParser.getInstance().serializeForTrashed(goal);
				Logger.d("trash goal Json : " + jsonString);
				response = putToServer("goals/trash/", jsonString);
			}
			else if(log.isUntrash())
			{
				String jsonString = GoalParser.getInstance().serializeForTrashed(goal);
				Logger.d("untrash goal Json : " + jsonString);
				response = putToServer("goals/untrash/", jsonString);
			}
			else if(log.isArchive())
			{
				String jsonString = GoalParser.getInstance().serializeForArchived(goal);
				Logger.d("archive goal Json : " + jsonString);
				response = putToServer("goals/archive/", jsonString);
			}
			else if(log.isDelete())
			{
				String jsonString = GoalParser.getInstance().serializeForDeleted(goal);
				Logger.d("delete goal Json : " + jsonString);
				response = putToServer("goals/clear/", jsonString);
			}

			afterUpload(response, log, goal.getUsn(), goal);
			whenGoalConflict(goal, response);
		}
	}
	
	/**
	 * Handles only conflict replies with code E13003, by passing the server's goal from data to
	 * updateConflictGoal. A parse failure is printed.
	 */
	private void whenGoalConflict(Goal goal, Response response)
	{
		if(response == null)
			return;
		
		if(response.isConflict())
		{
			JsonElement jelement = new JsonParser().parse(response.body);
			JsonObject jobject = jelement.getAsJsonObject();
			ParserUtil parserUtil = ParserUtil.getInstance();
			
			String code = parserUtil.getString(jobject, "code");

			if("E13003".equals(code))
			{
				try
				{
					String data = parserUtil.getNodeAsString(jobject, "data");
					Goal remoteGoal = DoitApp.json().deserialize(data, Goal.class);
					DoitApp.persist().goalDao.updateConflictGoal(goal, remoteGoal);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same mapping as in uploadGoals, except that the project is loaded with findFullByUUID, and
	 * that fuller record is what gets serialized for create and update.
	 */
	private void uploadProjects() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.project);

		for(OpLog log : logs)
		{
			Response response = null;
			Project project = DoitApp.persist().projectDao.findFullByUUID(log.getItemId());
			
			if(project == null)
			{
				Logger.e("updateProjects uuid : " + log.getItemId() + " is not exist.");
				DoitApp.persist().opLogDao.delete(log);
				continue;
			}

			if(log.isCreate())
			{
				String jsonString = DoitApp.json().serialize(project);
				Logger.d("create project Json : " + jsonString);
				response = postToServer("projects", jsonString);
			}
			else if(log.isUpdate())
			{
				String jsonString = DoitApp.json().serialize(project);
				Logger.d("update project Json : " + jsonString);
				response = putToServer("projects/update/", jsonString);
			}
			else if(log.isComplete())
			{
				String jsonString = ProjectParser.getInstance().serializeForCompleted(project);
				Logger.d("complete project Json : " + jsonString);
				response = putToServer("projects/complete/", jsonString);
			}
			else if(log.isUncomplete())
			{
				String jsonString = ProjectParser.getInstance().serializeForCompleted(project);
				Logger.d("uncomplete project Json : " + jsonString);
				response = putToServer("projects/uncomplete/", jsonString);
			}
			else if(log.isTrash())
			{
				String jsonString = ProjectParser.getInstance().serializeForTrashed(project);
				Logger.d("trash project Json : " + jsonString);
				response = putToServer("projects/trash/", jsonString);
			}
			else if(log.isUntrash())
			{
				String jsonString = ProjectParser.getInstance().serializeForTrashed(project);
				Logger.d("untrash project Json : " + jsonString);
				response = putToServer("projects/untrash/", jsonString);
			}
			else if(log.isArchive())
			{
				String jsonString = ProjectParser.getInstance().serializeForArchived(project);
				Logger.d("archive project Json : " + jsonString);
				response = putToServer("projects/archive/", jsonString);
			}
			else if(log.isDelete())
			{
				String jsonString = ProjectParser.getInstance().serializeForDeleted(project);
				Logger.d("delete project Json : " + jsonString);
				response = putToServer("projects/clear/", jsonString);
			}

			afterUpload(response, log, project.getUsn(), project);
			whenProjectConflict(project, response);
		}
	}
	
	/**
	 * Handles only conflict replies with code E02003, by passing the server's project from data to
	 * updateConflictProject. A parse failure is printed.
	 */
	private void whenProjectConflict(Project project, Response response)
	{
		if(response == null)
			return;
		
		if(response.isConflict())
		{
			JsonElement jelement = new JsonParser().parse(response.body);
			JsonObject jobject = jelement.getAsJsonObject();
			ParserUtil parserUtil = ParserUtil.getInstance();
			
			String code = parserUtil.getString(jobject, "code");

			if("E02003".equals(code))
			{
				try
				{
					String data = parserUtil.getNodeAsString(jobject, "data");
					Project remoteProject = DoitApp.json().deserialize(data, Project.class);
					DoitApp.persist().projectDao.updateConflictProject(project, remoteProject);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Create, update and delete each use their own endpoint. Other kinds leave the response null
	 * and keep their log.
	 */
	private void uploadContacts() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.contact);

		for(OpLog log : logs)
		{
			Response response = null;
			Contact contact = DoitApp.persist().contactDao.findByUUID(log.getItemId());
			
			if(contact == null)
			{
				Logger.e("upload contact uuid : " + log.getItemId() + " is not exist.");
				DoitApp.persist().opLogDao.delete(log);
				continue;
			}

			if(log.isCreate())
			{
				String jsonString = DoitApp.json().serialize(contact);
				Logger.d("create contact Json : " + jsonString);
				response = postToServer("contacts", jsonString);
			}
			else if(log.isUpdate())
			{
				String jsonString = DoitApp.json().serialize(contact);
				Logger.d("update contact Json : " + jsonString);
				response = putToServer("contacts/update/", jsonString);
			}
			else if(log.isDelete())
			{
				String jsonString = ContactParser.getInstance().serializeForDeleted(contact);
				Logger.d("delete contact Json : " + jsonString);
				response = putToServer("contacts/delete/", jsonString);
			}

			afterUpload(response, log, contact.getUsn(), contact);
		}
	}

	/**
	 * Tasks are looked up by uuid plus the log's extra id as the repeat number, so each repeat
	 * instance is sent on its own. For complete, uncomplete, trash, untrash, archive and delete,
	 * the log is deleted without a request when the task's current state no longer matches the
	 * queued action.
	 */
	private void uploadTasks() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.task);

		for(OpLog log : logs)
		{
			Response response = null;
			Task task = DoitApp.persist().taskDao.findFullByUUIDAndRepeatNo(log.getItemId(), log.getExtraId());
			
			if(task == null)
			{
				Logger.e("uploadTasks uuid : " + log.getItemId() + ", repeatNo : " + log.getExtraId() + " is not exist.");
				DoitApp.persist().opLogDao.delete(log);
				continue;
			}

			if(log.isCreate())
			{
				String jsonString = DoitApp.json().serialize(task);
				Logger.d("create task Json : " + jsonString);
				response = postToServer("tasks", jsonString);
			}
			else if(log.isUpdate())
			{
				String jsonString = DoitApp.json().serialize(task);
				Logger.d("update task Json : " + jsonString);
				response = putToServer("tasks/update", jsonString);
			}
			else if(log.isComplete())
			{
				// For example, a complete log for a task whose completed value is now null is
				// deleted, and nothing is sent.
				if(task.getCompleted() == null)
				{
					DoitApp.persist().opLogDao.delete(log);
					continue;
				}

				String jsonString = TaskParser.getInstance().serializeForCompleted(task);
				Logger.d("complete task Json : " + jsonString);
				response = putToServer("tasks/complete", jsonString);
			}
			else if(log.isUncomplete())
			{
				if(task.getCompleted() != null)
				{
					DoitApp.persist().opLogDao.delete(log);
					continue;
				}

				String jsonString = TaskParser.getInstance().serializeForCompleted(task);
				Logger.d("uncomplete task Json : " + jsonString);
				response = putToServer("tasks/uncomplete", jsonString);
			}
			else if(log.isTrash())
			{
				if(task.getTrashed() == null)
				{
					DoitApp.persist().opLogDao.delete(log);
					continue;
				}

				String jsonString = TaskParser.getInstance().serializeForTrashed(task);
				Logger.d("trash task Json : " + jsonString);
				response = putToServer("tasks/trash", jsonString);
			}
			else if(log.isUntrash())
			{
				if(task.getTrashed() != null)
				{
					DoitApp.persist().opLogDao.delete(log);
					continue;
				}

				String jsonString = TaskParser.getInstance().serializeForTrashed(task);
				Logger.d("untrash task Json : " + jsonString);
				response = putToServer("tasks/untrash", jsonString);
			}
			else if(log.isArchive())
			{
				if(task.getArchived() == null)
				{
					DoitApp.persist().opLogDao.delete(log);
					continue;
				}

				String jsonString = TaskParser.getInstance().serializeForArchived(task);
				Logger.d("archive task Json : " + jsonString);
				response = putToServer("tasks/archive", jsonString);
			}
			else if(log.isHide())
			{
				// Hiding has no endpoint or state check of its own. The whole task goes to the
				// update endpoint.
				String jsonString = DoitApp.json().serialize(task);
				Logger.d("hide task Json : " + jsonString);
				response = putToServer("tasks/update", jsonString);
			}
			else if(log.isDelete())
			{
				if(task.getDeleted() == null)
				{
					DoitApp.persist().opLogDao.delete(log);
					continue;
				}

				String jsonString = TaskParser.getInstance().serializeForDeleted(task);
				Logger.d("delete task Json : " + jsonString);
				response = putToServer("tasks/clear", jsonString);
			}

			afterUpload(response, log, task.getUsn(), task);
		}
	}

	/**
	 * A delete uses the trashed serialization but goes to the subtasks/delete path.
	 */
	private void uploadSubtasks() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.subtask);

		for(OpLog log : logs)
		{
			Response response = null;
			SubTask subtask = DoitApp.persist().subTaskDao.findByUUID(log.getItemId());
			
			if(subtask == null)
			{
				Logger.e("uploadSubtasks uuid : " + log.getItemId() + " is not exist.");
				DoitApp.persist().opLogDao.delete(log);
				continue;
			}

			if(log.isCreate())
			{
				String jsonString = DoitApp.json().serialize(subtask);
				Logger.d("create subtask Json : " + jsonString);
				response = postToServer("subtasks", jsonString);
			}
			else if(log.isUpdate())
			{
				String jsonString = DoitApp.json().serialize(subtask);
				Logger.d("update subtask Json : " + jsonString);
				response = putToServer("subtasks/update/", jsonString);
			}
			else if(log.isComplete())
			{
				String jsonString = SubTaskParser.getInstance().serializeForCompleted(subtask);
				Logger.d("complete subtask Json : " + jsonString);
				response = putToServer("subtasks/complete/", jsonString);
			}
			else if(log.isUncomplete())
			{
				String jsonString = SubTaskParser.getInstance().serializeForCompleted(subtask);
				Logger.d("uncomplete subtask Json : " + jsonString);
				response = putToServer("subtasks/uncomplete/", jsonString);
			}
			else if(log.isDelete())
			{
				String jsonString = SubTaskParser.getInstance().serializeForTrashed(subtask);
				Logger.d("delete subtask Json : " + jsonString);
				response = putToServer("subtasks/delete/", jsonString);
			}

			afterUpload(response, log, subtask.getUsn(), subtask);
		}
	}
	
	/**
	 * Only create logs are sent. Logs of other kinds reach afterUpload with a null response and
	 * stay queued.
	 */
	private void uploadComments() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.taskcomment);
		
		for(OpLog log : logs)
		{
			Response response = null;
			TaskComment comment = DoitApp.persist().taskCommentDao.findByUUID(log.getItemId());
			
			if(comment == null)
			{
				Logger.e("uploadComments uuid : " + log.getItemId() + " is not exist.");
				DoitApp.persist().opLogDao.delete(log);
				continue;
			}
			
			if(log.isCreate())
			{
				String jsonString = DoitApp.json().serialize(comment);
				Logger.d("create comment Json : " + jsonString);
				response = postToServer("comments", jsonString);
			}
			
			afterUpload(response, log, comment.getUsn(), comment);
		}
	}

	/**
	 * Update and delete are sent with a PUT. A log whose notice no longer exists is deleted
	 * without any message.
	 */
	private void uploadNotices() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.notice);

		for(OpLog log : logs)
		{
			Response response = null;
			Notice notice = DoitApp.persist().noticeDao.findByUUID(log.getItemId());
			
			if(notice == null)
			{
				DoitApp.persist().opLogDao.delete(log);
				continue;
			}

			if(log.isUpdate())
			{
				String jsonString = DoitApp.json().serialize(notice);
				Logger.d("notice Json : " + jsonString);
				response = putToServer("notices/update/", jsonString);
			}
			else if(log.isDelete())
			{
				String jsonString = NoticeParser.getInstance().serializeForDeleted(notice);
				Logger.d("delete notice Json : " + jsonString);
				response = putToServer("notices/delete/", jsonString);
			}

			afterUpload(response, log, notice.getUsn(), notice);
		}
	}

	/**
	 * afterUpload is called inside each branch. Logs of any other kind are therefore skipped
	 * without a request and stay queued.
	 */
	private void uploadDailyReviews() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.daily_review);

		for(OpLog log : logs)
		{
			Response response = null;
			DailyReview dailyReview = DoitApp.persist().dailyReviewDao.findByUUID(log.getItemId());
			
			if(dailyReview == null)
			{
				// daily review uuid is not exist in local database
				DoitApp.persist().opLogDao.delete(log);
				continue;
			}

			if(log.isCreate())
			{
				String jsonString = DoitApp.json().serialize(dailyReview);
				Logger.d("create dailyreview Json : " + jsonString);
				response = postToServer("daily_reviews", jsonString);

				afterUpload(response, log, dailyReview.getUsn(), dailyReview);
			}
			else if(log.isUpdate())
			{
				String jsonString = DoitApp.json().serialize(dailyReview);
				Logger.d("update dailyreview Json : " + jsonString);
				response = putToServer("daily_reviews/update", jsonString);

				afterUpload(response, log, dailyReview.getUsn(), dailyReview);
			}
		}
	}

	/**
	 * Only create logs are examined. The missing-row check sits inside that branch, so logs of
	 * other kinds are never looked up.
	 */
	private void uploadAgentErrors() throws DoitConnectionException, DoitReSyncException
	{
		ArrayList<OpLog> logs = DoitApp.persist().opLogDao.findLogsByItemType(ItemType.agenterror);

		for(OpLog log : logs)
		{
			Response response = null;

			if(log.isCreate())
			{
				AgentError agentError = DoitApp.persist().agentErrorDao.findByUUID(log.getItemId());
				
				if(agentError == null)
				{
					// agent error uuid is not exist in local database
					DoitApp.persist().opLogDao.delete(log);
					continue;
				}

				String jsonString = DoitApp.json().serialize(agentError);
				response = postToServer("aes", jsonString);

				afterUpload(response, log, agentError.getUsn(), agentError);
			}
		}
	}
	
	/**
	 * A null response keeps the log for a later sync. Success and error replies delete the log and
	 * record a sync log, while any other reply keeps it. After a success, the returned usn is
	 * written to the entity and can advance the local max USN. After a USN mismatch, the server's
	 * current usn decides whether this sync starts over.
	 */
	private void afterUpload(Response response, OpLog log, long usn, BaseEntity entity)
	{
		if(response == null)
			return;
		
		Logger.d("afterUpload response code : " + response.code);
		
		if(response.isSucces() || response.isError())
		{
			DoitApp.persist().opLogDao.delete(log);
			saveSyncLog(response, entity);
		}

		if(isSuccess(response))
		{
			// If the success body has no usn, the entity and the max USN are left unchanged.
			Long lastUsn = getUsnAfterUploadSuccess(response);

			if(lastUsn != null)
			{
				updateEntityUsn(entity, lastUsn);
				updateMaxUsnAfterUploadSuccess(lastUsn);
			}
		}
		else if(isUsnNotMatch(response))
		{
			Long lastUsn = getUsnAfterUploadFailed(response);
			
			if(lastUsn == null)
				return;

			// The local copy already covers the server's usn, so the entity takes that usn before
			// the resync. For example, an entity usn of 30, a server usn of 35 and a local max of
			// 40 lead to the entity getting 35 and the throw.
			if(DoitApp.getMaxUSN() >= lastUsn)
			{
				updateEntityUsn(entity, lastUsn);
				throw new DoitReSyncException(response.body);
			}
			else if(lastUsn > usn)
			{
				// The server holds a newer version than the entity's own usn, so the resync
				// downloads it first. For example, with a local max of 33 and a server usn of 35
				// against an entity usn of 30, the entity is left unchanged and the resync is
				// thrown. If neither branch applies, the method just returns.
				throw new DoitReSyncException(response.body);
			}
		}
	}
	
	/**
	 * Routes the update to the DAO for the entity's runtime type. Tasks are updated by uuid and
	 * repeat number together. Any type without a branch here, such as DPurchase or AgentError, is
	 * left unchanged.
	 */
	private void updateEntityUsn(BaseEntity entity, Long usn)
	{
		if(entity instanceof User)
		{
			DoitApp.persist().userDao.updateUsn(entity.getUuid(), usn);
		}
		else if(entity instanceof Box)
		{
			DoitApp.persist().boxDao.updateUsn(entity.getUuid(), usn);
		}
		else if(entity instanceof Filter)
		{
			DoitApp.persist().filterDao.updateUsn(entity.getUuid(), usn);
		}
		else if(entity instanceof Tag)
		{
			DoitApp.persist().tagDao.updateUsn(entity.getUuid(), usn);
		}
		else if(entity instanceof TaskContext)
		{
			DoitApp.persist().taskContextDao.updateUsn(entity.getUuid(), usn);
		}
		else if(entity instanceof Project)
		{
			DoitApp.persist().projectDao.updateUsn(entity.getUuid(), usn);
		}
		else if(entity instanceof Goal)
		{
			DoitApp.persist().goalDao.updateUsn(entity.getUuid(), usn);
		}
		else if(entity instanceof Task)
		{
			Task task = (Task)entity;
			DoitApp.persist().taskDao.updateUsn(task.getUuid(), task.getRepeatNo(), usn);
		}
		else if(entity instanceof SubTask)
		{
			DoitApp.persist().subTaskDao.updateUsn(entity.getUuid(), usn);
		}
		else if(entity instanceof TaskComment)
		{
			DoitApp.persist().taskCommentDao.updateUsn(entity.getUuid(), usn);
		}
		else if(entity instanceof Notice)
		{
			DoitApp.persist().noticeDao.updateUsn(entity.getUuid(), usn);
		}
		else if(entity instanceof DailyReview)
		{
			DoitApp.persist().dailyReviewDao.updateUsn(entity.getUuid(), usn);
		}
		else if(entity instanceof Contact)
		{
			DoitApp.persist().contactDao.updateUsn(entity.getUuid(), usn);
		}
	}
	
	/**
	 * Reads the top-level usn of a success body. An empty body or a missing field gives null, and
	 * afterUpload then skips the USN update.
	 */
	private Long getUsnAfterUploadSuccess(Response response)
	{
		if(response == null || StringUtils.isEmpty(response.body))
			return null;
		
		JsonElement jelement = new JsonParser().parse(response.body);
		JsonObject jobject = jelement.getAsJsonObject();
		
		if(jobject.has("usn"))
		{
			ParserUtil parserUtil = ParserUtil.getInstance();
			Long lastUsn = parserUtil.getLong(jobject, "usn");
			
			return lastUsn;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Reads usn from the data object of a mismatch reply. If data or its usn is absent, the result
	 * is null and afterUpload returns without a resync.
	 */
	private Long getUsnAfterUploadFailed(Response response)
	{
		if(response == null || StringUtils.isEmpty(response.body))
			return null;
		
		JsonElement jelement = new JsonParser().parse(response.body);
		JsonObject jobject = jelement.getAsJsonObject();
		
		if(jobject.has("data"))
		{
			JsonObject data = jobject.getAsJsonObject("data");

			if(data.has("usn"))
			{
				ParserUtil parserUtil = ParserUtil.getInstance();
				Long lastUsn = parserUtil.getLong(data, "usn");
				return lastUsn;
			}
		}
		
		return null;
	}
	
	/**
	 * @return the "code" field of the response body, or null if there is no body.
	 */
	private String getDoitErrorCode(Response response)
	{
		if(response == null || StringUtils.isEmpty(response.body))
			return null;
		
		JsonElement jelement = new JsonParser().parse(response.body);
		JsonObject jobject = jelement.getAsJsonObject();
		
		ParserUtil parserUtil = ParserUtil.getInstance();
		return parserUtil.getString(jobject, "code");
	}

	private boolean isSuccess(Response response)
	{
		return (response != null && response.isSucces());
	}
	
	/**
	 * A null response counts as failed, which is what lets checkPassword's finally block clear
	 * credentials after an exception.
	 */
	private boolean isFailed(Response response)
	{
		return !isSuccess(response);
	}
	
	/**
	 * A conflict reply whose body code is E906. The body is parsed only after isConflict holds,
	 * because the && stops early.
	 */
	private boolean isUsnNotMatch(Response response)
	{
		boolean isConflict = (response != null && response.isConflict());
		return isConflict && "E906".equals(getDoitErrorCode(response));
	}
	
	/**
	 * The local max USN moves only when the new usn is exactly one past it. For example, a local
	 * max of 40 and a returned usn of 41 save 41. A returned usn of 45 is not saved, so the next
	 * pull still starts from 40 and fetches the gap.
	 */
	private void updateMaxUsnAfterUploadSuccess(long usn)
	{
		if(usn == (DoitApp.getMaxUSN() + 1))
		{
			PrefUtils.saveMaxUSN(usn);
		}
	}

	/**
	 * Builds the full URL from the config's API path. A DoitConnectionException from here reaches
	 * upload(), which stops the remaining upload steps.
	 */
	private Response putToServer(String restApi, String jsonString) throws DoitConnectionException
	{
		return mHttpApi.doHttpPut(getAPIUrl(restApi), jsonString);
	}
	
	private Response postToServer(String restApi, String jsonString) throws DoitConnectionException
	{
		return mHttpApi.doHttpPost(getAPIUrl(restApi), jsonString);
	}

	/**
	 * Encodes the bitmap as PNG, for which Android ignores the quality argument. It wraps the
	 * bytes in a multipart body named avatar.png and sends them. Any exception, including one
	 * caused by a null bitmap, is printed and turned into null, and afterUpload treats null as a
	 * reason to keep the log.
	 */
	private Response postImageToServer(String restApi, Bitmap image) throws DoitConnectionException
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 0, bos);
			byte[] data = bos.toByteArray();
			ByteArrayBody photoBody = new ByteArrayBody(data, "avatar.png");
	
			return mHttpApi.sendFile(getAPIUrl(restApi), photoBody);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Plain concatenation with the config's API path, so query strings such as those built by
	 * buildDownloadUrl pass through unchanged.
	 */
	private String getAPIUrl(String url) 
	{
		return mApiConfig.getAPIPath() + url;
	}
	
	/**
	 * A success reply records one general success entry. An error reply is recorded per entity,
	 * with its log type, the repeat number for tasks and the body's code. If no entity is given,
	 * as for downloads and checkout, the error is dropped.
	 */
	private void saveSyncLog(Response response, BaseEntity entity)
	{
		if(response == null)
			return;
		
		LastSyncLogDao lastSyncLogDao = DoitApp.persist().lastSyncLogDao;
		
		if(response.isSucces())
		{
			lastSyncLogDao.saveSuccessLog();
		}
		else if(response.isError())
		{
			if(entity == null)
				return;

			String uuid = entity.getUuid();
			SyncLogType syncLogType = getSyncLogType(entity);
			String repeatNo = null;
			
			if(entity instanceof Task)
			{
				repeatNo = ((Task)entity).getRepeatNo();
			}
			
			String errorCode = getDoitErrorCode(response);
			lastSyncLogDao.saveErrorLog(uuid, repeatNo, syncLogType, errorCode);
		}
	}
	
	/**
	 * Maps the entity's runtime type to a log type. A type without a branch logs a message and
	 * returns null.
	 */
	private SyncLogType getSyncLogType(BaseEntity entity)
	{
		SyncLogType syncLogType = null;
		
		if(entity instanceof User)
		{
			syncLogType = SyncLogType.USER;
		}
		else if(entity instanceof Box)
		{
			syncLogType = SyncLogType.BOX;
		}
		else if(entity instanceof Filter)
		{
			syncLogType = SyncLogType.FILTER;
		}
		else if(entity instanceof Tag)
		{
			syncLogType = SyncLogType.TAG;
		}
		else if(entity instanceof TaskContext)
		{
			syncLogType = SyncLogType.CONTEXT;
		}
		else if(entity instanceof Project)
		{
			syncLogType = SyncLogType.PROJECT;
		}
		else if(entity instanceof Goal)
		{
			syncLogType = SyncLogType.GOAL;
		}
		else if(entity instanceof Task)
		{
			syncLogType = SyncLogType.TASK;
		}
		else if(entity instanceof SubTask)
		{
			syncLogType = SyncLogType.SUB_TASK;
		}
		else if(entity instanceof TaskComment)
		{
			syncLogType = SyncLogType.TASK_COMMENT;
		}
		else if(entity instanceof Notice)
		{
			syncLogType = SyncLogType.NOTICE;
		}
		else if(entity instanceof DailyReview)
		{
			syncLogType = SyncLogType.DAILY_REVIEW;
		}
		else if(entity instanceof Contact)
		{
			syncLogType = SyncLogType.CONTACT;
		}
		else if(entity instanceof DPurchase)
		{
			syncLogType = SyncLogType.PURCHASE;
		}
		else
		{
			Logger.e("please define sync log type.");
		}
		
		return syncLogType;
	}

}
