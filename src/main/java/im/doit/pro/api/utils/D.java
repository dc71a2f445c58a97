/*
 * Holds the server bases and relative API paths used by the client. The website base and the
 * sign-in pages switch between two server families according to the saved server preference. The
 * remaining paths are fixed strings that are joined to a base elsewhere.
 */
package im.doit.pro.api.utils;

import im.doit.pro.utils.PrefUtils;

public class D {
    /**
     * A fixed bug report address that stays the same whichever server is chosen.
     */
    public static final String REPORT_BUG_TO_DOIT_EMAIL_ADDRESS = "bug@tasks-cn.example";

    /**
     * True only when the saved server preference is exactly "china". The literal is the receiver,
     * so a null preference gives false instead of throwing.
     */
    public static boolean isCn() {
        return "china".equals(PrefUtils.getServer());
    }

    /**
     * The preference is read on each call, so a change of server is reflected here right away.
     */
    public static String getWebSiteUrl(){
        if (isCn()) {
            return "https://tasks-cn.example";
        } else {
            return "https://tasks-intl.example";
        }
    }

    /**
     * Base for the sign-in pages below, chosen the same way as getWebSiteUrl.
     */
    public static String getWebUrl(){
        if (isCn()) {
            return "https://i.tasks-cn.example";
        } else {
            return "https://i.tasks-intl.example";
        }
    }

    /**
     * These three are static finals computed once during class initialization. They keep the
     * server that was chosen when D was first loaded, even if the preference changes later. The
     * login address ends in offset= so that a value can be appended to it.
     */
    public static final String GOOGLE_LOGIN_ADDRESS = getWebUrl() +"/auth/google?type=client&offset=";
    public static final String GOOGLE_LOGIN_SUCCESS = getWebUrl() +"/auth/client/success?";
    public static final String GOOGLE_LOGIN_FAILURE = getWebUrl() +"/auth/client/failure";

    public static final String AGENT_ERROR = "aes";

    // Feedback
    public static final String FEEDBACK_CHINA = "https://help.tasks-cn.example/api/1/feedback";
    /**
     * The feedback endpoints are full URLs, one per server family; the choice between them is made
     * where they are used.
     */
    public static final String FEEDBACK_INTEL = "https://help.tasks-intl.example/api/1/feedback";

    // Latest Version
    public static final String VERSION_REGIONAL = "versions/android";
    /**
     * There are separate version paths for the regional and the international builds.
     */
    public static final String VERSION_INTL = "versions/android_intl";

    // Auth..
    public static final String USERS_LOGIN = "users/login";
    public static final String USERS_GOOGLE_LOGIN = "users/google/login";

    // Tasks
    public static final String TASKS = "tasks";
    /**
     * Task paths carry no trailing slash, while most project, goal, subtask, tag, context, notice
     * and contact paths end in one. Keep that difference in mind when joining further segments.
     */
    public static final String TASKS_UPDATE = "tasks/update";
    public static final String TASKS_COMPLETE = "tasks/complete";
    public static final String TASKS_UNCOMPLETE = "tasks/uncomplete";

    public static final String TASKS_TRASH = "tasks/trash";
    public static final String TASKS_UNTRASH = "tasks/untrash";

    public static final String TASKS_CLEAR = "tasks/clear";

    public static final String TASKS_ARCHIVE = "tasks/archive";

    // Projects
    public static final String PROJECTS = "projects";
    /**
     * Project actions mirror the task actions but end with a slash.
     */
    public static final String PROJECTS_UPDATE = "projects/update/";
    public static final String PROJECTS_COMPLETE = "projects/complete/";
    public static final String PROJECTS_UNCOMPLETE = "projects/uncomplete/";

    public static final String PROJECTS_TRASH = "projects/trash/";
    public static final String PROJECTS_UNTRASH = "projects/untrash/";

    public static final String PROJECTS_CLEAR = "projects/clear/";

    public static final String PROJECTS_ARCHIVE = "projects/archive/";

