/*
 * Keeps an operation log in the op_logs table, one row per change to an item, described by an op
 * type, an item type, an item id and an optional extra id. Each typed save method hands its id to
 * the private saveLog, which builds an OpLog and passes it to the inherited create. Some of those
 * methods also send a sync broadcast for certain op types. Rows are read back through findList
 * with the ordering from order(). They are removed by row id, by item id plus extra id, or by an
 * extra-id range. updateConflictUUID moves rows from one item id to another.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.OpLog;
import im.doit.pro.utils.BroadcastUtils;
import im.doit.pro.utils.StringUtils;

import java.util.ArrayList;

public class OpLogDao extends BaseDao<OpLog> {

    public OpLogDao(SQLiteDatabase db) {
        super("op_logs", db);
    }

    @Override
    protected OpLog cursorToObject(Cursor cursor) {
        OpLog ol = new OpLog();
        // Columns are read by position, so the index of each read must match the order returned by
        // colunms(): 0 _id, 1 created, 2 op_type, 3 item_type, 4 item_id, 5 extra_id.
        ol.setId(cursor.getInt(0));
        ol.setCreated(cursor.getLong(1));
        // Enum valueOf needs the stored text to be an exact constant name and throws
        // IllegalArgumentException otherwise. The write side stores toString(), so the two must
        // stay in agreement.
        ol.setOpType(OpLog.OpType.valueOf(cursor.getString(2)));
        ol.setItemType(OpLog.ItemType.valueOf(cursor.getString(3)));
        ol.setItemId(cursor.getString(4));
        ol.setExtraId(cursor.getString(5));
        return ol;
    }

    @Override
    protected ContentValues objectToContentValues(OpLog object, boolean useUUID) {
        // _id is not put here, and the second parameter plays no part in building the values.
        ContentValues values = new ContentValues();
        values.put("created", (object.getCreated()));
        values.put("op_type", object.getOpType().toString());
        values.put("item_type", object.getItemType().toString());
        values.put("item_id", object.getItemId());
        values.put("extra_id", object.getExtraId());
        return values;
    }

    @Override
    protected String[] colunms() {
        return new String[]{
                "_id",
                "created",
                "op_type",
                "item_type",
                "item_id",
                "extra_id"
        };
    }

    @Override
    protected String order() {
        // Query ordering for this DAO: by created, ascending, which puts the oldest log first.
        return asc("created");
    }


    //------------------------------------------------------------------------------------------
    // Create

    public void saveBoxLog(String box, OpLog.OpType type) {
        // Logs without an extra id are stored with extra_id null, which deleteByItemId(itemId) and
        // findLogsByOpTypeAndItemId later match with IS NULL.
        saveLog(box, OpLog.ItemType.box, type);
    }

    public void saveFilterLog(String filter, OpLog.OpType type) {
        saveLog(filter, OpLog.ItemType.filter, type);
    }

    public void saveTaskContextLog(String taskContext, OpLog.OpType type) {
        saveLog(taskContext, OpLog.ItemType.context, type);
        // Only deleting a context sends the sync broadcast; every other op type on a context just
        // writes the log row.
        if (OpLog.OpType.delete.equals(type)) {
            BroadcastUtils.sendSyncManyBroadcastBySystem();
        }
    }

    public void saveGoalLog(String goal, OpLog.OpType type) {
        saveLog(goal, OpLog.ItemType.goal, type);
        // Complete, trash, archive and delete send the sync broadcast after the row is written;
        // create, update and the other op types only log.
        if (OpLog.OpType.complete.equals(type)
                || OpLog.OpType.trash.equals(type)
                || OpLog.OpType.archive.equals(type)
                || OpLog.OpType.delete.equals(type)) {
            BroadcastUtils.sendSyncManyBroadcastBySystem();
        }
    }

    public void saveProjectLog(String project, OpLog.OpType type) {
        saveLog(project, OpLog.ItemType.project, type);
        if (OpLog.OpType.complete.equals(type)
                || OpLog.OpType.trash.equals(type)
                || OpLog.OpType.archive.equals(type)
                || OpLog.OpType.delete.equals(type)) {
            BroadcastUtils.sendSyncManyBroadcastBySystem();
        }
    }

    public void saveSubTaskLog(String subTask, OpLog.OpType type) {
        saveLog(subTask, OpLog.ItemType.subtask, type);
    }

    public void saveTaskCommentLog(String taskComment, OpLog.OpType type) {
        saveLog(taskComment, OpLog.ItemType.taskcomment, type);
        // For comments only creation sends the broadcast, the reverse of contexts.
        if (OpLog.OpType.create.equals(type)) {
            BroadcastUtils.sendSyncManyBroadcastBySystem();
        }
    }

    public void saveTask(String task, String extraId, OpLog.OpType type) {
        // This is the only typed save that passes an extra id, so task logs are the ones that can
        // be told apart by extra_id in the delete and find methods.
        saveLog(task, extraId, OpLog.ItemType.task, type);
        // Tasks broadcast on the same four op types as goals and projects, plus hide.
        if (OpLog.OpType.complete.equals(type)
                || OpLog.OpType.trash.equals(type)
                || OpLog.OpType.archive.equals(type)
                || OpLog.OpType.delete.equals(type)
                || OpLog.OpType.hide.equals(type)) {
            BroadcastUtils.sendSyncManyBroadcastBySystem();
        }
    }

    public void saveUser(String user, OpLog.OpType type) {
        saveLog(user, OpLog.ItemType.user, type);
    }

    public void saveTag(String tag, OpLog.OpType type) {
        saveLog(tag, OpLog.ItemType.tag, type);
    }

    public void saveDailyReview(String review, OpLog.OpType type) {
        saveLog(review, OpLog.ItemType.daily_review, type);
    }

    public void saveNoticeLog(String notice, OpLog.OpType type) {
        saveLog(notice, OpLog.ItemType.notice, type);
    }

    public void saveAgentErrorLog(String agentError, OpLog.OpType type) {
        saveLog(agentError, OpLog.ItemType.agenterror,  type);
    }

    public void saveContact(String contacts, OpLog.OpType type) {
        saveLog(contacts, OpLog.ItemType.contact, type);
    }

    public void savePurchase(String purchase, OpLog.OpType type) {
        saveLog(purchase, OpLog.ItemType.purchase, type);
    }

    public void delete(OpLog log) {
        // Removes exactly one row, keyed by the _id that cursorToObject read into the log.
        db.delete(tableName, "_id=?", new String[]{String.valueOf(log.getId())});
    }

    public void deleteByItemId(String itemId) {
        // A null extra id removes only the item's rows whose extra_id is NULL, not every row for
        // the item.
        deleteByItemId(itemId, null);
    }

    public void deleteByItemId(String itemId, String extraId) {
        // An empty item id returns without touching the table.
        if (StringUtils.isEmpty(itemId)) {
            return;
        }

        SQLBuilder sb = new SQLBuilder();
        sb.append("item_id").eqWithArgs("?");

        // An empty extraId is matched with IS NULL rather than by equality, because in SQL NULL is
        // never equal to a bound argument and the delete would match nothing.
        if (StringUtils.isEmpty(extraId)) {
            sb.and("extra_id").isNull();
            db.delete(tableName, sb.toString(), new String[]{itemId});
        } else {
            sb.and("extra_id").eqWithArgs("?");
            db.delete(tableName, sb.toString(), new String[]{itemId, extraId});
        }
    }

    public void deleteRepeatInstancesAfterSomeday(String itemId, String dueTime) {
        SQLBuilder sb = new SQLBuilder();
        // Both values are put into the clause by eq and gte instead of being bound, so the delete
        // passes no arguments. The extra_id column is compared against dueTime, so the two must
        // use formats that order the same way for the "at or after" cut to hold.
        sb.append("item_id").eq(itemId);
        sb.and("extra_id").gte(dueTime);
        db.delete(tableName, sb.toString(), null);
    }

    //------------------------------------------------------------------------------------------
    // Find

    public ArrayList<OpLog> findLogsByItemType(OpLog.ItemType type) {
        SQLBuilder sb = new SQLBuilder();
        // Returns every log of one item type, whatever its item id or op type.
        sb.append("item_type").eq(type.toString());
        return findList(sb.toString());
    }

    public ArrayList<OpLog> findLogsByOpTypeAndItemId(OpLog.OpType type, String itemId, String extraId) {
        SQLBuilder sb = new SQLBuilder();
        sb.append("item_id").eq(itemId);
        // Same NULL handling as deleteByItemId: an empty extraId selects only rows with no extra
        // id.
        if (StringUtils.isEmpty(extraId)) {
            sb.and("extra_id").isNull();
        } else {
            sb.and("extra_id").eq(extraId);
        }
        sb.and("op_type").eq(type.toString());
        return findList(sb.toString());
    }

    //------------------------------------------------------------------------------------------
    // Update

    public void updateConflictUUID(OpLog.ItemType itemType, String oldUUID, String newUUID) {
        ContentValues v = new ContentValues();
        v.put("item_id", newUUID);
        db.update(tableName, v, "item_id=?", new String[]{oldUUID});
    }

    //------------------------------------------------------------------------------------------
    // Private

    private void saveLog(String id, OpLog.ItemType itemType, OpLog.OpType opType) {
        // Shorthand for logs with no extra id.
        saveLog(id, null, itemType, opType);
    }

    private void saveLog(String id, String extraId, OpLog.ItemType itemType, OpLog.OpType opType) {
        OpLog log = new OpLog();
        log.setOpType(opType);
        log.setItemType(itemType);
        log.setItemId(id);
        log.setExtraId(extraId);
        // Only op type, item type and the ids are set here before the inherited create stores the
        // row.
        create(log, false);
    }
}
