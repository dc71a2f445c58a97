/*
 * Maps purchase records to the purchases table, six columns each, with timestamps converted
 * through DateUtils. Of the log hooks, only creation records an entry, through
 * OpLogDao.savePurchase. The update and delete hooks are empty, and destroyByUuid removes a row
 * directly without any log.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.DPurchase;
import im.doit.pro.model.OpLog;
import im.doit.pro.utils.DateUtils;

public class PurchaseDao extends DBaseDao<DPurchase> {

    public PurchaseDao(SQLiteDatabase db) {
        super("purchases", db);
    }

    @Override
    protected DPurchase cursorToObject(Cursor cursor) {
        // Column positions follow colunms(): 0 uuid, 1 created, 2 updated, 3 signature, 4
        // out_trade_no, 5 purchase_data.
        DPurchase dp = new DPurchase();
        dp.setUuid(cursor.getString(0));
        dp.setCreated(DateUtils.convertToDate(cursor.getLong(1)));
        dp.setUpdated(DateUtils.convertToDate(cursor.getLong(2)));
        dp.setSignature(cursor.getString(3));
        dp.setOutTradeNo(cursor.getString(4));
        dp.setPurchaseData(cursor.getString(5));
        return dp;
    }

    @Override
    protected ContentValues objectToContentValues(DPurchase object, boolean includeUsn) {
        // No usn is written whatever includeUsn says.
        ContentValues values = new ContentValues();
        values.put("uuid", object.getUuid());
        values.put("created", DateUtils.convertToLong(object.getCreated()));
        values.put("updated", DateUtils.convertToLong(object.getUpdated()));
        values.put("signature", object.getSignature());
        values.put("out_trade_no", object.getOutTradeNo());
        values.put("purchase_data", object.getPurchaseData());
        return values;
    }

    @Override
    protected String[] colunms() {
        return new String[]{
                "uuid",
                "created",
                "updated",
                "signature",
                "out_trade_no",
                "purchase_data"
        };
    }

    @Override
    protected String order() {
        return asc("created");
    }

    @Override
    public void createAndSaveLog(DPurchase object) {
        super.createAndSaveLog(object);
    }

    /**
     * Left empty, so updates to a purchase add no op log row.
     */
    @Deprecated
    @Override
    protected void saveUpdateLog(String extraId) {

    }

    @Deprecated
    @Override
    protected void saveDeleteLog(String extraId) {

    }

    @Override
    protected void saveCreateLog(String extraId) {
        DoitApp.persist().opLogDao.savePurchase(extraId, OpLog.OpType.create);
    }

    public void destroyByUuid(String uuid) {
        SQLBuilder sb = new SQLBuilder();
        // The uuid is put into the clause by eq rather than bound, so the delete passes no
        // arguments and writes no log.
        sb.append("uuid").eq(uuid);
        db.delete(tableName, sb.toString(), null);
    }
}