    // Goals
    public static final String GOALS = "goals";
    public static final String GOALS_UPDATE = "goals/update/";
    public static final String GOALS_COMPLETE = "goals/complete/";
    public static final String GOALS_UNCOMPLETE = "goals/uncomplete/";

    public static final String GOALS_TRASH = "goals/trash/";
    public static final String GOALS_UNTRASH = "goals/untrash/";

    public static final String GOALS_CLEAR = "goals/clear/";

    public static final String GOALS_ARCHIVE = "goals/archive/";

    // Boxes
    public static final String BOXES = "boxes";
    public static final String BOXES_UPDATE = "boxes/update";

    // Filters
    public static final String FILTERS_UPDATE = "filters/update";

    // Subtasks
    public static final String SUB_TASKS = "subtasks";
    public static final String SUB_TASKS_UPDATE = "subtasks/update/";
    public static final String SUB_TASKS_DELETE = "subtasks/delete/";
    public static final String SUB_TASKS_COMPLETE = "subtasks/complete/";
    public static final String SUB_TASKS_UNCOMPLETE = "subtasks/uncomplete/";

    // Reviews
    public static final String DAILY_REVIEW = "daily_reviews";
    public static final String DAILY_REVIEW_UPDATE = "daily_reviews/update";

    // Tags
    public static final String TAGS = "tags";
    public static final String TAGS_DELETE = "tags/delete/";

    // Contexts
    public static final String CONTEXTS = "contexts";
    public static final String CONTEXTS_UPDATE = "contexts/update/";
    public static final String CONTEXTS_DELETE = "contexts/delete/";

    // Notice
    public static final String NOTICE_DELETE = "notices/delete/";
    public static final String NOTICE_READ = "notices/read/";
    public static final String NOTICE_PASS = "notices/pass/";
    public static final String NOTICE_REJECT = "notices/reject/";
    public static final String NOTICE_UPDATE = "notices/update/";

    // Contacts
    public static final String CONTACT_GROUPS = "contact_groups";
    public static final String CONTACTS = "contacts";
    public static final String CONTACTS_DELETE = "contacts/delete/";
    public static final String CONTACTS_UPDATE = "contacts/update/";

    // Users
    public static final String USERS = "users";
    public static final String USERS_UPDATE = "users/update";

    // Comments
    public static final String TASK_COMMENTS = "comments";

    public static final String PULL = "pull";

    public static final String AVATAR = "avatars";

    public static final String GET_AVATARS_BY_USER = "avatars/";

    /**
     * This has the same value as GET_AVATARS_BY_USER, so both resolve to the same path prefix.
     */
    public static final String GET_AVATAR = "avatars/";

    // Gcal
    public static final String GCAL_PULL = "calendar/pull";

    // Help Pages
    public static final String HELP_CENTER_INTEL_EN = "http://help.tasks-intl.example/forums/en/";
    /**
     * These are help centre pages for the international server, one per language. The HOST
     * constants hold bare host names, without a scheme or path.
     */
    public static final String HELP_CENTER_INTEL_JA = "http://help.tasks-intl.example/forums/ja/";
    public static final String HELP_CENTER_INTEL_TW = "http://help.tasks-intl.example/forums/tw/";
    public static final String HELP_CENTER_INTEL_CN = "http://help.tasks-intl.example/forums/cn/";
    public static final String HELP_CENTER_INTEL_HOST = "help.tasks-intl.example";
    public static final String HELP_CENTER_CHINA = "http://help.tasks-cn.example";
    public static final String HELP_CENTER_CHINA_HOST = "help.tasks-cn.example";

    /**
     * The upgrade pages use plain http, like the help pages, while the feedback URLs and site
     * bases use https.
     */
    public static final String UPGRADE_INTEL = "http://tasks-intl.example/upgrade";
    public static final String UPGRADE_CHINA = "http://tasks-cn.example/upgrade";

    /**
     * Checkout and payment are relative paths, like the API paths above.
     */
    public static final String CHECKOUT = "checkout";
    public static final String PAYMENT = "payment/android";
}
