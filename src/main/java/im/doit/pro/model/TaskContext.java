/*
 * Task context entity with a deletion timestamp and a grouping mode; its @Expose fields take part
 * in Gson serialization, groupBy under the key group_by, and each setter marks the entity changed.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.model.enums.GroupByType;

import java.util.Calendar;

public class TaskContext extends BaseEntityWithPos {
    private static final long serialVersionUID = -26422816120286567L;
    /**
     * A non-null value means the context is deleted; isDead and isDeleted both test only this.
     */
    @Expose private Calendar deleted;
    @Expose @SerializedName("group_by") private GroupByType groupBy;

    public Calendar getDeleted() {
        return deleted;
    }

    /**
     * Passing null clears deletion, yet still flags the entity changed.
     */
    public void setDeleted(Calendar deleted) {
        this.deleted = deleted;
        setChanged(true);
    }

    public GroupByType getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(GroupByType groupBy) {
        this.groupBy = groupBy;
        setChanged(true);
    }

    @Override
    public String toString() {
        return "TaskContext [name=" + name + ", deleted=" + deleted
                + ", groupBy=" + groupBy + ", uuid=" + uuid + ", created="
                + created + ", updated=" + updated + ", usn=" + usn + "]";
    }

    public boolean isDead() {
        return deleted != null;
    }

    @Override
    public boolean isDeleted() {
        return deleted != null;
    }
}
