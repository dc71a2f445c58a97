/*
 * Stores contacts in the contacts table with soft deletion: a row is deleted by setting its
 * deleted time. The lookups defined here, other than isServerUpdated, filter on deleted = 0. Lists
 * come back unordered from the query and are sorted in memory by SortUtils.sortContacts. Each
 * create, update and delete writes the matching op-log entry through opLogDao.saveContact, and
 * creation also sends a sync broadcast. The avatar blob is written only by updateAvatar and is
 * decoded into a bitmap on read.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.Contact;
import im.doit.pro.model.OpLog;
import im.doit.pro.utils.BroadcastUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.SortUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 联系人使用Dao。
 */
public class ContactDao extends DBaseDao<Contact>{

    public ContactDao(SQLiteDatabase db) {
        super("contacts", db);
    }

    /**
     * True when a non-deleted contact has this email; a deleted contact with the same address does
     * not count.
     */
    public boolean isEmailExist(String email) {
        return findByEmail(email) != null;
    }

    public Contact findByEmail(String email) {
        SQLBuilder builder = new SQLBuilder();
        builder.append("deleted").eq(0).and("email").eq(email);
        return findOne(builder.toString());
    }

    public ArrayList<Contact> findAll() {
        // order() returns null, so the sort happens here after loading.
        ArrayList<Contact> resultList = findList(notDeleted().toString());
        SortUtils.sortContacts(resultList);
        return resultList;
    }

    public ArrayList<Contact> findAllPassed() {
        SQLBuilder builder = notDeleted();
        // Keeps only non-deleted rows whose status text is exactly passed.
        builder.and("status").eq("passed");
        ArrayList<Contact> resultList = findList(builder.toString());
        SortUtils.sortContacts(resultList);
        return resultList;
    }

    public void updateAvatar(String uuid, byte[] avatar) {
        // Writes only the avatar column. No updated time, usn or op-log entry is written with it.
        ContentValues values = new ContentValues();
        values.put("avatar", avatar);
        db.update(tableName, values, uuidClause(uuid).toString(), null);
    }

    public boolean isServerUpdated(long otherTime) {
        SQLBuilder builder = new SQLBuilder();
        // Counts rows in any state, deleted ones included, whose updated value is greater than
        // otherTime. For example, one row updated at 2000 with otherTime 1500 gives true.
        builder.append("updated").gt(otherTime);
        return count(builder.toString()) > 0;
    }

    public Contact findByUserId(String userId) {
        return findOne(notDeleted().and("user_id").eq(userId).toString());
    }

    @Override
    public void createAndSaveLog(Contact obj) {
        // If the uuid already exists, the base class routes this call to updateAndSaveLog, but the
        // broadcast is still sent afterwards.
        super.createAndSaveLog(obj);
        BroadcastUtils.sendSyncManyBroadcastBySystem();
    }

    @Override
    public void updateAndSaveLog(Contact contact) {
        super.updateAndSaveLog(contact);
    }

    public void delete(Contact contact) {
        // The deleted and updated fields are set on the object for the caller. The row gets
        // deleted from this value, and updateTimestamps writes its own current updated time.
        contact.setDeleted(Calendar.getInstance());
        contact.setUpdated(Calendar.getInstance());
        super.delete(contact.getUuid(), contact.getDeleted());
        // The base delete writes no log entry, so the delete op is recorded here.
        saveDeleteLog(contact.getUuid());
    }

    @Override
    protected Contact cursorToObject(Cursor c) {
        Contact contact = new Contact();
        contact.setUuid(c.getString(0));
        contact.setCreated(DateUtils.convertToDate(c.getLong(1)));
        contact.setUpdated(DateUtils.convertToDate(c.getLong(2)));
        contact.setUsn(c.getLong(3));
        contact.setName(c.getString(4));
        contact.setNotes(c.getString(5));
        contact.setEmail(c.getString(6));
        contact.setUserId(c.getString(7));
        contact.setAvatarId(c.getString(8));
        // A null blob leaves the avatar unset instead of being decoded.
        byte[] bytes = c.getBlob(9);
        if (bytes != null) {
            contact.setAvatar(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
        contact.setStatus(c.getString(10));
        contact.setPhone(c.getString(11));
        contact.setBirthday(DateUtils.convertToDate(c.getLong(12)));
        contact.setDeleted(DateUtils.convertToDate(c.getLong(13)));
        contact.setGroupBy(c.getString(14));
        contact.setPos(c.getLong(15));
        return contact;
    }

    @Override
    protected ContentValues objectToContentValues(Contact obj, boolean fromServer) {
        // avatar is not in these values, so an update leaves the stored image in place.
        ContentValues values = new ContentValues();
        values.put("uuid", obj.getUuid());
        values.put("created", DateUtils.convertToLong(obj.getCreated()));
        values.put("updated", DateUtils.convertToLong(obj.getUpdated()));
        values.put("name", obj.getName());
        values.put("notes", obj.getNotes());
        values.put("email", obj.getEmail());
        values.put("user_id", obj.getUserId());
        values.put("avatar_id", obj.getAvatarId());
        values.put("status", obj.getStatus());
        values.put("phone", obj.getPhone());
        values.put("birthday", DateUtils.convertToLong(obj.getBirthday()));
        values.put("deleted", DateUtils.convertToLong(obj.getDeleted()));
        values.put("group_by", obj.getGroupBy());
        values.put("pos", obj.getPos());
        if (fromServer) {
            values.put("usn", obj.getUsn());
        }
        return values;
    }

    @Override
    protected String order() {
        /* not need to sort */
        return null;
    }

    @Override
    protected String[] colunms() {
        return new String[] {
            "uuid", "created", "updated", "usn", "name", "notes", "email", "user_id",
            "avatar_id", "avatar", "status", "phone", "birthday", "deleted", "group_by", "pos"
        };
    }

    @Override
    protected void saveDeleteLog(String uuid) {
        DoitApp.persist().opLogDao.saveContact(uuid, OpLog.OpType.delete);
    }

    @Override
    protected void saveUpdateLog(String uuid) {
        DoitApp.persist().opLogDao.saveContact(uuid, OpLog.OpType.update);
    }

    @Override
    protected void saveCreateLog(String uuid) {
        DoitApp.persist().opLogDao.saveContact(uuid, OpLog.OpType.create);
    }

    private SQLBuilder notDeleted() {
        SQLBuilder builder = new SQLBuilder();
        builder.append("deleted").eq(0);
        return builder;
    }

}
