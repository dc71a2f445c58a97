/*
 * Database column-name constants shared across tables: name, notes, and the deleted, archived,
 * trashed and completed flags, on top of what DBaseColumns defines.
 */
package im.doit.pro.db.metadata;

/**
 * Holds only static string constants, so callers use these names without creating an instance.
 */
public class DCommonColumns extends DBaseColumns {

    /**
     * 名称
     */
    public static final String NAME = "name";
    
    /**
     * 备注
     */
    public static final String NOTES = "notes";

    /**
     * 是否已经被删除
     */
    public static final String DELETED = "deleted";
    /**
     * 是否已经被归档
     */
    public static final String ARCHIVED = "archived";

    /**
     * 是否已经被回收
     */
    public static final String TRASHED = "trashed";
    /**
     * 是否已经完成
     */
    public static final String COMPLETED = "completed";
}
