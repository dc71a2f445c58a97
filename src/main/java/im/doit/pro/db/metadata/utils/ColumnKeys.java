/*
 * Holds a shared set of string constants, each naming a key in lower snake case, so code that
 * reads or writes records can refer to the same key text instead of repeating literals. The class
 * has no state or behaviour beyond these public static final fields, so there is no call order or
 * shared mutable data to respect.
 */
package im.doit.pro.db.metadata.utils;

/**
 * Every field is a static final String set from a literal, so each is a compile-time constant that
 * Java copies into the classes that use it. After a value changes, every caller must be recompiled
 * or it keeps the old text.
 */
public class ColumnKeys {

    public final static String UUID = "uuid";
    public final static String COMMENT = "comment";
    public final static String BODY = "body";
    public final static String NOTICE_TYPE = "notice_type";
    public final static String TYPE = "type";
    public final static String READ = "read";
    public final static String FROM_TASK = "from_task";
    public final static String AUTHOR = "author";
    /**
     * The key text is matched exactly as written, so stored data or lookups built with
     * AUTHOR_EMAIL depend on this precise spelling, and editing it changes which key is addressed.
     */
    public static final String AUTHOR_EMAIL = "auther_email";
    public final static String REPEAT_NO="repeat_no";
    public final static String PHONE="phone";
    public final static String HIDDEN = "hidden";
    public final static String DELETED = "deleted";
    public final static String COMPLETED="completed";
    public final static String TRASHED = "trashed";
    public static final String ARCHIVED = "archived";
    public final static String NAME="name";
    public final static String EMAIL = "email";
    public final static String TITLE = "title";
    public final static String NOTES = "notes";
    public final static String GOAL = "goal";
    public final static String CONTEXT="context";
    /**
     * Singular and plural forms are separate keys with different text, so picking the wrong one
     * addresses a different key. The same holds for the PROJECT, PRIORITY and SENDER pairs.
     */
    public final static String CONTEXTS="contexts";
    public final static String PROJECT="project";
    public final static String PROJECTS="projects";
    public final static String STATUS="status";
    public final static String PRIORITY="priority";
    public final static String PRIORITIES="priorities";
    public final static String START_AT="start_at";
    public final static String END_AT="end_at";
    public final static String DATE = "date";
    public final static String UPDATED="updated";
    public final static String CREATED="created";
    public final static String TAGS="tags";
    public final static String FROM_SUBTASK = "from_subtask";
    public final static String SOURCE = "source";
    public final static String EXTRA_UUID = "extra_uuid";
    public final static String USER_ID ="user_id";
    public final static String USN = "usn";
    public final static String TARGET_ID = "target_id";
    public final static String AVATAR = "avatar";
    public final static String AVATAR_ID = "avatar_id";
    public final static String BIRTHDAY = "birthday";
    public final static String USER = "user";
    public final static String ATTRIBUTE = "attribute";
    public final static String ALL_DAY = "all_day";
    public final static String ASSIGN_TO = "assign_to";
    public final static String SENDER = "sender";
    public final static String SENDERS= "senders";
    public final static String SENDER_NICKNAME = "sender_nickname";
    public final static String SENDER_EMAIL = "sender_email";
    public final static String POS = "pos";
    public final static String NOW = "now";


    public final static String RESULT = "result";
    public final static String RATE = "rate";

    public final static String CONTENT = "content";



    /**
     * GROUP_BY and ORDER_BY are plain key names like the rest; nothing here builds query clauses
     * from them.
     */
    public final static String GROUP_BY = "group_by";

    public final static String ORDER_BY = "order_by";
    public final static String ACTIVE_NOTICE = "active_notice";
    public final static String TASK = "task";
    public final static String FORCE_POPUP ="force_popup";

    /**
     * These follow the usual pattern, where the upper-case constant name matches its lower-case
     * value, so SPENT_TIME maps to spent_time.
     */
    public final static String DEFERRED = "deferred";
    public final static String SPENT_TIME = "spent_time";
    public final static String ESTIMATED_TIME = "estimated_time";
}
