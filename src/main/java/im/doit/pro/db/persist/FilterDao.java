/*
 * Maps rows of the filters table to Filter objects and back, and offers one query for filters that
 * are neither hidden nor deleted. Reads go through cursorToObject, whose column indices follow
 * colunms(). Writes go through objectToContentValues, which either copies the JSON strings already
 * on the object or serializes its collections, depending on the usn flag. Only updates are
 * supported here: the create and delete entry points throw, and each update is recorded in the op
 * log as a filter update.
 */
package im.doit.pro.db.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.db.persist.utils.SQLBuilder;
import im.doit.pro.model.Filter;
import im.doit.pro.model.OpLog;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;

import java.util.ArrayList;

public class FilterDao extends DBaseDao<Filter> {

	public FilterDao(SQLiteDatabase database) {
		super("filters", database);
	}

	@Override
	public void updateAndSaveLog(Filter filter) {
		super.updateAndSaveLog(filter);
	}

	public ArrayList<Filter> findAllNotHiddenNotDelete() {
        SQLBuilder builder = new SQLBuilder();
        // hidden and deleted hold timestamps stored as longs, so a stored 0 is what marks a filter
        // as visible and live.
        builder.append("hidden").eq(0);
        builder.and("deleted").eq(0);
		return findList(builder.toString());
	}

	@Override
	protected String[] colunms() {
		// The position of each name here is the index cursorToObject reads, so adding or moving a
		// column means changing both methods together.
		return new String[] {
				"uuid", "created", "updated",
				"usn", "name", "hidden", "deleted",
				"tags", "projects", "contexts", "priorities",
				"end_at", "start_at",
				"assign_to", "senders",
				"status", "order_by", "group_by",
				"pos"
		};
	}

	@Override
	protected String order() {
		// Filters sort by pos, and filters that share a pos fall back to creation time.
		return asc("pos") + ", " + asc("created");
	}

	@Override
	protected Filter cursorToObject(Cursor c) {
		Filter filter = new Filter();
		filter.setUuid(c.getString(0));
		filter.setCreated(DateUtils.convertToDate(c.getLong(1)));
		filter.setUpdated(DateUtils.convertToDate(c.getLong(2)));
		filter.setUsn(c.getLong(3));
		filter.setName(c.getString(4));
		// hidden is a timestamp column, so it is restored as a date rather than a flag.
		filter.setHidden(DateUtils.convertToDate(c.getLong(5)));
		filter.setDeleted(DateUtils.convertToDate(c.getLong(6)));
		filter.setJsonTags(c.getString(7));
		filter.setJsonProjects(c.getString(8));
		filter.setJsonContexts(c.getString(9));
		filter.setJsonPriorityes(c.getString(10));
		filter.setEndAt(c.getString(11));
		filter.setStartAt(c.getString(12));
		filter.setJsonAssignTo(c.getString(13));
		filter.setJsonSenders(c.getString(14));
		filter.setStatus(c.getString(15));
		filter.setJsonOrderBy(c.getString(16));
		// group_by holds GroupByType's string form and is parsed back with getValue, matching the
		// GroupByType.toString call in objectToContentValues.
		filter.setGroupBy(GroupByType.getValue(c.getString(17)));
		filter.setPos(c.getLong(18));
		return filter;
	}

	@Override
	protected ContentValues objectToContentValues(Filter object, boolean usn) {
		ContentValues cv = new ContentValues();
		cv.put("uuid", object.getUuid());
		cv.put("created", DateUtils.convertToLong(object.getCreated()));
		cv.put("updated", DateUtils.convertToLong(object.getUpdated()));
		cv.put("name", object.getName());
		cv.put("hidden", DateUtils.convertToLong(object.getHidden()));
		cv.put("deleted", DateUtils.convertToLong(object.getDeleted()));
		cv.put("status", object.getStatus());
		cv.put("end_at", object.getEndAt());
		cv.put("start_at", object.getStartAt());
		cv.put("group_by", GroupByType.toString(object.getGroupBy()));
		cv.put("pos", object.getPos());
		// With usn true, the JSON strings already on the object are written unchanged together
		// with usn. With usn false, usn is left out and the list columns are serialized afresh
		// from the object's collections.
		if (usn) {
			cv.put("tags", object.getJsonTags());
			cv.put("projects", object.getJsonProjects());
			cv.put("contexts", object.getJsonContexts());
			cv.put("priorities", object.getJsonPriorityes());
			cv.put("assign_to", object.getJsonAssignTo());
			cv.put("senders", object.getJsonSenders());
			cv.put("order_by", object.getJsonOrderBy());
			cv.put("usn", object.getUsn());
		} else {
			try {
				// Empty or null collections become SQL NULL rather than an empty JSON array; for
				// example, a filter with no tags stores NULL in tags.
				if (CollectionUtils.isNotEmpty(object.getTags())) {
					cv.put("tags", DoitApp.json().serialize(object.getTags()));
				} else {
					cv.putNull("tags");
				}
				if (CollectionUtils.isNotEmpty(object.getProjects())) {
					cv.put("projects", DoitApp.json().serialize(object.getProjects()));
				} else {
					cv.putNull("projects");
				}
				if (CollectionUtils.isNotEmpty(object.getContexts())) {
					cv.put("contexts", DoitApp.json().serialize(object.getContexts()));
				} else {
					cv.putNull("contexts");
				}
				if (CollectionUtils.isNotEmpty(object.getPriorities())) {
					cv.put("priorities", DoitApp.json().serialize(object.getPriorities()));
				} else {
					cv.putNull("priorities");
				}
				// assign_to, senders and order_by are tested only for null, so an empty value here
				// is still serialized.
				if (object.getAssignTo() != null) {
					cv.put("assign_to", DoitApp.json().serialize(object.getAssignTo()));
				} else {
					cv.putNull("assign_to");
				}
				if (object.getSenders() != null) {
					cv.put("senders", DoitApp.json().serialize(object.getSenders()));
				} else {
					cv.putNull("senders");
				}
				if (object.getOrderBy() != null) {
					cv.put("order_by", DoitApp.json().serialize(object.getOrderBy()));
				} else {
					cv.putNull("order_by");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cv;
	}

	@Deprecated
	@Override
	public void createAndSaveLog(Filter object) {
		throw new RuntimeException("cannot create filter and save log.");
	}

	@Deprecated
	@Override
	protected void saveCreateLog(String objectId) {
		throw new RuntimeException("cannot create filter.");
	}

	@Override
	protected void saveUpdateLog(String objectId) {
		// Updates made through updateAndSaveLog end here, queueing a filter update op log entry
		// keyed by the uuid.
		DoitApp.persist().opLogDao.saveFilterLog(objectId, OpLog.OpType.update);
	}

	@Deprecated
	@Override
	protected void saveDeleteLog(String objectId) {
		// Deletion is refused in the same way, so this DAO writes no delete op log entry for a
		// filter.
		throw new RuntimeException("cannot delete filter.");
	}

}
