package im.doit.pro.db.metadata;

/**
 * Columns every synced table has.
 */
public class DBaseColumns {
    public static final String UUID = "uuid";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String USN = "usn";
}
