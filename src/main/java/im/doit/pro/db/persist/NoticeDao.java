/*
 * Persists notices in the agent_errors table and keeps the op log in step for updates and deletes;
 * creates are not logged. Batch saves count the incoming notices that are unread, not deleted and
 * not reminders, and raise a new-message notification with that count. The read-side queries leave
 * out deleted notices and reminders. The read and invite actions all mark the notice read and save
 * it through updateAndSaveLog.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.Notice;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.enums.NoticeType;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class NoticeDao extends DBaseDao<Notice> {

	public NoticeDao(SQLiteDatabase database) {
		super("agent_errors", database);
	}

	/**
	 * Creating a notice writes no op log entry, since this override does nothing.
	 */
	@Deprecated
	@Override
	protected void saveCreateLog(String objectId) {
		
	}

	@Override
	protected void saveUpdateLog(String objectId) {
		DoitApp.persist().opLogDao.saveNoticeLog(objectId, OpLog.OpType.update);
	}

	@Override
	protected void saveDeleteLog(String objectId) {
		DoitApp.persist().opLogDao.saveNoticeLog(objectId, OpLog.OpType.delete);
    }

    @Override
    public void batchCreateOrUpdate(ArrayList<Notice> notices) {
        super.batchCreateOrUpdate(notices);

        int newCount = 0;
        // The count covers the incoming list, not the table. For example, three notices where one
        // is a reminder and one is already read give a count of 1.
        for (Notice notice : notices) {
            if (notice.getRead() == null && notice.getDeleted() == null &&
                    !NoticeType.REMINDER.equals(notice.getNoticeType())) {
                newCount ++;
            }
        }
        // No notification is raised when nothing in the batch qualifies.
        if (newCount > 0) {
            NotificationUtils.notifyNewMessage(newCount);
        }
    }

	public boolean haveNewNotice() {
        SQLBuilder builder = new SQLBuilder();
        // A new notice is one whose deleted and read columns are both 0 and whose type is not
        // REMINDER, the same test batchCreateOrUpdate applies in memory.
        builder.append("deleted").eq(0)
                .and("read").eq(0)
                .and("notice_type").neq(NoticeType.toString(NoticeType.REMINDER));
		return count(builder.toString()) > 0;
	}

	public ArrayList<Notice> findAll() {
        SQLBuilder builder = new SQLBuilder();
        builder.append("deleted").eq(0);
        // Read notices stay in this list; only deleted notices and reminders are left out.
        builder.and("notice_type").neq(NoticeType.toString(NoticeType.REMINDER));
		return findList(builder.toString());
	}

	public void readNotice(Notice object) {
		object.setRead(Calendar.getInstance());
		updateAndSaveLog(object);
	}

	/**
	 * Accepting or rejecting an invite marks the notice read, stores the outcome in result as PASS
	 * or REJECT, and logs an update.
	 */
	public void AgreeInvite(Notice object) {
		object.setRead(Calendar.getInstance());
		object.setResult("PASS");
		updateAndSaveLog(object);
	}

	public void rejectInvite(Notice object) {
		object.setRead(Calendar.getInstance());
		object.setResult("REJECT");
		updateAndSaveLog(object);
	}

	public void delete(Notice object) {
		object.setDeleted(Calendar.getInstance());
		// The deletion time set on the object is the same value written by uuid, and a delete op
		// is logged after it.
		delete(object.getUuid(), object.getDeleted());
        saveDeleteLog(object.getUuid());
	}

    @Override
    protected Notice cursorToObject(Cursor c) {
        Notice notice = new Notice();
        notice.setUuid(c.getString(0));
        notice.setCreated(DateUtils.convertToDate(c.getLong(1)));
        notice.setUpdated(DateUtils.convertToDate(c.getLong(2)));
        notice.setUsn(c.getLong(3));
        notice.setNoticeType(NoticeType.getValue(c.getString(4)));
        notice.setTargetId(c.getString(5));
        notice.setRepeatNo(c.getString(6));
        notice.setComment(c.getString(7));
        // force_popup comes back as an int and is turned into a boolean; objectToContentValues
        // writes the boolean directly.
        notice.setForcePopup(intToBoolean(c.getInt(8)));
        notice.setResult(c.getString(9));
        notice.setSender(c.getString(10));
        notice.setSenderEmail(c.getString(11));
        notice.setSenderNickname(c.getString(12));
        notice.setTitle(c.getString(13));
        notice.setBody(c.getString(14));
        notice.setRead(DateUtils.convertToDate(c.getLong(15)));
        notice.setDeleted(DateUtils.convertToDate(c.getLong(16)));
        return notice;
    }

    @Override
    protected ContentValues objectToContentValues(Notice object, boolean usn) {
        ContentValues cv = new ContentValues();
        cv.put("uuid", object.getUuid());
        cv.put("created", DateUtils.convertToLong(object.getCreated()));
        cv.put("updated", DateUtils.convertToLong(object.getUpdated()));
        cv.put("notice_type", NoticeType.toString(object.getNoticeType()));
        cv.put("target_id", object.getTargetId());
        cv.put("repeat_no", object.getRepeatNo());
        cv.put("comment", object.getComment());
        cv.put("force_popup", object.isForcePopup());
        cv.put("result", object.getResult());
        cv.put("sender", object.getSender());
        cv.put("sender_email", object.getSenderEmail());
        cv.put("sender_nickname", object.getSenderNickname());
        cv.put("title", object.getTitle());
        cv.put("body", object.getBody());
        // read and deleted are timestamps stored as longs; the queries above treat 0 as unread and
        // not deleted.
        cv.put("read", DateUtils.convertToLong(object.getRead()));
        cv.put("deleted", DateUtils.convertToLong(object.getDeleted()));
        // usn is written only when the flag is set.
        if (usn) {
            cv.put("usn", object.getUsn());
        }
        return cv;
    }

	@Override
	protected String[] colunms() {
		return new String[] {
				"uuid", "created",
				"updated", "usn", "notice_type",
				"target_id", "repeat_no",
				"comment", "force_popup",
				"result", "sender", "sender_email",
				"sender_nickname", "title", "body",
				"read", "deleted"
		};
	}

	@Override
	protected String order() {
		return desc("created");
	}

}
