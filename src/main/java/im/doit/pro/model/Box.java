/*
 * Describes one list box. Its BoxType, grouping choice and hidden time are serialized through
 * Gson, while the icon and name resource ids, overdue and total counts and the showOne flag lack
 * @Expose and stay local display state. Unlike the BaseEntity setters, none of these setters mark
 * the entity changed. The is* predicates compare a fixed BoxType constant to type, so a box with a
 * null type answers false to all of them.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.model.enums.BoxType;
import im.doit.pro.model.enums.GroupByType;

import java.util.Calendar;

public class Box extends BaseEntity {

    private static final long serialVersionUID = -3675597902458865405L;

    /**
     * Selects which is* predicate answers true; at most one can, since each compares against a
     * different enum constant.
     */
    @Expose
    private BoxType type;

    @Expose
    @SerializedName(value = "group_by")
    private GroupByType groupBy;

    @Expose
    private Calendar hidden;

    private int iconResId;

    private int nameResId;

    private int countOverdue;

    private int countTotal;

    /**
     * Starts false; only the setter changes it.
     */
    private boolean showOne = false;

    public Box() {
    }

    /**
     * Sets only the name resource and the type, leaving uuid, timestamps, groupBy and hidden null
     * and the counts zero.
     */
    public Box(int nameResId, BoxType type) {
        this.nameResId = nameResId;
        this.type = type;
    }

    public BoxType getType() {
        return type;
    }

    public void setType(BoxType type) {
        this.type = type;
    }

    public GroupByType getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(GroupByType groupBy) {
        this.groupBy = groupBy;
    }

    public Calendar getHidden() {
        return hidden;
    }

    public void setHidden(Calendar hidden) {
        this.hidden = hidden;
    }

    /**
     * A box counts as hidden whenever a hidden timestamp is set; setting it back to null makes
     * this false.
     */
    public boolean isHidden() {
        return hidden != null;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getNameResId() {
        return nameResId;
    }

    public void setNameResId(int nameResId) {
        this.nameResId = nameResId;
    }

    public int getCountOverdue() {
        return countOverdue;
    }

    public void setCountOverdue(int countOverdue) {
        this.countOverdue = countOverdue;
    }

    public int getCountTotal() {
        return countTotal;
    }

    public void setCountTotal(int countTotal) {
        this.countTotal = countTotal;
    }

    public boolean isShowOne() {
        return showOne;
    }

    public void setShowOne(boolean showOne) {
        this.showOne = showOne;
    }

    /**
     * Also includes the inherited uuid, timestamps and usn, which are reachable here because they
     * are protected.
     */
    @Override
    public String toString() {
        return "Box [type=" + type + ", groupBy=" + groupBy + ", hidden="
                + hidden + ", iconResId=" + iconResId + ", nameResId="
                + nameResId + ", countOverdue=" + countOverdue
                + ", countTotal=" + countTotal + ", showOne=" + showOne
                + ", uuid=" + uuid + ", created=" + created + ", updated="
                + updated + ", usn=" + usn + "]";
    }

    /**
     * Calling equals on the constant keeps this null-safe: a null type yields false rather than an
     * exception.
     */
    public boolean isInbox() {
        if (BoxType.inbox.equals(type)) {
            return true;
        }
        return false;
    }

    public boolean isDoitNow() {
        if (BoxType.doitnow.equals(type)) {
            return true;
        }
        return false;
    }

    public boolean isToday() {
        if (BoxType.today.equals(type)) {
            return true;
        }
        return false;
    }

    public boolean isNext() {
        if (BoxType.next.equals(type)) {
            return true;
        }
        return false;
    }
    
    public boolean isTomorrow() {
    	if (BoxType.tomorrow.equals(type)) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isScheduled() {
    	if (BoxType.scheduled.equals(type)) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isSomeday() {
    	if (BoxType.someday.equals(type)) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isWaiting() {
    	if (BoxType.waiting.equals(type)) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isProjects() {
    	if (BoxType.projects.equals(type)) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isGoals() {
    	if (BoxType.goals.equals(type)) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isContexts() {
    	if (BoxType.contexts.equals(type)) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isFilters() {
    	if (BoxType.filters.equals(type)) {
    		return true;
    	}
    	return false;
    }

    public boolean isCompleted() {
        if (BoxType.completed.equals(type)) {
            return true;
        }
        return false;
    }
    
    public boolean isTrash() {
        if (BoxType.trash.equals(type)) {
            return true;
        }
        return false;
    }

    
}
