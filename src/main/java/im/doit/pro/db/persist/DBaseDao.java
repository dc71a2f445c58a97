/*
 * Base for DAOs whose rows are keyed by a uuid column: it builds the uuid where clause, checks
 * existence, and layers logged writes over BaseDao's create and update. Local writes go through
 * createAndSaveLog or updateAndSaveLog. Each falls back to the other depending on whether the uuid
 * exists, and each finishes by calling the subclass's saveCreateLog or saveUpdateLog. Server data
 * arrives through batchCreateOrUpdate, and the afterUpdate hook then calls opLogDao.deleteByItemId
 * for server updates.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.BaseEntity;
import im.doit.pro.model.Goal;
import im.doit.pro.model.Project;
import im.doit.pro.model.Tag;
import im.doit.pro.model.Task;
import im.doit.pro.model.TaskContext;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 可根据UUID查询的Dao基类。
 */
public abstract class DBaseDao<T extends BaseEntity> extends BaseDao<T> {

    public DBaseDao(String tblName, SQLiteDatabase db) {
        super(tblName, db);
    }

    public void batchCreateOrUpdate(ArrayList<T> list) {
        // Null or empty input returns before a transaction is opened.
        if(CollectionUtils.isEmpty(list)) return;
        try {
            db.beginTransaction();
            for (T entity : list) {
                // A new row is inserted only when the uuid is unknown and mergeTheSameName returns
                // false. When it returns true, update runs instead.
                if(!isExistedByUUID(entity.getUuid()) && !mergeTheSameName(entity)) {
                    create(entity, true);
                }
                else {
                    update(entity, true);
                }
            }
            // Reached only if every entity succeeded. An exception skips it, so endTransaction in
            // finally rolls the whole batch back.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    public boolean isExisted(String whereClause) {
        Cursor c;
        c = db.query(tableName, new String[] {"uuid"}, whereClause,
                null, null, null, null);
        // The cursor is closed before returning, so each existence check releases it.
        boolean existed = c.getCount() > 0;
        c.close();
        return existed;
    }

    public boolean isExistedByUUID(String uuid) {
        return isExisted(uuidClause(uuid).toString());
    }

    public SQLBuilder uuidClause(String uuid) {
        SQLBuilder builder = new SQLBuilder();
        builder.append("uuid").eq(uuid);
        return builder;
    }

    public T findByUUID(String uuid) {
        return findOne(uuidClause(uuid).toString());
    }

    public void updateUsn(String uuid, long usn) {
        ContentValues values = new ContentValues();
        values.put("usn", usn);
        db.update(tableName, values, uuidClause(uuid).toString(), null);
    }

    protected void createAndSaveLog(T obj) {
        // The two logged writes defer to each other: an existing uuid becomes an update and a
        // missing one becomes a create. Either call works for both cases without looping, because
        // each checks the opposite condition.
        if(isExistedByUUID(obj.getUuid())) {
            updateAndSaveLog(obj);
        }
        else {
            obj.setCreated(Calendar.getInstance());
            obj.setUpdated(Calendar.getInstance());
            create(obj, false);
            saveCreateLog(obj.getUuid());
        }
    }

    protected void updateAndSaveLog(T obj) {
        if(!isExistedByUUID(obj.getUuid())) {
            createAndSaveLog(obj);
        }
        else {
            obj.setUpdated(Calendar.getInstance());
            update(obj, false);
            saveUpdateLog(obj.getUuid());
        }
    }

    protected void updatePos(String uuid, long position) {
        ContentValues values = new ContentValues();
        // Unlike the timestamp helpers below, a position change also records an update op.
        values.put("updated", Calendar.getInstance().getTimeInMillis());
        values.put("pos", position);
        db.update(tableName, values, uuidClause(uuid).toString(), null);
        saveUpdateLog(uuid);
    }

    protected void complete(String uuid, Calendar completed) {
        updateTimestamps(uuid, "completed", completed);
    }

    protected void uncomplete(String uuid) {
        updateTimestamps(uuid, "completed", null);
    }

    protected void trash(String uuid, Calendar trashed) {
        updateTimestamps(uuid, "trashed", trashed);
    }

    protected void untrash(String uuid) {
        updateTimestamps(uuid, "trashed", null);
    }

    protected void archive(String uuid, Calendar archived) {
        updateTimestamps(uuid, "archived", archived);
    }

    protected void delete(String uuid, Calendar deleted) {
        updateTimestamps(uuid, "deleted", deleted);
    }

    protected void update(T obj, boolean fromServer) {
        super.update(obj, uuidClause(obj.getUuid()).toString(), fromServer);
    }

    @Override
    protected void afterUpdate(T obj, boolean fromServer) {
        super.afterUpdate(obj, fromServer);
        // For server updates, calls opLogDao.deleteByItemId with the item's uuid. Tasks also pass
        // their repeat number; every other type passes null.
        if(fromServer) {
            String uuid = obj.getUuid();
            String repeatNo = null;
            if(obj instanceof Task) {
                repeatNo = ((Task) obj).getRepeatNo();
            }
            DoitApp.persist().opLogDao.deleteByItemId(uuid, repeatNo);
        }
    }

    private void updateTimestamps(String uuid, String column, Calendar time) {
        ContentValues values = new ContentValues();
        // Every timestamp change also refreshes updated to the current millis, but no op-log entry
        // is written here. Callers that need one log it themselves, as ContactDao.delete does.
        values.put("updated", Calendar.getInstance().getTimeInMillis());
        values.put(column, DateUtils.convertToLong(time));
        db.update(tableName, values, uuidClause(uuid).toString(), null);
    }

    private boolean mergeTheSameName(T obj) {
        // Only these four types are checked; any other entity gets false and is created normally.
        if (obj instanceof Project) {
            return DoitApp.persist().projectDao.mergeTheSameName((Project) obj);
        }
        else if (obj instanceof TaskContext) {
            return DoitApp.persist().taskContextDao.mergeTheSameName((TaskContext) obj);
        }
        else if (obj instanceof Goal) {
            return DoitApp.persist().goalDao.mergeTheSameName((Goal) obj);
        }
        else if (obj instanceof Tag) {
            return DoitApp.persist().tagDao.mergeTheSameName((Tag) obj);
        }
        return false;
    }

    protected abstract void saveCreateLog(String uuid);

    protected abstract void saveUpdateLog(String uuid);

    protected abstract void saveDeleteLog(String uuid);
}
