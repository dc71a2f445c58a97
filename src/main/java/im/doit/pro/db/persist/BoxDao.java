/*
 * Reads and updates the boxes rows, each identified by a BoxType, on top of DBaseDao's uuid-based
 * write logic. Boxes can only be updated, because the create and delete entry points throw. Local
 * updates go either through updateAndSaveLog, which logs an update op, or through
 * updateAndNotSaveLog, which stamps the time and writes without a log entry. Server writes add
 * usn, while local writes add show_one instead.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.Box;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Box 使用Dao。
 */
public class BoxDao extends DBaseDao<Box> {

    public BoxDao(SQLiteDatabase db) {
        super("boxes", db);
    }

    @Override
    public void updateAndSaveLog(Box box) {
        super.updateAndSaveLog(box);
    }

    /**
     * Writes with fromServer false but skips saveUpdateLog, so the change is not recorded in the
     * op log.
     */
    public void updateAndNotSaveLog(Box box) {
        box.setUpdated(Calendar.getInstance());
        update(box, false);
    }

    public ArrayList<Box> findAllNotHidden() {
        SQLBuilder builder = new SQLBuilder();
        // hidden is stored as a converted timestamp long; only rows whose value is 0 are returned.
        builder.append("hidden").eq(0);
        return findList(builder.toString());
    }

    public Box findToday() {
        return findByType(BoxType.today);
    }

    public Box findByType(BoxType type) {
        SQLBuilder builder = new SQLBuilder();
        // Compares against the instance type.toString(), while rows are written with the static
        // BoxType.toString. Both must produce the same text for a match.
        builder.append("type").eq(type.toString());
        return findOne(builder.toString());
    }

    @Override
    protected String order() {
        /* not need to sort */
        return null;
    }

    @Override
    protected String[] colunms() {
        return new String[] { "uuid", "created", "updated", "usn", "type", "group_by", "hidden", "show_one" };
    }

    @Override
    protected Box cursorToObject(Cursor c) {
        Box box = new Box();
        box.setUuid(c.getString(0));
        box.setCreated(DateUtils.convertToDate(c.getLong(1)));
        box.setUpdated(DateUtils.convertToDate(c.getLong(2)));
        box.setUsn(c.getLong(3));
        box.setType(BoxType.getValue(c.getString(4)));
        box.setGroupBy(GroupByType.getValue(c.getString(5)));
        box.setHidden(DateUtils.convertToDate(c.getLong(6)));
        box.setShowOne(intToBoolean(c.getInt(7)));
        return box;
    }

    @Override
    protected ContentValues objectToContentValues(Box obj, boolean fromServer) {
        ContentValues values = new ContentValues();
        values.put("uuid", obj.getUuid());
        values.put("created", DateUtils.convertToLong(obj.getCreated()));
        values.put("updated", DateUtils.convertToLong(obj.getUpdated()));
        values.put("type", BoxType.toString(obj.getType()));
        values.put("group_by", GroupByType.toString(obj.getGroupBy()));
        values.put("hidden", DateUtils.convertToLong(obj.getHidden()));
        // usn is written only for server data and show_one only for local writes, so a server
        // update leaves the stored show_one untouched.
        if (fromServer) {
            values.put("usn", obj.getUsn());
        }
        else {
            values.put("show_one", obj.isShowOne());
        }
        return values;
    }

    @Override
    @Deprecated
    public void createAndSaveLog(Box obj) {
        throw new RuntimeException("cannot create box and save log.");
    }

    @Override
    @Deprecated
    protected void saveCreateLog(String uuid) {
        throw new RuntimeException("cannot create box.");
    }

    @Override
    protected void saveUpdateLog(String uuid) {
        DoitApp.persist().opLogDao.saveBoxLog(uuid, OpLog.OpType.update);
    }

    @Override
    @Deprecated
    protected void saveDeleteLog(String uuid) {
        throw new RuntimeException("cannot delete box.");
    }

}
