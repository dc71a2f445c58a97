/*
 * Stores daily reviews keyed by a date string in the daily_review table and keeps their task
 * review infos in step through taskReviewInfoDao. For local saves, saveOrUpdate runs on the infos
 * after the base class writes and logs the review. For server writes, the afterCreate and
 * afterUpdate hooks pass the review uuid and infos to batchCreateOrUpdate. Reads load the infos
 * with a separate query per review. Only create and update ops are logged.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.DailyReview;
import im.doit.pro.model.OpLog;
import im.doit.pro.utils.DateUtils;

import java.util.Calendar;

/**
 * 每日回顾使用Dao。
 */
public class DailyReviewDao extends DBaseDao<DailyReview> {

    public DailyReviewDao(SQLiteDatabase db) {
        super("daily_review", db);
    }

    public boolean isYesterdayNotReviewed() {
        // Yesterday is today minus one calendar day, formatted with formatRepeatNo and looked up
        // as the date value.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        DailyReview yesterdayReview = findByDate(DateUtils.formatRepeatNo(yesterday));
        if(yesterdayReview == null) {
            return true;
        }
        // A review flagged as system counts as not reviewed, the same as a missing one.
        if(yesterdayReview.isSystem()) {
            return true;
        }
        return false;
    }

    public DailyReview findByDate(String date) {
        SQLBuilder builder = new SQLBuilder();
        builder.append("date").eq(date);
        return findOne(builder.toString());
    }

    @Override
    public void createAndSaveLog(DailyReview obj) {
        // When the uuid already exists, the base call goes to this class's updateAndSaveLog, which
        // also calls saveOrUpdate. In that case the infos are saved twice.
        super.createAndSaveLog(obj);
        DoitApp.persist().taskReviewInfoDao.saveOrUpdate(obj.getTaskReviewInfos());
    }

    @Override
    public void updateAndSaveLog(DailyReview obj) {
        super.updateAndSaveLog(obj);
        DoitApp.persist().taskReviewInfoDao.saveOrUpdate(obj.getTaskReviewInfos());
    }

    @Override
    protected void afterCreate(DailyReview obj, boolean fromServer) {
        super.afterCreate(obj, fromServer);
        // Server rows get their infos through batchCreateOrUpdate, keyed by the review uuid,
        // instead of through saveOrUpdate.
        if(fromServer) {
            DoitApp.persist().taskReviewInfoDao.batchCreateOrUpdate(
                    obj.getUuid(),
                    obj.getTaskReviewInfos());
        }
    }

    @Override
    protected void afterUpdate(DailyReview obj, boolean fromServer) {
        super.afterUpdate(obj, fromServer);
        if(fromServer) {
            DoitApp.persist().taskReviewInfoDao.batchCreateOrUpdate(
                    obj.getUuid(),
                    obj.getTaskReviewInfos());
        }
    }

    @Override
    protected void saveUpdateLog(String uuid) {
        DoitApp.persist().opLogDao.saveDailyReview(uuid, OpLog.OpType.update);
    }

    @Override
    protected void saveCreateLog(String uuid) {
        DoitApp.persist().opLogDao.saveDailyReview(uuid, OpLog.OpType.create);
    }

    @Override
    @Deprecated
    protected void saveDeleteLog(String uuid) {
        /* delete function is not supported */
    }

    @Override
    protected DailyReview cursorToObject(Cursor c) {
        DailyReview obj = new DailyReview();
        obj.setUuid(c.getString(0));
        obj.setCreated(DateUtils.convertToDate(c.getLong(1)));
        obj.setUpdated(DateUtils.convertToDate(c.getLong(2)));
        obj.setUsn(c.getLong(3));
        obj.setDate(c.getString(4));
        obj.setNotes(c.getString(5));
        obj.setRate(c.getInt(6));
        // Runs one extra taskReviewInfoDao query for each review row read.
        obj.setTaskReviewInfos(DoitApp.persist()
                .taskReviewInfoDao.findByDailyReview(obj.getUuid()));
        return obj;
    }

    @Override
    protected ContentValues objectToContentValues(DailyReview obj, boolean fromServer) {
        ContentValues values = new ContentValues();
        values.put("uuid", obj.getUuid());
        values.put("created", DateUtils.convertToLong(obj.getCreated()));
        values.put("updated", DateUtils.convertToLong(obj.getUpdated()));
        values.put("date", obj.getDate());
        values.put("notes", obj.getNotes());
        values.put("rate", obj.getRate());
        if(fromServer) {
            /* only from server can insert/update usn */
            values.put("usn", obj.getUsn());
        }
        return values;
    }

    @Override
    protected String[] colunms() {
        return new String[] { "uuid", "created", "updated", "usn", "date", "notes", "rate" };
    }

    @Override
    protected String order() {
        return null;
    }

}
