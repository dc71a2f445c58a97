package im.doit.pro.db.metadata;

/**
 * Base of the tables' Columns classes.
 */
public class DBaseColumns {
}
