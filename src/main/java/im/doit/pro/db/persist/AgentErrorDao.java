/*
 * Maps client error records to and from the notices table, as a DBaseDao subclass that supplies
 * the column list, cursor mapping and op-log hooks. Rows are ordered with asc on the created
 * column. Saving a new record through createAndSaveLog stamps its times, inserts it and records a
 * create entry in the op log. The update and delete hooks write nothing.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.AgentError;
import im.doit.pro.model.OpLog;
import im.doit.pro.utils.DateUtils;

/**
 * 存储客户端异常信息Dao。
 */
public class AgentErrorDao extends DBaseDao<AgentError> {

    public AgentErrorDao(SQLiteDatabase db) {
        super("notices", db);
    }

    @Override
    public void createAndSaveLog(AgentError notice) {
        super.createAndSaveLog(notice);
    }

    @Override
    protected AgentError cursorToObject(Cursor c) {
        // Reads by position, so each index must match the same entry in colunms(): 0 is uuid and
        // 12 is notes. Keep the two lists in step.
        AgentError notice = new AgentError();
        notice.setUuid(c.getString(0));
        notice.setCreated(DateUtils.convertToDate(c.getLong(1)));
        notice.setUpdated(DateUtils.convertToDate(c.getLong(2)));
        notice.setUserId(c.getString(3));
        notice.setResId(c.getString(4));
        notice.setResType(c.getString(5));
        notice.setAgent(c.getString(6));
        notice.setAgentSys(c.getString(7));
        notice.setAgentLang(c.getString(8));
        notice.setAgentType(c.getString(9));
        notice.setVersion(c.getString(10));
        notice.setException(c.getString(11));
        notice.setNotes(c.getString(12));
        return notice;
    }

    @Override
    protected ContentValues objectToContentValues(AgentError notice, boolean fromServer) {
        ContentValues values = new ContentValues();
        values.put("uuid", notice.getUuid());
        values.put("created", DateUtils.convertToLong(notice.getCreated()));
        values.put("updated", DateUtils.convertToLong(notice.getUpdated()));
        values.put("user_id", notice.getUserId());
        values.put("res_id", notice.getResId());
        values.put("res_type", notice.getResType());
        values.put("agent", notice.getAgent());
        values.put("agent_sys", notice.getAgentSys());
        values.put("agent_lang", notice.getAgentLang());
        values.put("agent_type", notice.getAgentType());
        values.put("version", notice.getVersion());
        values.put("exception", notice.getException());
        values.put("notes", notice.getNotes());
        return values;
    }

    @Override
    protected String[] colunms() {
        return new String[] {
            "uuid", "created", "updated", "user_id", "res_id", "res_type", "agent",
            "agent_sys", "agent_lang", "agent_type", "version", "exception", "notes"
        };
    }

    @Override
    protected String order() {
        return asc("created");
    }

    @Override
    @Deprecated
    protected void saveDeleteLog(String uuid) {
    }

    @Override
    @Deprecated
    protected void saveUpdateLog(String uuid) {
    }

    @Override
    protected void saveCreateLog(String uuid) {
        DoitApp.persist().opLogDao.saveAgentErrorLog(uuid, OpLog.OpType.create);
    }
}
