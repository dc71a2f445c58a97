/*
 * Does generic single-table access for a DAO. Subclasses supply the column list, the sort order
 * and the conversions between cursor rows and objects, and the base class builds every query from
 * them. The list and single-row lookups close their cursors before returning. create and update
 * convert the object with the fromServer flag, write it, and then call afterCreate or afterUpdate,
 * which do nothing unless a subclass overrides them.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 所有Dao的基类：单表的查询、计数、插入和更新。
 */
public abstract class BaseDao<T> {

    protected SQLiteDatabase db;
    protected String tableName;

    public BaseDao(String tblName, SQLiteDatabase db) {
        this.tableName = tblName;
        this.db = db;
    }

    protected ArrayList<T> findList(String selection) {
        return findList(selection, null);
    }

    protected ArrayList<T> findList(String selection, String[] selectionArgs) {
        // Every list query is sorted by the subclass's order().
        return cursorToList(db.query(tableName, colunms(), selection, selectionArgs, null, null, order()));
    }

    /**
     * Reads from the cursor's current position to its end, then closes it; callers must not use
     * the cursor afterwards.
     */
    protected ArrayList<T> cursorToList(Cursor c) {
        ArrayList<T> list = new ArrayList<T>();
        while (c.moveToNext()) {
            list.add(cursorToObject(c));
        }
        c.close();
        return list;
    }

    protected T findOne(String selection) {
        return findOne(selection, null);
    }

    protected T findOne(String selection, String[] selectionArgs) {
        T obj = null;
        // The limit of "1" returns the first row in order() order, or null when no row matches.
        Cursor c = db.query(tableName, colunms(), selection, selectionArgs, null, null, order(), "1");
        if (c.moveToFirst()) {
            obj = cursorToObject(c);
        }
        c.close();
        return obj;
    }

    protected int count(String selection) {
        // A null selection counts every row in the table.
        return (int) DatabaseUtils.queryNumEntries(db, tableName, selection);
    }

    protected void create(T obj, boolean fromServer) {
        db.insert(tableName, null, objectToContentValues(obj, fromServer));
        // The hook runs after the insert call, with the same fromServer flag.
        afterCreate(obj, fromServer);
    }

    protected void update(T obj, String whereClause, boolean fromServer) {
        // Selection arguments are null, so any values must be written into whereClause itself.
        db.update(tableName, objectToContentValues(obj, fromServer), whereClause, null);
        afterUpdate(obj, fromServer);
    }

    protected void afterCreate(T obj, boolean fromServer) {
    }

    protected void afterUpdate(T obj, boolean fromServer) {
    }

    protected String asc(String column) {
        return column + " ASC";
    }

    protected String desc(String column) {
        return column + " DESC";
    }

    protected boolean intToBoolean(int value) {
        // Any non-zero value reads as true.
        return value != 0;
    }

    protected abstract T cursorToObject(Cursor cursor);

    protected abstract ContentValues objectToContentValues(T obj, boolean fromServer);

    protected abstract String[] colunms();

    protected abstract String order();
}
