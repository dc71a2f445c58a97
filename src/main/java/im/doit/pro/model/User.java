/*
 * Holds one user's profile, locale, billing and reminder settings as a plain data object that Gson
 * turns to and from JSON. Fields marked @Expose are the ones a Gson built to require that
 * annotation will handle, and @SerializedName gives their snake_case keys. Three values have two
 * forms: dailyPlanningTime and dailyReviewTime are JSON array text with parsed list caches, and
 * jsonEvernote is JSON text for an Evernote object. Each getter parses through DoitApp.json() on
 * first use, and each matching setter clears the cached form so the next get parses the new text.
 */
package im.doit.pro.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.JsonKey;
import im.doit.pro.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * userEO
 * 
 */
public class User extends BaseEntity {

	
	/**
	 * Fixed so that serialized User objects stay readable as long as this value is not changed.
	 */
	private static final long serialVersionUID = 9022323018922848183L;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLowerEmail() {
		return lowerEmail;
	}

	public void setLowerEmail(String lowerEmail) {
		this.lowerEmail = lowerEmail;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getLowerAccount() {
		return lowerAccount;
	}

	public void setLowerAccount(String lowerAccount) {
		this.lowerAccount = lowerAccount;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getWeekStart() {
		return weekStart;
	}

	public void setWeekStart(String weekStart) {
		this.weekStart = weekStart;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public double getOffset() {
		return offset;
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public Calendar getPayStartAt() {
		return payStartAt;
	}

	public void setPayStartAt(Calendar payStartAt) {
		this.payStartAt = payStartAt;
	}

	public Calendar getPayEndAt() {
		return payEndAt;
	}

	public void setPayEndAt(Calendar payEndAt) {
		this.payEndAt = payEndAt;
	}

	public String getEmailToTaskAddress() {
		return emailToTaskAddress;
	}

	public void setEmailToTaskAddress(String emailToTaskAddress) {
		this.emailToTaskAddress = emailToTaskAddress;
	}

	public int getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(int timeFormat) {
		this.timeFormat = timeFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	
	public String getGoogleCalendar() {
		return googleCalendar;
	}

	public void setGoogleCalendar(String googleCalendar) {
		this.googleCalendar = googleCalendar;
	}

	public String getDoitToken() {
		return doitToken;
	}

	public void setDoitToken(String doitToken) {
		this.doitToken = doitToken;
	}

	
	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public Calendar getDeleted() {
		return deleted;
	}

	public void setDeleted(Calendar deleted) {
		this.deleted = deleted;
	}

	public Calendar getBirthday() {
		return birthday;
	}

	public void setBirthday(Calendar birthday) {
		this.birthday = birthday;
	}

	public boolean isRemindDailyPlan() {
		return remindDailyPlan;
	}

	public void setRemindDailyPlan(boolean remindDailyPlan) {
		this.remindDailyPlan = remindDailyPlan;
	}

	public boolean isRemindDailyReview() {
		return remindDailyReview;
	}

	public void setRemindDailyReview(boolean remindDailyReview) {
		this.remindDailyReview = remindDailyReview;
	}

	public String getDailyPlanningTime() {
		return dailyPlanningTime;
	}

	/**
	 * Parses lazily: only when the cache is reported empty and the text is non-empty. For example,
	 * the text ["08:00","21:30"] becomes a two-element list that later calls return without
	 * parsing again. When the text is empty and nothing is cached, the cache is returned as it
	 * stands, which may be null.
	 */
	public ArrayList<String> getDailyPlanningTimes() {
		if (CollectionUtils.isEmpty(dailyPlanningTimes)&&StringUtils.isNotEmpty(dailyPlanningTime))
			dailyPlanningTimes=DoitApp.json().deserialize(dailyPlanningTime, ArrayList.class);
		return dailyPlanningTimes;
	}

	/**
	 * Clearing the list is required, because the getter only reparses when the cache is empty and
	 * would otherwise keep returning the old times after the text changes.
	 */
	public void setDailyPlanningTime(String dailyPlanningTime) {
		this.dailyPlanningTime = dailyPlanningTime;
		this.dailyPlanningTimes=null;
	}

	public String getDailyReviewTime() {
		return dailyReviewTime;
	}

	/**
	 * Drops the parsed list for the same reason as setDailyPlanningTime, so getDailyReviewTimes
	 * rebuilds it from the new text.
	 */
	public void setDailyReviewTime(String dailyReviewTime) {
		this.dailyReviewTime = dailyReviewTime;
		this.dailyReviewTimes=null;
	}

	/**
	 * Works the same way as getDailyPlanningTimes: the text is parsed into an ArrayList only when
	 * the cache is empty and the text is non-empty.
	 */
	public ArrayList<String> getDailyReviewTimes() {
		if (CollectionUtils.isEmpty(dailyReviewTimes)&&StringUtils.isNotEmpty(dailyReviewTime))
			dailyReviewTimes=DoitApp.json().deserialize(dailyReviewTime, ArrayList.class);
		return dailyReviewTimes;
	}

	public String getWeeklyReviewTime() {
		return weeklyReviewTime;
	}

	public void setWeeklyReviewTime(String weeklyReviewTime) {
		this.weeklyReviewTime = weeklyReviewTime;
	}

	public int getWeeklyReviewDay() {
		return weeklyReviewDay;
	}

	public void setWeeklyReviewDay(int weeklyReviewDay) {
		this.weeklyReviewDay = weeklyReviewDay;
	}

	public String getWorkingStartTime() {
		return workingStartTime;
	}

	public void setWorkingStartTime(String workingStartTime) {
		this.workingStartTime = workingStartTime;
	}

	public String getWorkingEndTime() {
		return workingEndTime;
	}

	public void setWorkingEndTime(String workingEndTime) {
		this.workingEndTime = workingEndTime;
	}

	public String getLunchBreakStartTime() {
		return lunchBreakStartTime;
	}

	public void setLunchBreakStartTime(String lunchBreakStartTime) {
		this.lunchBreakStartTime = lunchBreakStartTime;
	}

	public String getLunchBreakEndTime() {
		return lunchBreakEndTime;
	}

	public void setLunchBreakEndTime(String lunchBreakEndTime) {
		this.lunchBreakEndTime = lunchBreakEndTime;
	}

	public boolean isPlanReviewRemindOnWeekends() {
		return planReviewRemindOnWeekends;
	}

	public void setPlanReviewRemindOnWeekends(boolean planReviewRemindOnWeekends) {
		this.planReviewRemindOnWeekends = planReviewRemindOnWeekends;
	}

	public String getAvatarId() {
		return avatarId;
	}

	public void setAvatarId(String avatarId) {
		this.avatarId = avatarId;
	}

	public Bitmap getAvatar() {
		return avatar;
	}

	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}
	
	public String getRemind() {
		return remind;
	}

	public void setRemind(String remind) {
		this.remind = remind;
	}
	
	public String getSetting() {
		return setting;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}
	
	public String getJsonEvernote() {
		return jsonEvernote;
	}

	/**
	 * Setting the raw text clears the parsed object, so getEvernote builds a new one from this
	 * text on its next call.
	 */
	public void setJsonEvernote(String jsonEvernote) {
		this.jsonEvernote = jsonEvernote;
		this.evernote=null;
	}

	/**
	 * Unlike the list getters, this rebuilds only when evernote is null, so a parsed object is
	 * reused until setJsonEvernote or setEvernote replaces it.
	 */
	public Evernote getEvernote() {
		if (StringUtils.isNotEmpty(jsonEvernote)&&evernote==null)
			evernote=DoitApp.json().deserialize(jsonEvernote,Evernote.class);
		return evernote;
	}

	/**
	 * Writes both forms at once, keeping jsonEvernote in step with the object, so toString and
	 * anything that reads the text see the same data.
	 */
	public void setEvernote(Evernote evernote) {
		this.evernote = evernote;
		this.jsonEvernote=DoitApp.json().serialize(evernote);
	}

	/**
	 * Prints jsonEvernote under the label evernote and ends with uuid, created, updated and usn,
	 * which are inherited from BaseEntity.
	 */
	@Override
	public String toString() {
		return "User [email=" + email + ", lowerEmail=" + lowerEmail
				+ ", account=" + account + ", lowerAccount=" + lowerAccount
				+ ", nickname=" + nickname + ", gender=" + gender
				+ ", language=" + language + ", weekStart=" + weekStart
				+ ", timezone=" + timezone + ", offset=" + offset
				+ ", payType=" + payType + ", payStartAt=" + payStartAt
				+ ", payEndAt=" + payEndAt + ", emailToTaskAddress="
				+ emailToTaskAddress + ", timeFormat=" + timeFormat
				+ ", dateFormat=" + dateFormat + ", doitToken=" + doitToken
				+ ", provider=" + provider + ", deleted=" + deleted
				+ ", birthday=" + birthday + ", remindDailyPlan="
				+ remindDailyPlan + ", remindDailyReview=" + remindDailyReview
				+ ", weeklyReviewTime=" + weeklyReviewTime + ", weeklyReviewDay="
				+ weeklyReviewDay + ", workingStartTime=" + workingStartTime
				+ ", workingEndTime=" + workingEndTime + ", lunchBreakStartTime="
				+ lunchBreakStartTime + ", lunchBreakEndTime=" + lunchBreakEndTime
				+ ", planReviewRemindOnWeekends=" + planReviewRemindOnWeekends
				+ ", avatarId=" + avatarId + ", evernote=" + jsonEvernote
				+ ", dailyPlanningTime=" + dailyPlanningTime
				+ ", dailyReviewTime=" + dailyReviewTime + ", googleCalendar="
				+ googleCalendar + ", remind=" + remind + ", setting="
				+ setting + ", avatar=" + avatar 
				+ ", dailyPlanningTimes="
				+ dailyPlanningTimes + ", dailyReviewTimes=" + dailyReviewTimes
				+ ", uuid=" + uuid + ", created=" + created + ", updated="
				+ updated + ", usn=" + usn + "]";
	}

	/**
	 * The two values this class defines for gender; setGender accepts any string and does not
	 * check it against them.
	 */
	public static final String GENDER_MALE = "male";
	public static final String GENDER_FEMALE = "female";
	@Expose
	private String email;
	@Expose
	@SerializedName("lower_email")
	private String lowerEmail;
	@Expose
	private String account;
	@Expose
	@SerializedName("lower_account")
	private String lowerAccount;
	@Expose
	private String nickname;
	@Expose
	private String gender;
	@Expose
	private String language;
	@Expose
	@SerializedName("week_start")
	private String weekStart;
	@Expose
	private String timezone;
	/**
	 * Stored as a double, so fractional values can be held here, unlike the int fields below.
	 */
	@Expose
	private double offset;
	@Expose
	@SerializedName("pay_type")
	private String payType;
	@Expose
	@SerializedName("pay_start_at")
	private Calendar payStartAt;
	@Expose
	@SerializedName("pay_end_at")
	private Calendar payEndAt;
	@Expose
	@SerializedName("email_to_task_address")
	private String emailToTaskAddress;
	/**
	 * An int, while dateFormat is a free-form string; the two are set separately and nothing here
	 * links them.
	 */
	@Expose
	@SerializedName("time_format")
	private int timeFormat;
	@Expose
	@SerializedName("date_format")
	private String dateFormat;
	@Expose
	@SerializedName("doit_token")
	private String doitToken;
	@Expose
	private String provider;
	@Expose
	private Calendar deleted;
	@Expose
	private Calendar birthday;
	@Expose
	@SerializedName("remind_daily_plan")
	private boolean remindDailyPlan;
	@Expose
	@SerializedName("remind_daily_review")
	private boolean remindDailyReview;
	@Expose
	@SerializedName("weekly_review_time")
	private String weeklyReviewTime;
	@Expose
	@SerializedName("weekly_review_day")
	private int weeklyReviewDay;
	@Expose
	@SerializedName("working_start_time")
	private String workingStartTime;
	@Expose
	@SerializedName("working_end_time")
	private String workingEndTime;
	@Expose
	@SerializedName("lunch_break_start_time")
	private String lunchBreakStartTime;
	@Expose
	@SerializedName("lunch_break_end_time")
	private String lunchBreakEndTime;
	@Expose
	@SerializedName("plan_review_remind_on_weekends")
	private boolean planReviewRemindOnWeekends;
	@Expose
	@SerializedName("avatar_id")
	private String avatarId;
	private String jsonEvernote;
	/**
	 * JSON array text from which getDailyPlanningTimes builds its list; it is not exposed itself,
	 * so only the parsed list appears in outgoing JSON.
	 */
	private String dailyPlanningTime;
	/**
	 * JSON array text behind getDailyReviewTimes; it is handled the same way as dailyPlanningTime.
	 */
	private String dailyReviewTime;
	private String googleCalendar;
	private String remind;
	private String setting;
	private Bitmap avatar;
	/**
	 * Written on output but skipped on input, so after reading JSON this stays null until
	 * getEvernote parses jsonEvernote.
	 */
	@Expose(deserialize = false)
	private Evernote evernote;
	/**
	 * These are caches derived from dailyPlanningTime and dailyReviewTime. They are reset by the
	 * matching setters and rebuilt on demand. Like evernote, they are written out but not read.
	 */
	@Expose(deserialize = false)
	@SerializedName(JsonKey.DAILY_PLANNING_TIME)
	private ArrayList<String> dailyPlanningTimes;
	/**
	 * Sent under the key JsonKey.DAILY_REVIEW_TIME, so outgoing JSON carries this parsed list in
	 * place of the raw dailyReviewTime text.
	 */
	@Expose(deserialize = false)
	@SerializedName(JsonKey.DAILY_REVIEW_TIME)
	private ArrayList<String> dailyReviewTimes;
}
