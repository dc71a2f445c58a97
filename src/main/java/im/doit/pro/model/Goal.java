/*
 * Goal entity that adds a group_by grouping setting to the inherited timestamped base fields and
 * is serialised through Gson. Its helpers turn the inherited deleted, archived, trashed and
 * completed flags into two states: editable and alive.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.model.enums.GroupByType;

/**
 * 目标
 */
public class Goal extends BaseEntityWithTimestamps {
    private static final long serialVersionUID = -9103302500332631877L;
    
    @Expose @SerializedName("group_by") private GroupByType groupBy;

    public GroupByType getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(GroupByType groupBy) {
        this.groupBy = groupBy;
    }
    
    @Override
    public String toString() {
        return "Goal [groupBy=" + groupBy + ", pos=" + getPos() + ", name=" + name
                + ", notes=" + notes + ", completed=" + completed
                + ", trashed=" + trashed + ", archived=" + archived
                + ", deleted=" + deleted + ", uuid=" + uuid + ", created="
                + created + ", updated=" + updated + ", usn=" + usn + "]";
    }

    /* ==========
     * helper
     * ========== */
    
    @Override
    public boolean isEditable() {
        // Completion is not checked here, so a completed goal that is not deleted, archived or
        // trashed stays editable.
        return !(this.isDeleted() || this.isArchived() || this.isTrashed());
    }
    
    public boolean isNotEditable() {
        return !this.isEditable();
    }
    
    public boolean isDead() {
        // Broader than isEditable because completed also counts, so every non-editable goal is
        // dead but not every dead goal is non-editable.
        return (this.isDeleted() || this.isArchived() || this.isTrashed()
                || this.isCompleted());
    }
    
    public boolean isNotDead() {
        return !this.isDead();
    }
    
}
